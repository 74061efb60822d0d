/*
 * Flow collector that casts each emitted value to UpdateProgress and hands it to
 * BlockedUpdateActivity.applyProgress.
 */
package com.zentania.app.ui;

import com.zentania.app.update.UpdateManager;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

public final class ProgressCollector implements kotlinx.coroutines.flow.FlowCollector {
    public final BlockedUpdateActivity activity;

    public ProgressCollector(BlockedUpdateActivity activity) {
        this.activity = activity;
    }

    @Override
    public final Object emit(Object value, Continuation continuation) {
        UpdateManager.UpdateProgress progress = (UpdateManager.UpdateProgress) value;
        this.activity.applyProgress(progress);
        // Returning Unit instead of suspending tells the coroutine that the emission finished
        // synchronously.
        return Unit.INSTANCE;
    }
}

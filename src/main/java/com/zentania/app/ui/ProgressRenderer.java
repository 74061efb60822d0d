/*
 * Has the same shape as the blocked screen's collector, but feeds MainActivity through
 * renderUpdateProgress$app_release.
 */
package com.zentania.app.ui;

import com.zentania.app.update.UpdateManager;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

/**
 * Forwards each emitted {@link UpdateManager.UpdateProgress} to {@link MainActivity}.
 */
public final class ProgressRenderer implements kotlinx.coroutines.flow.FlowCollector {
    public final MainActivity activity;

    public ProgressRenderer(MainActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public final Object emit(Object progress, Continuation continuation) {
        // A value of any other type throws ClassCastException here, and the exception propagates
        // out of the collection.
        UpdateManager.UpdateProgress update = (UpdateManager.UpdateProgress) progress;
        this.activity.renderUpdateProgress$app_release(update);
        // Returning Unit rather than suspending marks the emission as completed synchronously.
        return Unit.INSTANCE;
    }
}

package com.zentania.app.ui;

import com.zentania.app.update.UpdateManager;

public final class ProgressCollector implements kotlinx.coroutines.flow.a_2 {
    public final BlockedUpdateActivity activity;

    public ProgressCollector(BlockedUpdateActivity activity) {
        this.activity = activity;
    }

    /**
     * Each value the flow emits must be an UpdateProgress; any other type throws
     * ClassCastException.
     */
    @Override
    public final void a(Object value) {
        UpdateManager.UpdateProgress progress = (UpdateManager.UpdateProgress) value;
        this.activity.applyProgress(progress);
    }
}

package com.zentania.app.ui;

import com.zentania.app.update.UpdateManager;

/**
 * Forwards each emitted {@link UpdateManager.UpdateProgress} to {@link MainActivity}.
 */
public final class ProgressRenderer implements kotlinx.coroutines.flow.a_2 {
    public final MainActivity activity;

    public ProgressRenderer(MainActivity activity)
    {
        this.activity = activity;
    }

    /**
     * Each emitted value must be an UpdateProgress; any other type throws ClassCastException at
     * the cast.
     */
    @Override
    public final void a(Object progress) {
        UpdateManager.UpdateProgress update = (UpdateManager.UpdateProgress) progress;
        this.activity.renderUpdateProgress$app_release(update);
    }
}

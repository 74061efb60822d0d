/*
 * Works like the plain action listener but also carries a payload object, which it passes to the
 * chosen BlockedUpdateActivity handler.
 */
package com.zentania.app.ui;

import android.view.View;

import com.zentania.app.update.UpdateManager;

public final class BlockedPayloadListener implements View.OnClickListener {
    public final BlockedUpdateActivity activity;
    public final int action;
    public final Object payload;

    public BlockedPayloadListener(BlockedUpdateActivity activity, Object payload, int action) {
        this.action = action;
        this.activity = activity;
        this.payload = payload;
    }

    @Override
    public final void onClick(View view) {
        // Code 0 needs a Release payload and every other code casts it to UpdateProgress, so a
        // mismatched payload fails with ClassCastException on click.
        switch (action)
        {
            case 0:
                BlockedUpdateActivity.onDownloadClick(activity, (UpdateManager.Release) payload, view);
                break;
            default:
                BlockedUpdateActivity.onFailedRetryClick(activity, (UpdateManager.UpdateProgress) payload, view);
                break;

        }
    }
}

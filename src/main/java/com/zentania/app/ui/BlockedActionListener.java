/*
 * Routes a click to one of the static handlers on BlockedUpdateActivity, chosen by the integer
 * code fixed at construction, so one listener class serves several buttons.
 */
package com.zentania.app.ui;

import android.view.View;

public final class BlockedActionListener implements View.OnClickListener {
    public final BlockedUpdateActivity activity;
    public final int action;

    public BlockedActionListener(BlockedUpdateActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        // Codes 0 to 3 pick specific handlers; any other value, such as 4 or -1, falls through to
        // onInstallClick.
        switch (action)
        {
            case 0:
                BlockedUpdateActivity.onUnknownSourcesClick(activity, view);
                break;
            case 1:
                BlockedUpdateActivity.onResumeInstallClick(activity, view);
                break;
            case 2:
                BlockedUpdateActivity.onCheckVersionClick(activity, view);
                break;
            case 3:
                BlockedUpdateActivity.onOfferInstallClick(activity, view);
                break;
            default:
                BlockedUpdateActivity.onInstallClick(activity, view);
                break;
        }
    }
}

/*
 * Dialog button listener that pairs an action code with a payload and forwards both to a static
 * MainActivity handler.
 */
package com.zentania.app.ui;

import android.content.DialogInterface;

import com.zentania.app.update.UpdateManager;

public final class MainDialogListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;
    public final int action;
    public final Object payload;

    /**
     * Shortcut constructor for the OEM settings case: it fixes the code at 1, which makes the
     * payload be cast to OemGuide.
     */
    public MainDialogListener(OemGuide payload, MainActivity activity) {
        this.action = 1;
        this.payload = payload;
        this.activity = activity;
    }

    public MainDialogListener(MainActivity activity, Object payload, int action) {
        this.action = action;
        this.activity = activity;
        this.payload = payload;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which)
    {
        // Code 0 expects a Release and code 1 an OemGuide; any other code casts the payload to
        // UpdateProgress.Failed, so payload and code must be chosen together.
        switch (action)
        {
            case 0:
                MainActivity.onVersionInstallClick(activity, (UpdateManager.Release) payload, dialog, which);
                break;
            case 1:
                MainActivity.onOemSettingsClick((OemGuide) payload, activity, dialog, which);
                break;
            default:
                MainActivity.onUpdateRetryClick(activity, (UpdateManager.UpdateProgress.Failed) payload, dialog, which);
                break;
        }
    }
}

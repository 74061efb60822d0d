/*
 * Dispatches a dialog button press to a static MainActivity handler picked by an integer code,
 * passing the dialog and the pressed button's index along unchanged.
 */
package com.zentania.app.ui;

import android.content.DialogInterface;

public final class MainDialogActionListener implements DialogInterface.OnClickListener {
    public final int action;
    public final MainActivity activity;

    public MainDialogActionListener(MainActivity activity, int action)
    {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which)
    {
        // Codes 0 through 7 each map to one handler for the battery, notification, permission and
        // OEM prompts; any other code, for example 8, goes to onUpdateFailedAck.
        switch (action)
        {
            case 0:
                MainActivity.onBatterySettingsClick(activity, dialog, which);
                // Each case returns at once, so exactly one handler runs per press.
                return;
            case 1:
                MainActivity.onBatteryLaterClick(activity, dialog, which);
                return;
            case 2:
                MainActivity.onNotificationContinueClick(activity, dialog, which);
                return;
            case 3:
                MainActivity.onNotificationLaterClick(activity, dialog, which);
                return;
            case 4:
                MainActivity.onNotifSettingsClick(activity, dialog, which);
                return;
            case 5:
                MainActivity.onPermissionDialogDismiss(activity, dialog, which);
                return;
            case 6:
                MainActivity.onOemSkipClick(activity, dialog, which);
                return;
            case 7:
                MainActivity.onOemDoneClick(activity, dialog, which);
                return;
            default:
                MainActivity.onUpdateFailedAck(activity, dialog, which);
                break;
        }
    }
}

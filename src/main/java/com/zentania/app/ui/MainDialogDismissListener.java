/*
 * Stateless dialog button listener that forwards every press to MainActivity's static
 * onProgressCancelClick without holding an activity reference.
 */
package com.zentania.app.ui;

import android.content.DialogInterface;

public final class MainDialogDismissListener implements DialogInterface.OnClickListener {

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        MainActivity.onProgressCancelClick(dialog, which);
    }
}

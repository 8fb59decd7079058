/*
 * Colours an AlertDialog's positive, negative and neutral buttons with the accent colour.
 * showDialog shows the dialog first, since getButton returns null before the dialog is shown and
 * applyTheme would then change nothing; any absent button is skipped.
 */
package com.gallatec.out_loud.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.Button;

import com.gallatec.out_loud.R;

/**
 * Gives shown dialogs the app's look: their buttons in the accent colour.
 */
public class DialogUtils {

    public static void applyTheme(Activity activity, AlertDialog dialog) {
        int accent = activity.getResources().getColor(R.color.colorAccent, activity.getTheme());
        for (int which : new int[]{DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL}) {
            Button button = dialog.getButton(which);
            if (button != null) {
                button.setTextColor(accent);
            }
        }
    }

    public static void showDialog(Activity activity, AlertDialog dialog) {
        dialog.show();
        applyTheme(activity, dialog);
    }
}

/*
 * Builds the AlertDialog through the subclass hook buildDialog and, once the dialog is shown,
 * passes it with the activity to DialogUtils.applyTheme.
 */
package com.gallatec.out_loud.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.gallatec.out_loud.ui.DialogUtils;

public abstract class AbstractAlertDialogFragment extends ShowSafeDialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog dialog = buildDialog(savedInstanceState);

        // Theming waits for onShow because the dialog's views, including its buttons, exist by
        // then.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                DialogUtils.applyTheme(getActivity(), (AlertDialog) dialog);
            }
        });

        return dialog;
    }

    protected abstract AlertDialog buildDialog(Bundle savedInstanceState);
}

/*
 * Shows one queued notification's text in a dialog, with the app's icon when that setting is on.
 * It has a Close button and, when a PendingIntent was passed, a button that launches the app
 * through it. The notification and the intent travel as fragment arguments, so a recreated dialog
 * rebuilds from them. Dismissal is forwarded to the host activity when it implements
 * OnDismissListener.
 */
package com.gallatec.out_loud.fragment;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.gallatec.out_loud.R;
import com.gallatec.out_loud.helpers.AlarmScheduler;
import com.gallatec.out_loud.model.QueuedNotification;

public class QueuedReadDialogFragment extends AbstractAlertDialogFragment {

    public static QueuedReadDialogFragment newInstance(QueuedNotification item, PendingIntent pi) {
        QueuedReadDialogFragment instance = new QueuedReadDialogFragment();
        Bundle args = new Bundle();
        args.putParcelable("notification", item);
        args.putParcelable("intent", pi);
        instance.setArguments(args);

        return instance;
    }

    @Override
    protected AlertDialog buildDialog(Bundle savedInstanceState) {
        QueuedNotification notification = getArguments().getParcelable("notification");
        // The setting picks the layout, and the icon is looked up below only under the same
        // setting, when the icon layout is the one inflated.
        View view = LayoutInflater.from(getActivity()).inflate(AlarmScheduler.shouldShowAppIcon(getActivity()) ? R.layout.view_read_dialog_icon : R.layout.view_read_dialog_progress, null);
        ((TextView) view.findViewById(R.id.text)).setText(notification.getText());
        if (AlarmScheduler.shouldShowAppIcon(getActivity())) {
            try {
                ((ImageView) view.findViewById(R.id.icon)).setImageDrawable(getActivity().getPackageManager().getApplicationIcon(notification.getPackageName()));
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), R.style.Theme_AppCompat_Light_Dialog))
                .setTitle(getString(R.string.app_name))
                .setView(view)
                .setCancelable(true)
                .setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dismiss();
                    }
                });

        final PendingIntent pendingIntent = getArguments().getParcelable("intent");
        // Without an intent the dialog offers only Close. send() throws CanceledException if the
        // intent was cancelled; that is logged and the dialog still closes.
        if (pendingIntent != null) {
            builder.setNegativeButton(getString(R.string.launch_app, notification.getAppName()), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        pendingIntent.send();
                    } catch (PendingIntent.CanceledException e) {
                        e.printStackTrace();
                    }
                }
            });
        }

        return builder.create();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        // The host receives the same dialog object that this fragment's onDismiss was given.
        if (getActivity() instanceof DialogInterface.OnDismissListener) {
            ((DialogInterface.OnDismissListener) getActivity()).onDismiss(dialog);
        }
    }
}

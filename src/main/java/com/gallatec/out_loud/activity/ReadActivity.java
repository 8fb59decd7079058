/*
 * Looks up one queued notification, shows it in a dialog together with the notification's
 * PendingIntent, then starts ReadService with the intent's extras. No content view is set, so the
 * dialog is all the user sees. If nothing is queued, the activity finishes at once without showing
 * a dialog or starting the service.
 */
package com.gallatec.out_loud.activity;

import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.gallatec.out_loud.fragment.QueuedReadDialogFragment;
import com.gallatec.out_loud.model.QueuedNotification;
import com.gallatec.out_loud.provider.OutLoudProvider;
import com.gallatec.out_loud.service.ReadService;

/**
 * Shows the queued notification (the intent's row, else the oldest one) in
 * QueuedReadDialogFragment while ReadService speaks it, and finishes when the dialog closes.
 */
public class ReadActivity extends AppCompatActivity implements DialogInterface.OnDismissListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A restored dialog is already showing and being spoken
        if (savedInstanceState != null) {
            return;
        }

        // The extras may be missing. A null URI makes the lookup use the whole queue table.
        Uri uri = getIntent().getParcelableExtra(ReadService.EXTRA_NOTIFICATION_URI);
        PendingIntent pendingIntent = getIntent().getParcelableExtra(ReadService.EXTRA_NOTIFICATION_INTENT);
        QueuedNotification item = ReadService.queryOldest(this, uri != null ? uri : OutLoudProvider.QUEUED_NOTIFICATIONS_URI);
        if (item == null) {
            finish();
            return;
        }

        // The dialog is shown before the service starts.
        QueuedReadDialogFragment.newInstance(item, pendingIntent).show(getSupportFragmentManager(), "read");

        Intent intent = new Intent(this, ReadService.class);
        // Copies every extra, so the service gets the same notification URI and PendingIntent.
        intent.putExtras(getIntent());
        // From Android 8.0 on, background service starts are restricted, so the service is started
        // in the foreground there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(intent);
        } else {
            startService(intent);
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // With no view of its own, the activity has nothing left to show once the dialog closes.
        finish();
    }
}

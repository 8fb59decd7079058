/*
 * A foreground service that speaks queued notification rows through TextToSpeech. Each start puts
 * it in the foreground and stores the start intent's content PendingIntent under its row id. The
 * first start creates the engine, whose init callback begins speaking; later starts call speakNext
 * only when the engine is ready and nothing is being spoken. speakNext speaks the oldest row with
 * its row id as utterance id, and spoken, called on done, error or a failed speak, deletes the
 * row, dismisses or launches its notification and queues speakNext after the speech delay.
 */
package com.gallatec.out_loud.service;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.text.TextUtils;

import com.gallatec.out_loud.R;
import com.gallatec.out_loud.database.tables.QueuedNotificationColumns;
import com.gallatec.out_loud.helpers.AlarmScheduler;
import com.gallatec.out_loud.model.QueuedNotification;
import com.gallatec.out_loud.provider.OutLoudProvider;

import java.util.HashMap;
import java.util.Locale;

/**
 * Speaks the queued notifications oldest first, deletes each row once spoken and stops when the
 * queue is empty. Starting it again while it speaks only hands in the new row's content intent.
 */
public class ReadService extends Service {

    /**
     * The URI's last segment is parsed as the queued row id and must be numeric for
     * ContentUris.parseId.
     */
    public static final String EXTRA_NOTIFICATION_URI = "com.gallatec.out_loud.service.NotificationHandler.EXTRA_NOTIFICATION_URI";
    public static final String EXTRA_NOTIFICATION_INTENT = "com.gallatec.out_loud.service.NotificationHandler.EXTRA_NOTIFICATION_INTENT";

    private static final int NOTIFICATION_ID = 2;

    /**
     * spoken posts its work here, so the state changes run on the main looper even when the
     * progress callbacks come on another thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    // Content intents handed in with the start intents, by queued row id
    private final HashMap<Long, PendingIntent> contentIntents = new HashMap<>();
    private TextToSpeech tts;
    /**
     * Set only after a successful init; until then onStartCommand leaves speaking to onInit.
     */
    private boolean ready;
    // The row being spoken; null while waiting for the engine or the delay
    private QueuedNotification current;
    // True while speaking or waiting the delay, until the queue is found empty
    private boolean busy;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // startForeground runs on every start command, not only the first, so each start reaches
        // it.
        Notification notification = AlarmScheduler.buildNotification(this, R.string.reading_notifications, null);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
        } else {
            startForeground(NOTIFICATION_ID, notification);
        }

        if (intent != null) {
            Uri uri = intent.getParcelableExtra(EXTRA_NOTIFICATION_URI);
            PendingIntent pendingIntent = intent.getParcelableExtra(EXTRA_NOTIFICATION_INTENT);
            // Both extras are needed; the key is the row id, the same value spoken looks up with
            // item.getRowId().
            if (uri != null && pendingIntent != null) {
                contentIntents.put(ContentUris.parseId(uri), pendingIntent);
            }
        }

        // Only the first start creates an engine; later starts reuse it.
        if (tts == null) {
            // A null engine is the device's default one
            tts = new TextToSpeech(this, new TextToSpeech.OnInitListener() {
                @Override
                public void onInit(int status) {
                    // On a failed init the service stops and the queued rows stay in the table.
                    if (status != TextToSpeech.SUCCESS) {
                        stopSelf();
                        return;
                    }
                    ready = true;
                    // The listener is set before speakNext so the first utterance's done or error
                    // reaches spoken.
                    tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                        @Override
                        public void onStart(String utteranceId) {
                        }

                        @Override
                        public void onDone(String utteranceId) {
                            spoken(utteranceId);
                        }

                        @Override
                        public void onError(String utteranceId) {
                            // An error is handled like done, so the row is removed and the queue
                            // moves on instead of stalling.
                            spoken(utteranceId);
                        }
                    });
                    speakNext();
                }
            }, AlarmScheduler.getTtsEngine(this));
        } else if (ready && !busy) {
            speakNext();
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Drops pending spoken and delayed speakNext runnables so none runs against the shut-down
        // engine.
        handler.removeCallbacksAndMessages(null);
        if (tts != null) {
            tts.shutdown();
        }
        super.onDestroy();
    }

    /**
     * Speaks the oldest queued row, or stops when there is none.
     */
    private void speakNext() {
        // The table is queried again each time, so rows queued during speech are found here.
        QueuedNotification item = queryOldest(this, OutLoudProvider.QUEUED_NOTIFICATIONS_URI);
        if (item == null) {
            busy = false;
            stopSelf();
            return;
        }

        busy = true;
        current = item;
        // The row's language, else the saved one, else the device default; "en_US" becomes
        // Locale("en", "US", "").
        String language = TextUtils.isEmpty(item.getLanguage()) ? AlarmScheduler.getTtsLanguage(this) : item.getLanguage();
        tts.setLanguage(TextUtils.isEmpty(language) ? Locale.getDefault() : toLocale(language));
        tts.setSpeechRate(AlarmScheduler.getTtsSpeechRate(this));
        tts.setPitch(AlarmScheduler.getTtsPitch(this));

        // The Bluetooth stream while Bluetooth audio is on
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        Bundle params = new Bundle();
        params.putFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME, AlarmScheduler.getTtsVolume(this));
        params.putInt(TextToSpeech.Engine.KEY_PARAM_STREAM, audioManager.isBluetoothA2dpOn() || audioManager.isBluetoothScoOn()
                ? AlarmScheduler.getBluetoothAudioStream(this) : AlarmScheduler.getAudioStream(this));
        // Row 7 gives utterance id "7", which spoken compares against current.
        String utteranceId = Long.toString(item.getRowId());
        // When speak reports ERROR, spoken is called here so the queue still advances.
        if (tts.speak(item.getText(), TextToSpeech.QUEUE_ADD, params, utteranceId) == TextToSpeech.ERROR) {
            spoken(utteranceId);
        }
    }

    /**
     * On the main thread: deletes the spoken row, dismisses or launches its notification as set,
     * and speaks the next one after the delay.
     */
    private void spoken(final String utteranceId) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                QueuedNotification item = current;
                // Ignores callbacks for another or an already handled utterance, so one row is
                // never deleted or launched twice.
                if (item == null || !Long.toString(item.getRowId()).equals(utteranceId)) {
                    return;
                }
                current = null;
                getContentResolver().delete(ContentUris.withAppendedId(OutLoudProvider.QUEUED_NOTIFICATIONS_URI, item.getRowId()), null, null);
                if (item.getDismissNotification()) {
                    NotificationListener.cancelNotificationByKey(item.getKey());
                }
                // The intent is removed even when not launched, so the map keeps none for rows
                // already read.
                PendingIntent pendingIntent = contentIntents.remove(item.getRowId());
                if (item.getLaunchAfterRead() && pendingIntent != null) {
                    try {
                        pendingIntent.send();
                    } catch (PendingIntent.CanceledException e) {
                        e.printStackTrace();
                    }
                }
                // busy stays true through this delay, so a start command in the meantime does not
                // begin a second row.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        speakNext();
                    }
                }, AlarmScheduler.getSpeechDelay(ReadService.this));
            }
        });
    }

    /**
     * The oldest queued row under the uri (a table or a row uri), or null.
     */
    public static QueuedNotification queryOldest(Context context, Uri uri) {
        // Sorted by time, then _id, so rows with equal times are read in insertion order; on a row
        // URI only that row can come back.
        Cursor cursor = context.getContentResolver().query(uri, QueuedNotificationColumns.PROJECTION, null, null, "time ASC, _id ASC");
        try {
            return cursor != null && cursor.moveToFirst() ? new QueuedNotification(cursor) : null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * A Locale from its toString() form, such as "en_US".
     */
    private static Locale toLocale(String language) {
        // "fr" gives Locale("fr", "", "") and "en_US" gives Locale("en", "US", ""); a third part
        // becomes the variant.
        String[] parts = language.split("_");
        return new Locale(parts[0], parts.length > 1 ? parts[1] : "", parts.length > 2 ? parts[2] : "");
    }
}

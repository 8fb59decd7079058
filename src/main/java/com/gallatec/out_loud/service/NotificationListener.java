package com.gallatec.out_loud.service;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Build;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

import com.gallatec.out_loud.helpers.AlarmScheduler;
import com.gallatec.out_loud.receiver.ProfileSwitchReceiver;

/**
 * Hands every posted notification to NotificationHandler while the app is on, and switches
 * profiles with headphones and Bluetooth devices through ProfileSwitchReceiver.
 */
public class NotificationListener extends NotificationListenerService {

    // The running listener, so ReadService can cancel a notification it has read
    private static NotificationListener instance;

    private ProfileSwitchReceiver profileSwitchReceiver;

    /**
     * Cancels the posted notification with this key. Does nothing while no listener runs.
     */
    public static void cancelNotificationByKey(String key) {
        if (instance != null && key != null) {
            instance.cancelNotification(key);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;

        // Headset and Bluetooth connection broadcasts reach only receivers registered at run time
        IntentFilter filter = new IntentFilter(AudioManager.ACTION_HEADSET_PLUG);
        filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        profileSwitchReceiver = new ProfileSwitchReceiver();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Protected system broadcasts: no other app can send them
            registerReceiver(profileSwitchReceiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            registerReceiver(profileSwitchReceiver, filter);
        }
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(profileSwitchReceiver);
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        if (AlarmScheduler.isServiceEnabled(this)) {
            NotificationHandler.queueNotification(this, sbn.getPackageName(), sbn.getTag(), sbn.getId(), sbn.getKey(), sbn.getNotification(), false);
        }
    }
}

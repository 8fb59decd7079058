package com.gallatec.out_loud.receiver;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

import com.gallatec.out_loud.R;
import com.gallatec.out_loud.helpers.AlarmScheduler;

import java.util.Arrays;

/**
 * With profiles on, makes the headphones profile current while wired headphones are plugged in,
 * and the Bluetooth profile while a listed Bluetooth device is connected; the default profile
 * comes back when they go. NotificationListener registers it.
 */
public class ProfileSwitchReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // The headset state that was already set when registering is no change
        if (isInitialStickyBroadcast() || !AlarmScheduler.isProfilesEnabled(context)) {
            return;
        }

        String action = intent.getAction();
        String profile = null;
        boolean connected = false;
        if (AudioManager.ACTION_HEADSET_PLUG.equals(action)) {
            if (AlarmScheduler.hasHeadphonesProfile(context)) {
                profile = AlarmScheduler.getHeadphonesProfile(context);
            }
            int state = intent.getIntExtra("state", -1);
            if (state != 0 && state != 1) {
                return;
            }
            connected = state == 1;
        } else if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action) || BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
            if (AlarmScheduler.hasBluetoothProfile(context) && isListedDevice(context, intent)) {
                profile = AlarmScheduler.getBluetoothProfile(context);
            }
            connected = BluetoothDevice.ACTION_ACL_CONNECTED.equals(action);
        }

        // Nothing switches while no profile is chosen for this device
        if (profile == null) {
            return;
        }
        if (!connected) {
            profile = AlarmScheduler.getDefaultProfileName(context);
        }
        AlarmScheduler.setCurrentProfile(context, profile);
        AlarmScheduler.setSelectedProfile(context, profile);
    }

    /**
     * True when the saved device names (", "-joined, or "all") include the intent's device.
     */
    private static boolean isListedDevice(Context context, Intent intent) {
        String devices = AlarmScheduler.getBluetoothDevices(context);
        if (context.getString(R.string.all).equals(devices)) {
            return true;
        }
        BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
        try {
            return device != null && device.getName() != null && Arrays.asList(devices.split(", ")).contains(device.getName());
        } catch (SecurityException e) {
            // The name needs BLUETOOTH_CONNECT from Android 12
            return false;
        }
    }
}

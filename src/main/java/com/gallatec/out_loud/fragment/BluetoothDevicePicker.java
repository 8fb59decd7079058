/*
 * Shows a multi-choice dialog of the phone's bonded Bluetooth devices when its preference is
 * clicked, with the already saved ones ticked. BluetoothDevicesSaver handles the Done button. The
 * devices and values arrays are shared by index: the dialog's listener writes ticks into values,
 * and the saver reads that same array, so each name must stay at the same position as its tick.
 */
package com.gallatec.out_loud.fragment;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;

import androidx.preference.Preference;

import com.gallatec.out_loud.R;
import com.gallatec.out_loud.helpers.AlarmScheduler;

import java.util.Arrays;
import java.util.Set;

class BluetoothDevicePicker implements Preference.OnPreferenceClickListener {

    final SettingsFragment fragment;
    /**
     * The preference whose summary the saver rewrites with the newly stored list.
     */
    final Preference summaryPreference;

    BluetoothDevicePicker(SettingsFragment fragment, Preference summaryPreference) {
        this.fragment = fragment;
        this.summaryPreference = summaryPreference;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {

        Set<BluetoothDevice> pairedDevices = BluetoothAdapter.getDefaultAdapter().getBondedDevices();
        final String[] devices = new String[pairedDevices.size()];
        final boolean[] values = new boolean[pairedDevices.size()];

        // When this stored text equals R.string.all, every bonded device starts ticked.
        String deviceNames = AlarmScheduler.getBluetoothDevices(fragment.getActivity());
        int i = 0;
        for (BluetoothDevice d : pairedDevices) {
            devices[i] = d.getName();
            // A device counts as saved when its name is one of the names in the stored
            // ", "-separated list.
            values[i] = deviceNames.equals(fragment.getString(R.string.all)) || Arrays.asList(deviceNames.split(", ")).contains(d.getName());
            i++;
        }
        new AlertDialog.Builder(fragment.getActivity()).setTitle(R.string.bluetooth_devices_title).setMultiChoiceItems(devices, values, new DialogInterface.OnMultiChoiceClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                // Writing into the shared array is the only way the saver learns the choices;
                // Cancel just closes the dialog, so nothing is stored.
                values[which] = isChecked;
            }
        }).setPositiveButton(R.string.done, new BluetoothDevicesSaver(this, devices, values)).setNegativeButton(R.string.cancel, null).show();

        return false;
    }

}

/*
 * Stores the device names ticked in the picker's dialog when Done is pressed. It joins them with
 * ", ", the separator the picker splits on when it reads the list back. Then it shows the stored
 * text as the preference summary.
 */
package com.gallatec.out_loud.fragment;

import android.content.DialogInterface;
import android.text.TextUtils;

import com.gallatec.out_loud.helpers.AlarmScheduler;

import java.util.ArrayList;
import java.util.List;

class BluetoothDevicesSaver implements DialogInterface.OnClickListener {

    final BluetoothDevicePicker picker;
    final String[] devices;
    final boolean[] values;

    BluetoothDevicesSaver(BluetoothDevicePicker picker, String[] devices, boolean[] values) {
        this.picker = picker;
        this.devices = devices;
        this.values = values;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {

        List<String> options = new ArrayList<>();
        for (int i = 0; i < devices.length; i++) {
            if (values[i]) {
                options.add(devices[i]);
            }
        }

        // With nothing ticked, an empty string is stored and shown.
        AlarmScheduler.setBluetoothDevices(picker.fragment.getActivity(), TextUtils.join(", ", options));
        picker.summaryPreference.setSummary(AlarmScheduler.getBluetoothDevices(picker.fragment.getActivity()));
    }

}

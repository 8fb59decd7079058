package com.gallatec.out_loud.fragment;

import android.util.Log;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

public class ShowSafeDialogFragment extends DialogFragment {

    // Commits the transaction itself and only logs a failure when the state is already saved
    @Override
    public void show(FragmentManager manager, String tag) {
        try {
            FragmentTransaction transaction = manager.beginTransaction();
            transaction.add(this, tag);
            transaction.commit();
        } catch (IllegalStateException e) {
            // The dialog is simply not shown, and the caller receives no signal.
            Log.d("ABSDIALOGFRAG", "Exception", e);
        }
    }
}

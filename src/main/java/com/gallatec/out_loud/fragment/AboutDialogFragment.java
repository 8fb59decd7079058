/*
 * Builds a one-button alert dialog titled with the app name that shows the text-to-read message;
 * pressing OK hands control back to the host activity through onTextToReadMessageAccepted.
 */
package com.gallatec.out_loud.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.gallatec.out_loud.R;
import com.gallatec.out_loud.activity.MainActivity;

public class AboutDialogFragment extends AbstractAlertDialogFragment {

  public static AboutDialogFragment newInstance() {
    return new AboutDialogFragment();
  }

  @Override
  public AlertDialog buildDialog(Bundle savedInstanceState) {
    return new AlertDialog.Builder(getActivity())
      .setTitle(R.string.app_name)
      .setMessage(getString(R.string.text_to_read_message))
      .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
      // The host activity must be a MainActivity, since the OK handler casts getActivity() to it
      // before calling back.
      @Override
      public void onClick(DialogInterface dialogInterface, int i) {
        ((MainActivity)getActivity()).onTextToReadMessageAccepted();
      }
    }).create();
  }
}

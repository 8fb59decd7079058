/*
 * Builds the add and edit dialog for a text substitution: the text to match, its replacement, and
 * flags for whole-word, regex and all-profiles matching, with a profile list shown when the
 * substitution is limited to some profiles. Listeners write the flags straight into the shared
 * substitution, and the list's SubstitutionCursorAdapter is given the same object. validateRegex
 * keeps the OK button disabled, with the compiler message shown, while regex mode is on and the
 * text does not compile. OK stores the text and replacement and then updates or inserts the row,
 * but writes nothing when the text is empty.
 */
package com.gallatec.out_loud.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.gallatec.out_loud.R;
import com.gallatec.out_loud.adapter.SubstitutionCursorAdapter;
import com.gallatec.out_loud.model.Substitution;
import com.gallatec.out_loud.provider.OutLoudProvider;

import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public class SubstitutionDialogFragment extends AbstractAlertDialogFragment implements LoaderManager.LoaderCallbacks<Cursor> {
  /**
   * May still be null right after create(), so validateRegex tries again through getDialog() on
   * later calls.
   */
  private Button positiveButton;
  private EditText textInput;
  private TextView regexError;
  private CursorAdapter substitutionAdapter;
  /**
   * The substitution being edited, shared by the listeners, the profile adapter and the OK
   * handler.
   */
  private Substitution substitution;

  /**
   * Edit mode is signalled by the presence of the "substitution" key.
   */
  public static SubstitutionDialogFragment newInstance(Substitution substitution) {
    // A null substitution leaves the key out, which buildDialog reads as add mode.
    SubstitutionDialogFragment fragment = new SubstitutionDialogFragment();
    Bundle args = new Bundle();
    if (substitution != null) {
      args.putParcelable("substitution", substitution);
    }
    fragment.setArguments(args);
    return fragment;
  }

  /**
   * Resets to the valid state (error hidden, OK enabled) before compiling, so fixing the text
   * clears an earlier error. With regex off, any text passes. Example: "a(" in regex mode throws
   * PatternSyntaxException, so its message is shown and OK is disabled.
   */
  private void validateRegex() {
    regexError.setVisibility(View.GONE);
    if (positiveButton == null) {
      if (getDialog() != null) {
        positiveButton = ((AlertDialog)getDialog()).getButton(DialogInterface.BUTTON_POSITIVE);
      }
    }
    if (positiveButton != null) {
      positiveButton.setEnabled(true);
    }
    if (substitution.getRegex()) {
      try {
        Pattern.compile(textInput.getText().toString());
      } catch (PatternSyntaxException e) {
        regexError.setVisibility(View.VISIBLE);
        regexError.setText(e.getMessage());
        if (positiveButton != null) {
          positiveButton.setEnabled(false);
        }
      }
    }
  }

  @Override
  public AlertDialog buildDialog(Bundle savedInstanceState) {
    boolean editMode = getArguments().containsKey("substitution");
    if (editMode) {
      substitution = getArguments().getParcelable("substitution");
    } else {
      substitution = new Substitution();
    }

    // New substitutions apply to all profiles, so the profile list starts hidden.
    if (!editMode) {
      substitution.setAllProfiles(true);
    }

    // The adapter gets this same substitution object, so profile choices made in the list land on
    // the object that OK saves.
    substitutionAdapter = new SubstitutionCursorAdapter(getActivity(), substitution);

    getLoaderManager().initLoader(1, null, this);

    LayoutInflater inflater = LayoutInflater.from(getActivity());
    View view = inflater.inflate(R.layout.substitution_view, null);
    textInput = (EditText)view.findViewById(R.id.text);
    // The text is set before the watcher is added, so filling it in does not call validateRegex.
    textInput.setText(editMode ? substitution.getText() : "");
    textInput.addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
        validateRegex();
      }

      @Override
      public void afterTextChanged(Editable s) {
      }
    });
    regexError = (TextView)view.findViewById(R.id.regex_error);
    // A monospace font lines up the caret in the pattern error message under the position it
    // points to.
    regexError.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "monospace.ttf"));
    final EditText substitutionInput = (EditText)view.findViewById(R.id.substitution);
    substitutionInput.setText(editMode ? substitution.getSubstitution() : "");
    final ListView profilesList = (ListView)view.findViewById(R.id.profiles_list);
    profilesList.setVisibility(substitution.getAllProfiles() ? View.GONE : View.VISIBLE);
    profilesList.setAdapter(substitutionAdapter);

    CheckBox checkBox = (CheckBox)view.findViewById(R.id.whole_word_checkbox);
    // Each checkbox is checked before its listener is attached, so the initial state does not fire
    // the listener.
    checkBox.setChecked(substitution.getWholeWordOnly());
    checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
        substitution.setWholeWordOnly(b);
      }
    });

    checkBox = (CheckBox)view.findViewById(R.id.regex_checkbox);
    checkBox.setChecked(substitution.getRegex());
    checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
        // Switching regex mode checks the current text again at once.
        substitution.setRegex(b);
        validateRegex();
      }
    });

    checkBox = (CheckBox)view.findViewById(R.id.all_profiles_checkbox);
    checkBox.setChecked(substitution.getAllProfiles());
    checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
        substitution.setAllProfiles(b);
        profilesList.setVisibility(b ? View.GONE : View.VISIBLE);
        // Turning all profiles on clears any per-profile choice and redraws the list; turning it
        // off keeps the profiles as they were.
        if (b) {
          substitution.setProfiles(null);
          substitutionAdapter.notifyDataSetChanged();
        }
      }
    });

    AlertDialog dialog = new AlertDialog.Builder(getActivity())
        .setTitle(editMode ? R.string.edit_substitution : R.string.add_substitution)
        .setView(view)
        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialogInterface, int i) {
            String text = textInput.getText().toString();
            String substitutionText = substitutionInput.getText().toString();
            // With empty text the dialog closes and nothing is written.
            if (text.length() > 0) {
              substitution.setText(text);
              substitution.setSubstitution(substitutionText);
              if (editMode) {
                // update the existing substitution row
                Uri uri = Uri.withAppendedPath(OutLoudProvider.SUBSTITUTIONS_URI, Long.toString(substitution.getRowId()));
                getActivity().getContentResolver().update(uri, substitution.getContentValues(), null, null);
              } else {
                getActivity().getContentResolver().insert(OutLoudProvider.SUBSTITUTIONS_URI, substitution.getContentValues());
              }
            }
          }
        })
        .setNegativeButton(R.string.cancel, null).create();
    int padding = getResources().getDimensionPixelSize(R.dimen.dialog_view_padding);
    dialog.setView(view, padding, padding, padding, padding);
    // If the button is not yet available here, validateRegex fetches it from getDialog() on a
    // later call.
    positiveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
    // Runs the check once at start so that an invalid saved pattern opens with its error shown.
    validateRegex();
    return dialog;
  }

  @Override
  public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor) {
    // The adapter lists the loaded profiles so the substitution can be limited to some of them.
    substitutionAdapter.swapCursor(cursor);
  }

  @Override
  public void onLoaderReset(Loader<Cursor> cursorLoader) {
    substitutionAdapter.swapCursor(null);
  }

  @Override
  public Loader<Cursor> onCreateLoader(int i, Bundle bundle) {
    // Loads all profiles sorted by name for the profile list, not substitutions.
    return new CursorLoader(getActivity(), OutLoudProvider.PROFILES_URI, null, null, null, "name ASC");
  }
}

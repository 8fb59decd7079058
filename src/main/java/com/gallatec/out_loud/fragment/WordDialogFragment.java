package com.gallatec.out_loud.fragment;

import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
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
import com.gallatec.out_loud.model.Word;
import com.gallatec.out_loud.provider.OutLoudProvider;

import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * Dialog that adds or edits a blacklist or whitelist word in the table at the given URI. The
 * profile checklist is shown only when the word is not for all profiles.
 */
public class WordDialogFragment extends AbstractAlertDialogFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    private EditText wordInput;
    private TextView regexError;
    private CursorAdapter profileAdapter;
    private Word word;

    /**
     * A word without a row id is added to the table; one with a row id is updated there.
     */
    public static <W extends Word & Parcelable> WordDialogFragment newInstance(Uri uri, W word) {
        WordDialogFragment fragment = new WordDialogFragment();
        Bundle args = new Bundle();
        args.putParcelable("uri", uri);
        args.putParcelable("word", word);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Shows the pattern's error and disables OK while regex is on and the word does not compile.
     * Runs only once the dialog is shown, when its OK button exists.
     */
    private void validateRegex() {
        String error = null;
        if (word.getRegex()) {
            try {
                Pattern.compile(wordInput.getText().toString());
            } catch (PatternSyntaxException e) {
                error = e.getMessage();
            }
        }
        regexError.setText(error);
        regexError.setVisibility(error == null ? View.GONE : View.VISIBLE);
        ((AlertDialog) getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(error == null);
    }

    private static void setUpBox(View view, int id, boolean checked, CompoundButton.OnCheckedChangeListener listener) {
        CheckBox box = (CheckBox) view.findViewById(id);
        box.setChecked(checked);
        box.setOnCheckedChangeListener(listener);
    }

    @Override
    public void onStart() {
        super.onStart();
        // A saved invalid pattern shows its error as soon as the dialog opens.
        validateRegex();
    }

    @Override
    public AlertDialog buildDialog(Bundle savedInstanceState) {
        final Uri uri = getArguments().getParcelable("uri");
        word = getArguments().getParcelable("word");
        final boolean add = word.getRowId() == 0;
        if (add) {
            // New words apply to all profiles unless the box is cleared.
            word.setAllProfiles(true);
        }

        profileAdapter = new SubstitutionCursorAdapter(getActivity(), word);
        LoaderManager.getInstance(this).initLoader(1, null, this);

        View view = LayoutInflater.from(getActivity()).inflate(R.layout.word_view, null);
        wordInput = (EditText) view.findViewById(R.id.word);
        wordInput.setText(word.getWord());
        wordInput.addTextChangedListener(new TextWatcher() {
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
        regexError = (TextView) view.findViewById(R.id.regex_error);
        // A monospace face keeps the caret under the error position in the pattern's message.
        regexError.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "monospace.ttf"));
        final ListView profilesList = (ListView) view.findViewById(R.id.profiles_list);
        profilesList.setVisibility(word.getAllProfiles() ? View.GONE : View.VISIBLE);
        profilesList.setAdapter(profileAdapter);

        // One listener serves the three boxes, told apart by id. Each box is set before the
        // listener is attached, so setting it does not change the word.
        CompoundButton.OnCheckedChangeListener boxListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton box, boolean checked) {
                if (box.getId() == R.id.whole_word_checkbox) {
                    word.setWholeWordOnly(checked);
                } else if (box.getId() == R.id.regex_checkbox) {
                    word.setRegex(checked);
                    validateRegex();
                } else {
                    word.setAllProfiles(checked);
                    profilesList.setVisibility(checked ? View.GONE : View.VISIBLE);
                    // "All profiles" drops the chosen profiles.
                    if (checked) {
                        word.setProfiles(null);
                        profileAdapter.notifyDataSetChanged();
                    }
                }
            }
        };
        setUpBox(view, R.id.whole_word_checkbox, word.getWholeWordOnly(), boxListener);
        setUpBox(view, R.id.regex_checkbox, word.getRegex(), boxListener);
        setUpBox(view, R.id.all_profiles_checkbox, word.getAllProfiles(), boxListener);

        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(add ? R.string.add_word : R.string.edit_word)
                .setView(view)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        String text = wordInput.getText().toString();
                        // An empty word closes the dialog without saving.
                        if (text.length() > 0) {
                            word.setWord(text);
                            if (add) {
                                getActivity().getContentResolver().insert(uri, word.getContentValues());
                            } else {
                                getActivity().getContentResolver().update(ContentUris.withAppendedId(uri, word.getRowId()), word.getContentValues(), null, null);
                            }
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, null).create();
        int padding = getResources().getDimensionPixelSize(R.dimen.dialog_view_padding);
        dialog.setView(view, padding, padding, padding, padding);
        return dialog;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        profileAdapter.swapCursor(cursor);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        profileAdapter.swapCursor(null);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // The profiles, for the checklist.
        return new CursorLoader(getActivity(), OutLoudProvider.PROFILES_URI, null, null, null, "name ASC");
    }
}

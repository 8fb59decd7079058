/*
 * Builds the add and edit dialog for a scheduled event: a type spinner (turn on, turn off, select
 * profile), a profile spinner fed by a loader over the profiles provider, a time button and seven
 * weekday checkboxes. Every widget listener writes straight into the shared event field, so the
 * event holds the edited state and OK only persists it. In edit mode OK updates the row by its id;
 * in add mode it inserts a row and stores the new id; either way it then calls updateAlarm.
 * buildDialog must run before the loader callbacks, because onLoadFinished reads the event and the
 * adapter that buildDialog creates. Nothing reaches the provider until OK is pressed.
 */
package com.gallatec.out_loud.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.gallatec.out_loud.R;
import com.gallatec.out_loud.helpers.TimePickerHelper;
import com.gallatec.out_loud.model.Profile;
import com.gallatec.out_loud.model.ScheduledEvent;
import com.gallatec.out_loud.provider.OutLoudProvider;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class ScheduledEventDialogFragment extends AbstractAlertDialogFragment implements LoaderManager.LoaderCallbacks<Cursor> {
  /**
   * Adapter over the loader's profile cursor; its cursor is null until onLoadFinished and again
   * after onLoaderReset.
   */
  private SimpleCursorAdapter profileAdapter;
  private Spinner profileSpinner;
  /**
   * The event being edited: created in buildDialog, changed by every listener and written out by
   * the OK handler.
   */
  private ScheduledEvent event;

  /**
   * A null event leaves the arguments without the "scheduled_event" key, which buildDialog reads
   * as add mode.
   */
  public static ScheduledEventDialogFragment newInstance(ScheduledEvent event) {
    ScheduledEventDialogFragment fragment = new ScheduledEventDialogFragment();
    Bundle args = new Bundle();
    if (event != null) {
      args.putParcelable("scheduled_event", event);
    }
    fragment.setArguments(args);
    return fragment;
  }

  /**
   * Returns epoch milliseconds for now, snapped to a quarter hour; seconds and milliseconds are
   * left as they are.
   */
  private long getRoundedNow() {
    Calendar cal = Calendar.getInstance();

    // Round to the nearest 15 minutes
    int minute = cal.get(Calendar.MINUTE);
    int roundBy = minute % 15;
    // Remainders 0 to 7 round down and 8 to 14 round up. Example: minute 37 gives 7, so 7 is
    // subtracted to reach :30; minute 53 gives 8, so 7 is added and Calendar carries to :00 of the
    // next hour.
    cal.add(Calendar.MINUTE, roundBy < 8 ? -roundBy : 15 - roundBy);
    return cal.getTime().getTime();
  }

  /**
   * Moves the loader's shared cursor to the spinner's current position before reading the row.
   * Before the cursor arrives, or with no row selected, the event keeps its profile.
   */
  private String getSelectedProfileName() {
    Cursor cursor = profileAdapter.getCursor();
    if (cursor == null || !cursor.moveToPosition(profileSpinner.getSelectedItemPosition())) {
      return event.getProfile();
    }
    Profile profile = new Profile(cursor);
    return profile.getName();
  }

  @Override
  public AlertDialog buildDialog(Bundle savedInstanceState) {
    // Edit mode depends only on whether newInstance stored an event in the arguments.
    boolean editMode = getArguments().containsKey("scheduled_event");
    if (editMode) {
      event = getArguments().getParcelable("scheduled_event");
    } else {
      event = new ScheduledEvent();
    }
    // New events default to turning Out Loud on, at the rounded current time, on Monday through
    // Friday.
    if (!editMode) {
      event.setType("turn_on");
      event.setDescription(getString(R.string.turn_out_loud_on));
      event.setTime(getRoundedNow());
      event.setMonday(true);
      event.setTuesday(true);
      event.setWednesday(true);
      event.setThursday(true);
      event.setFriday(true);
    }
    // Starts with no cursor; onLoadFinished supplies one. The "name" column fills text1 of each
    // spinner row.
    profileAdapter = new SimpleCursorAdapter(getActivity(), android.R.layout.simple_spinner_item, null, new String[] { "name" }, new int[] { android.R.id.text1 }, 0);
    profileAdapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
    // Registers this fragment as the callbacks for the profile loader under id 1.
    getLoaderManager().initLoader(1, null, this);
    LayoutInflater inflater = LayoutInflater.from(getActivity());
    View view = inflater.inflate(R.layout.scheduled_event_view, null);
    profileSpinner = (Spinner)view.findViewById(R.id.profile_spinner);
    profileSpinner.setAdapter(profileAdapter);
    // Every selection here, whether from the user or from a programmatic setSelection, switches
    // the event to select_profile and rewrites its description with that name, whatever the type
    // spinner shows.
    profileSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      @Override
      public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
        String profile = getSelectedProfileName();
        event.setProfile(profile);
        event.setDescription(getString(R.string.select_profile_, profile));
        event.setType("select_profile");
      }

      @Override
      public void onNothingSelected(AdapterView<?> adapterView) {
      }
    });

    Spinner eventTypeSpinner = (Spinner)view.findViewById(R.id.event_type_spinner);
    ArrayAdapter<String> eventTypeAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, getResources().getStringArray(R.array.event_types));
    eventTypeAdapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
    eventTypeSpinner.setAdapter(eventTypeAdapter);
    // Maps the stored type to its index in the event_types array; a type not listed leaves the
    // spinner at its default position.
    switch (event.getType()) {
      case "turn_on": eventTypeSpinner.setSelection(0); break;
      case "turn_off": eventTypeSpinner.setSelection(1); break;
      case "select_profile": eventTypeSpinner.setSelection(2); break;
    }
    eventTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      @Override
      public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long id) {
        String profile = null;
        // Positions 0 to 2 must follow the order of the event_types array, matching the switch
        // above; any other position returns without touching the profile.
        switch (pos) {
          case 0:
            profileSpinner.setVisibility(View.GONE);
            event.setType("turn_on");
            event.setDescription(getString(R.string.turn_out_loud_on));
            break;
          case 1:
            profileSpinner.setVisibility(View.GONE);
            event.setType("turn_off");
            event.setDescription(getString(R.string.turn_out_loud_off));
            break;
          case 2:
            profile = getSelectedProfileName();
            profileSpinner.setVisibility(View.VISIBLE);
            event.setType("select_profile");
            event.setDescription(getString(R.string.select_profile_, profile));
            break;
          default:
            return;
        }
        // Turn on and turn off clear the profile to null; select_profile takes the name currently
        // shown in the profile spinner.
        event.setProfile(profile);
      }

      @Override
      public void onNothingSelected(AdapterView<?> adapterView) {
      }
    });

    TextView timeButton = (TextView)view.findViewById(R.id.time_button);

    timeButton.setText(TimePickerHelper.formatTime(getActivity(), event.getTime()));
    timeButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        TimePickerHelper.showTimePicker(getActivity(), timeButton, new TimePickerHelper.OnTimeSetListener() {
          @Override
          public void onTimeSet(Calendar time, String formattedTime) {
            // Stored in epoch milliseconds, the same unit as getRoundedNow.
            event.setTime(time.getTime().getTime());
          }
        });
      }
    });

    if (!editMode) {
      event.setTime(getRoundedNow());
    }

    CheckBox sundayCheckbox = (CheckBox)view.findViewById(R.id.sunday);
    sundayCheckbox.setChecked(event.getSunday());
    sundayCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
        event.setSunday(b);
      }
    });

    CheckBox mondayCheckbox = (CheckBox)view.findViewById(R.id.monday);
    mondayCheckbox.setChecked(event.getMonday());
    mondayCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
        event.setMonday(b);
      }
    });

    CheckBox tuesdayCheckbox = (CheckBox)view.findViewById(R.id.tuesday);
    tuesdayCheckbox.setChecked(event.getTuesday());
    tuesdayCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
        event.setTuesday(b);
      }
    });

    CheckBox wednesdayCheckbox = (CheckBox)view.findViewById(R.id.wednesday);
    wednesdayCheckbox.setChecked(event.getWednesday());
    wednesdayCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
        event.setWednesday(b);
      }
    });

    CheckBox thursdayCheckbox = (CheckBox)view.findViewById(R.id.thursday);
    thursdayCheckbox.setChecked(event.getThursday());
    thursdayCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
        event.setThursday(b);
      }
    });

    CheckBox fridayCheckbox = (CheckBox)view.findViewById(R.id.friday);
    fridayCheckbox.setChecked(event.getFriday());
    fridayCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
        event.setFriday(b);
      }
    });

    CheckBox saturdayCheckbox = (CheckBox)view.findViewById(R.id.saturday);
    // Saturday starts unchecked in add mode; edit mode shows the stored value.
    saturdayCheckbox.setChecked(editMode ? event.getSaturday() : false);
    saturdayCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
        event.setSaturday(b);
      }
    });

    AlertDialog dialog = new AlertDialog.Builder(getActivity())
        .setTitle(editMode ? R.string.edit_event : R.string.add_event)
        .setView(view)
        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialogInterface, int i) {
            // Edit mode addresses the existing row as SCHEDULED_EVENTS_URI plus the row id.
            if (editMode) {
              // update the existing event row
              Uri uri = Uri.withAppendedPath(OutLoudProvider.SCHEDULED_EVENTS_URI, Long.toString(event.getRowId()));
              getActivity().getContentResolver().update(uri, event.getContentValues(), null, null);
            } else {
              // insert new
              Uri newEventUri = getActivity().getContentResolver().insert(OutLoudProvider.SCHEDULED_EVENTS_URI, event.getContentValues());
              // The new row id is read from the last path segment of the URI that insert returns,
              // so a URI ending in 42 gives 42.
              long rowId = Long.parseLong(newEventUri.getLastPathSegment());
              event.setRowId(rowId);
            }
            // Runs after the write so that the alarm is set from the saved event, including a
            // newly assigned row id.
            event.updateAlarm(getActivity());
          }
        })
        .setNegativeButton(R.string.cancel, null).create();
    int padding = getResources().getDimensionPixelSize(R.dimen.dialog_view_padding);
    // Passing the view again with spacing gives the content dialog_view_padding on all four sides.
    dialog.setView(view, padding, padding, padding, padding);
    return dialog;
  }

  @Override
  public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor) {
    // The adapter takes the new cursor first; a set profile is then located by name in the
    // cursor's order, which is also the order of the spinner rows.
    profileAdapter.swapCursor(cursor);
    if (event.getProfile() != null) {
      List<String> profileNames = new ArrayList<String>();
      for (Profile p : Profile.listFromCursor(cursor)) {
        profileNames.add(p.getName());
      }
      if (profileSpinner == null) {
        return;
      }
      // indexOf gives -1 when no loaded profile has the event's name.
      int pos = profileNames.indexOf(event.getProfile());
      profileSpinner.setSelection(pos);
    } else {
      // Without a profile, the first row, alphabetically, is selected.
      profileSpinner.setSelection(0);
    }
  }

  @Override
  public void onLoaderReset(Loader<Cursor> cursorLoader) {
    // Drops the adapter's reference so the reset cursor is no longer used.
    profileAdapter.swapCursor(null);
  }

  @Override
  public Loader<Cursor> onCreateLoader(int i, Bundle bundle) {
    // Queries all columns of every profile, sorted by name ascending; this sort fixes the spinner
    // positions that the other methods rely on.
    return new CursorLoader(getActivity(), OutLoudProvider.PROFILES_URI, null, null, null, "name ASC");
  }
}

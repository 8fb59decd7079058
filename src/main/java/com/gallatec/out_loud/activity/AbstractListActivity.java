/*
 * A base screen for one provider table, with the subclass supplying the title, the table URI, the
 * row labels and the add and edit actions. Rows come from a CursorLoader on the whole table and
 * show as one-line items. A tap hands the subclass the adapter's cursor moved to that row. A long
 * press, when isDeletable allows it, asks for confirmation and then deletes by row id through
 * onDelete. Subclasses can override onDelete to add work before the base deletion.
 */
package com.gallatec.out_loud.activity;

import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.gallatec.out_loud.R;
import com.gallatec.out_loud.ui.DialogUtils;

/**
 * A screen listing one table: "Add" opens the add dialog, tapping a row opens the edit dialog and
 * a long press asks to delete the row. The list reloads through its loader after each change.
 */
public abstract class AbstractListActivity extends AppCompatActivity implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * String resource id, given to setTitle in onCreate.
     */
    private final int titleId;
    /**
     * Base table URI: the loader queries it as is, and onDelete appends a row id to it.
     */
    private final Uri uri;
    /**
     * Created in onCreate with no cursor; the loader callbacks swap cursors into it.
     */
    private CursorAdapter adapter;

    /**
     * Subclasses call this from their own no-argument constructors, since Android creates
     * activities through a no-argument constructor.
     */
    protected AbstractListActivity(int titleId, Uri uri) {
        this.titleId = titleId;
        this.uri = uri;
    }

    // The text shown for the cursor's current row.
    protected abstract String getRowLabel(Cursor cursor);

    /**
     * Runs when the Add button is clicked.
     */
    protected abstract void onAdd();

    // The cursor is at the tapped row.
    protected abstract void onEdit(Cursor cursor);

    /**
     * Read once in onCreate; returning false leaves long presses without a listener, so rows
     * cannot be deleted from this screen.
     */
    protected boolean isDeletable() {
        return true;
    }

    /**
     * Deletes the single row at the table URI plus its id, so row 7 is deleted through the URI
     * ending in /7.
     */
    protected void onDelete(long rowId) {
        getContentResolver().delete(ContentUris.withAppendedId(uri, rowId), null, null);
    }

    protected Uri getUri() {
        return uri;
    }

    /**
     * Every dialog uses the same fragment tag "dialog".
     */
    protected void show(DialogFragment dialog) {
        dialog.show(getSupportFragmentManager(), "dialog");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(titleId);
        setContentView(R.layout.activity_list);

        // Flags 0 turn off the adapter's own requery, since the loader delivers each fresh cursor.
        adapter = new CursorAdapter(this, null, 0) {
            @Override
            public View newView(Context context, Cursor cursor, ViewGroup parent) {
                return LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_1, parent, false);
            }

            @Override
            public void bindView(View view, Context context, Cursor cursor) {
                ((TextView) view.findViewById(android.R.id.text1)).setText(getRowLabel(cursor));
            }
        };
        ListView listView = (ListView) findViewById(R.id.list_view);
        listView.setAdapter(adapter);

        findViewById(R.id.list_add_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onAdd();
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // getItem moves the shared list cursor to the position and returns it, so onEdit
                // must read the row at once rather than keep the cursor.
                onEdit((Cursor) adapter.getItem(position));
            }
        });

        // Decided once here; changing isDeletable later has no effect on an existing screen.
        if (isDeletable()) {
            listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view, int position, final long id) {
                    // The row id is kept, not the position: the list may reload before OK.
                    String label = getRowLabel((Cursor) adapter.getItem(position));
                    AlertDialog dialog = new AlertDialog.Builder(AbstractListActivity.this)
                            .setMessage(getString(R.string.list_delete_message, label))
                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    onDelete(id);
                                }
                            })
                            .setNegativeButton(R.string.cancel, null)
                            .create();
                    DialogUtils.showDialog(AbstractListActivity.this, dialog);
                    // Returning true marks the long press as consumed.
                    return true;
                }
            });
        }

        // Id 0 is this activity's only loader; initLoader reuses an existing loader after
        // recreation instead of starting a new query.
        LoaderManager.getInstance(this).initLoader(0, null, this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Every column, in row order.
        return new CursorLoader(this, uri, null, null, null, null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // swapCursor hands back the old cursor without closing it; the loader owns and closes its
        // cursors.
        adapter.swapCursor(cursor);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the adapter's reference before the loader closes its cursor, so the list never
        // reads a closed cursor.
        adapter.swapCursor(null);
    }
}

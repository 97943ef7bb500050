/*
 * Shows a table of saved positions under a floating action menu whose three buttons open the add,
 * share and delete dialogs. Once the view exists, the table is filled from the latest stored CSV
 * lines, which are parsed into summaries and drawn as one inflated row each. Each dialog gets this
 * fragment as its target along with its own request code. onActivityResult acts only when the
 * result code equals the request code plus one: an add appends one row built from the returned
 * summary, and a delete empties the table. The listeners cast the host to MainActivity, so the
 * fragment only works inside that activity.
 */
package com.jalnero.geode.MainScreens;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.getbase.floatingactionbutton.FloatingActionButton;
import com.getbase.floatingactionbutton.FloatingActionsMenu;
import com.jalnero.geode.MainActivity;
import com.jalnero.geode.R;
import com.jalnero.geode.Utility.position.GeodePosition;
import com.jalnero.geode.Utility.position.PositionStorage;
import com.jalnero.geode.Utility.position.PositionSummary;
import com.jalnero.geode.Utility.position.csv.PositionCsv;
import com.jalnero.geode.ui.dialog.LocationAddDialogFragment;
import com.jalnero.geode.ui.dialog.LocationDeleteDialogFragment;
import com.jalnero.geode.ui.dialog.LocationShareDialogFragment;

import java.util.List;

/**
 * Fragment that contains different location saving options
 */
public class LocationSaveFragment extends Fragment implements FloatingActionsMenu.OnFloatingActionsMenuUpdateListener {

    /**
     * The dialogs report success by returning the request code plus one, for example 888 for add
     * and 999 for delete; onActivityResult checks only those two pairs.
     */
    private static final int POSITION_ADD_REQUEST_CODE = 887;
    private static final int POSITION_SHARE_REQUEST_CODE = 776;
    private static final int POSITION_DELETE_REQUEST_CODE = 998;

    private FloatingActionsMenu menuFab;
    private FloatingActionButton saveBtn;
    private FloatingActionButton deleteBtn;
    private FloatingActionButton shareBtn;
    /**
     * Assigned in onCreateView and read by every table helper, so the helpers are usable only
     * after the view has been created.
     */
    TableLayout mPositionFileViewTable;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // when the view is no longer visible to the user, collapse the FAB menu
        if (!isVisibleToUser && menuFab != null)
            menuFab.collapse();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_location_save, container, false);
        menuFab = (FloatingActionsMenu) view.findViewById(R.id.location_menu);
        menuFab.setOnFloatingActionsMenuUpdateListener(this);
        // setup FAB buttons
        saveBtn = (FloatingActionButton) view.findViewById(R.id.location_save);
        saveBtn.setOnClickListener(addButtonListener);
        deleteBtn = (FloatingActionButton) view.findViewById(R.id.location_delete);
        deleteBtn.setOnClickListener(deleteButtonListener);
        shareBtn = (FloatingActionButton) view.findViewById(R.id.location_share);
        shareBtn.setOnClickListener(shareButtonListener);

        // This lookup must happen here, before onViewCreated calls initializeFileViewTable, which
        // adds rows to this table.
        mPositionFileViewTable = (TableLayout) view.findViewById(R.id.location_save_position_file_view_container);

        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Rebuilds the rows from storage each time the view is created, so rows appended from
        // dialog results are not kept in the view across view recreation.
        initializeFileViewTable();
    }

    private void initializeFileViewTable() {
        // An empty list of lines yields no summaries, and the table is left with no rows.
        List<String> rawPositions = PositionStorage.readLatestCsvLines();
        List<PositionSummary> positionSummaries = PositionCsv.csvToPositionSummaries(rawPositions);

        // rows are inflated with the table's context
        LayoutInflater inflater = LayoutInflater.from(mPositionFileViewTable.getContext());
        // Rows are appended in list order, so the table shows the summaries in the order the CSV
        // parsing returned them.
        for (PositionSummary summary : positionSummaries) {
            // add to the table
            updateFileViewTable(
                    inflater,
                    summary.getLatitudeString(),
                    summary.getLongitudeString(),
                    summary.getDescription()
            );
        }
    }

    /**
     * Inflates one row with no parent, which means the row's root layout parameters are not
     * applied, and then appends it as the last child of the table.
     */
    private void updateFileViewTable(LayoutInflater inflater, String latitude, String longitude, String desc) {
        TableRow row = (TableRow)inflater.inflate(
                R.layout.fragment_location_save_file_view, null);

        TextView latitudeView = (TextView) row.findViewById(R.id.file_view_latitude);
        TextView longitudeView = (TextView) row.findViewById(R.id.file_view_longitude);
        TextView descriptionView = (TextView) row.findViewById(R.id.file_view_description);

        latitudeView.setText(latitude);
        longitudeView.setText(longitude);
        descriptionView.setText(desc);

        mPositionFileViewTable.addView(row);
    }

    /**
     * Overload for a single summary, used when a dialog result arrives; it builds its own inflater
     * from the table's context.
     */
    private void updateFileViewTable(PositionSummary summary) {
        updateFileViewTable(
                LayoutInflater.from(mPositionFileViewTable.getContext()),
                summary.getLatitudeString(),
                summary.getLongitudeString(),
                summary.getDescription()
        );
    }

    private void clearFileViewTable() {
        // Removes every child of the table and does not reload from storage, so after a delete the
        // table stays empty until the view is created again.
        mPositionFileViewTable.removeAllViews();
    }

    /**
     * Listener for add button
     * Creates and shows dialog that allows user to enter in position data
     */
    View.OnClickListener addButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // If the host activity has no last position, the click does nothing and no dialog is
            // shown.
            MainActivity activity = (MainActivity) getActivity();
            GeodePosition position = activity.getLastGeodePosition();
            if (position != null) {
                LocationAddDialogFragment editDialog = new LocationAddDialogFragment();
                // pass the last position to the dialog fragment
                Bundle bundle = new Bundle();
                // The position travels to the dialog in its arguments bundle under this key.
                bundle.putSerializable("geode_position_key", position);
                editDialog.setArguments(bundle);
                // Setting the target with the add request code is what routes the dialog's result
                // back to onActivityResult here.
                editDialog.setTargetFragment(LocationSaveFragment.this, POSITION_ADD_REQUEST_CODE);
                activity.showDialogFragment(editDialog, LocationAddDialogFragment.TAG);
            }
        }
    };

    View.OnClickListener shareButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            MainActivity activity = (MainActivity)getActivity();
            LocationShareDialogFragment shareDialog = new LocationShareDialogFragment();
            // The share request code has no branch in onActivityResult, so a share result never
            // changes the table.
            shareDialog.setTargetFragment(LocationSaveFragment.this, POSITION_SHARE_REQUEST_CODE);
            activity.showDialogFragment(shareDialog, LocationShareDialogFragment.TAG);
        }
    };

    View.OnClickListener deleteButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            MainActivity activity = (MainActivity)getActivity();
            LocationDeleteDialogFragment deleteDialog = new LocationDeleteDialogFragment();
            // The delete request code makes a result of 999 clear the table in onActivityResult.
            deleteDialog.setTargetFragment(LocationSaveFragment.this, POSITION_DELETE_REQUEST_CODE);
            activity.showDialogFragment(deleteDialog, LocationDeleteDialogFragment.TAG);
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A successful add appends a row only if the intent carries a PositionSummary under its
        // bundle key, so an add result without it changes nothing.
        if (requestCode == POSITION_ADD_REQUEST_CODE && resultCode == POSITION_ADD_REQUEST_CODE + 1) {
            if (data.hasExtra(PositionSummary.BUNDLE_KEY)) {
                // a position was successfully saved, update the position file view table
                PositionSummary positionSummary = (PositionSummary) data.getSerializableExtra(PositionSummary.BUNDLE_KEY);
                // Appends at the end of the table without re-reading storage, so the new row
                // appears after the existing ones.
                updateFileViewTable(positionSummary);
            }
        } else if (requestCode == POSITION_DELETE_REQUEST_CODE && resultCode == POSITION_DELETE_REQUEST_CODE+1) {
            // Clears all rows at once, whatever the delete dialog removed.
            clearFileViewTable();
        }
    }

    @Override
    public void onMenuExpanded() {
        // do nothing
    }

    @Override
    public void onMenuCollapsed() {
        // do nothing
    }
}

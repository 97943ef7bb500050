/*
 * Shows a dialog that displays a position taken from the fragment arguments as CSV text and lets
 * the user type a description for it. On OK, if a position was supplied, the position and
 * description are written to the current CSV store. Only when that write reports success is the
 * current KML document updated and a PositionSummary sent back to the target fragment through its
 * onActivityResult. Callers must supply the arguments bundle and set a target fragment before
 * showing the dialog.
 */
package com.jalnero.geode.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.jalnero.geode.R;
import com.jalnero.geode.Utility.position.GeodePosition;
import com.jalnero.geode.Utility.position.PositionStorage;
import com.jalnero.geode.Utility.position.PositionSummary;
import com.jalnero.geode.Utility.position.csv.PositionCsv;

/**
 * Dialog for adding new location/description data to location store
 *
 */
public class LocationAddDialogFragment extends DialogFragment
{
    /**
     * Result code handed to the target fragment's onActivityResult after a successful add, so the
     * receiver can tell this result apart from others.
     */
    public static final int ADD_SUCCESS_RESULT_CODE = 888;
    public static final String TAG = LocationAddDialogFragment.class.getCanonicalName();

    private EditText mDescriptionEditText;
    private GeodePosition mPosition;
    private boolean mValidGeodePosition;

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // Create normal dialog
        View dialogRoot = getActivity().getLayoutInflater().inflate(R.layout.fragment_location_add_dialog, null);
        TextView csvText = (TextView) dialogRoot.findViewById(R.id.location_add_dialog_csv);
        mDescriptionEditText = (EditText) dialogRoot.findViewById(R.id.location_add_dialog_description);

        // The caller must store the position under this key; a missing entry gives null, which
        // leaves the CSV line blank and turns the OK button into a plain dismiss.
        mPosition = (GeodePosition) getArguments().getSerializable("geode_position_key");
        if (mPosition != null)
        {
            csvText.setText(PositionCsv.positionToCsv(mPosition));
            // Read by isValidGeodePosition inside the OK handler to decide whether anything is
            // saved.
            mValidGeodePosition = true;
        }
        else
        {
            mValidGeodePosition = false;
        }

        builder.setView(dialogRoot);
        builder.setTitle(R.string.location_add_title);
        builder.setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(final DialogInterface dialog, final int which)
            {
                if (isValidGeodePosition())
                {
                    // The KML update and the callback depend on this write returning true, so a
                    // failed CSV write leaves the KML untouched and sends no result.
                    if (PositionStorage.writePositionToCurrentCsv(mPosition, getDescriptionText()))
                    {
                        // add data to kml current doc
                        PositionStorage.updateCurrentKmlDocument(getContext(),
                                mPosition, mDescriptionEditText.getText().toString());

                        //send callback
                        PositionSummary positionSummary = new PositionSummary(
                                mPosition.getLatitude(), mPosition.getLongitude(),
                                mDescriptionEditText.getText().toString());

                        final Intent intent = new Intent();
                        intent.putExtra(PositionSummary.BUNDLE_KEY, positionSummary);
                        // The result goes straight to the target fragment rather than through the
                        // activity, so the caller must have called setTargetFragment.
                        getTargetFragment().onActivityResult(getTargetRequestCode(), ADD_SUCCESS_RESULT_CODE, intent);
                    }
                }
                // Dismissed in every case, including no position or a failed write.
                dialog.dismiss();
            }
        });

        builder.setNegativeButton(R.string.cancel_button, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
            }
        });
        return builder.create();
    }

    public boolean isValidGeodePosition()
    {
        return mValidGeodePosition;
    }

    public String getDescriptionText()
    {
        // Reads the field's current text, so it only works after onCreateDialog has assigned the
        // field.
        return mDescriptionEditText.getText().toString();
    }

}

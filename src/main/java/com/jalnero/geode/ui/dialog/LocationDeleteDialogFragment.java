package com.jalnero.geode.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;

import com.jalnero.geode.R;
import com.jalnero.geode.Utility.position.PositionStorage;

/**
 * Asks before deleting every saved position file (CSV and KML).
 */
public class LocationDeleteDialogFragment extends DialogFragment
{
    /**
     * Result code sent to the target fragment after the files were deleted.
     */
    public static final int DELETE_SUCCESS_RESULT_CODE = 999;
    public static final String TAG = LocationDeleteDialogFragment.class.getCanonicalName();

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.location_delete_title);
        builder.setMessage(R.string.location_delete_message);
        builder.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // listFiles() gives null when the folder cannot be read, and deletePositionFiles
                // would then throw.
                if (PositionStorage.getFiles() != null)
                {
                    PositionStorage.deletePositionFiles();
                    if (getTargetFragment() != null)
                    {
                        getTargetFragment().onActivityResult(getTargetRequestCode(), DELETE_SUCCESS_RESULT_CODE, new Intent());
                    }
                }
            }
        });
        builder.setNegativeButton(R.string.cancel_button, null);
        return builder.create();
    }
}

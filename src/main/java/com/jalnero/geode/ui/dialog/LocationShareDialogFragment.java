/*
 * Shows a confirm dialog whose OK button sends every saved position file to a chosen app in one
 * multi-file send intent. Cancel does nothing, and an empty or unreadable file list ends in a
 * toast instead.
 */
package com.jalnero.geode.ui.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.FileProvider;
import android.widget.Toast;

import com.jalnero.geode.R;
import com.jalnero.geode.Utility.position.PositionStorage;

import java.io.File;
import java.util.ArrayList;

/**
 * Asks before sharing every saved position file (CSV and KML) through the app chooser.
 */
public class LocationShareDialogFragment extends DialogFragment
{
    public static final String TAG = LocationShareDialogFragment.class.getCanonicalName();

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.location_share_title);
        builder.setMessage(R.string.location_share_message);
        builder.setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                shareFiles(getActivity());
            }
        });
        builder.setNegativeButton(R.string.cancel_button, null);
        return builder.create();
    }

    private void shareFiles(Activity activity)
    {
        File[] files = PositionStorage.getFiles();
        // Null and an empty array are handled alike: a toast, and no intent is sent.
        if (files == null || files.length == 0)
        {
            Toast.makeText(activity, R.string.location_share_no_files, Toast.LENGTH_SHORT).show();
            return;
        }

        // same FileProvider authority as SavedFilesActivity
        ArrayList<Uri> uris = new ArrayList<>();
        for (File file : files)
        {
            // The authority must match a FileProvider declared for the app, and each file must lie
            // under its configured paths, or getUriForFile throws IllegalArgumentException.
            uris.add(FileProvider.getUriForFile(activity, activity.getPackageName() + ".provider", file));
        }

        Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        // The list mixes CSV and KML files, so a wildcard type lets apps accept either.
        intent.setType("*/*");
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        // Without this grant the receiving app could not open the content URIs, because the
        // provider does not export them.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // A chooser titled with the share title is shown every time, rather than a remembered
        // default app.
        activity.startActivity(Intent.createChooser(intent, getString(R.string.location_share_title)));
    }
}

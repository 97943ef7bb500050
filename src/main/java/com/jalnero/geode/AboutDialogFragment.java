/*
 * Shows the app name and its own versionName under it, with one OK button that only closes the
 * dialog; when the package lookup fails or the manifest gives no versionName, the version text is
 * left empty rather than showing "null".
 */
package com.jalnero.geode;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;

/**
 * Shows the app name and version.
 */
public class AboutDialogFragment extends DialogFragment {

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String version = "";
        try {
            String versionName = getActivity().getPackageManager()
                    .getPackageInfo(getActivity().getPackageName(), 0).versionName;
            // versionName is null when the manifest sets none, so the empty default stays.
            if (versionName != null) {
                version = versionName;
            }
        } catch (PackageManager.NameNotFoundException e) {
            // the app always finds its own package, the version stays empty otherwise
        }

        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.app_name)
                .setMessage(getString(R.string.about_version, version))
                .setPositiveButton(R.string.ok_button, null)
                .create();
    }
}

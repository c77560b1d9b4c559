/*
 * Drives the runtime-permission flow for an activity: showDisclaimer explains the need and, on OK,
 * asks the system for the missing permissions under one request code. The activity passes the
 * system's answer to isWholeRequiredPermissionsGranted; when that is false it can call
 * ShowDeniedPermissionsDialog, which either asks again for the full required list or opens the
 * app's settings page and finishes the activity.
 */
package com.gallavio.android.runtime.permissions;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;

import com.gallavio.android.AndroidLocalization;
import com.gallavio.client.localization.Localization;

/**
 * Asks the user for the required runtime permissions: it explains why they are needed, then shows
 * the system prompt. If one is denied, it offers to ask again or to open the app's settings.
 */
public class PermissionHandler {

    /**
     * Request code the permission answer is matched against; answers with any other code never
     * count as granted.
     */
    static final int REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS = 124;
    /**
     * Request code used when the app's settings page is opened.
     */
    static final int REQUEST_APP_SETTINGS = 123;

    private final Activity activity;
    private final Localization localization;

    public PermissionHandler(Activity activity) {
        this.activity = activity;
        this.localization = new AndroidLocalization(activity.getApplicationContext());
    }

    /**
     * Not cancelable, so the user can only leave the text by going on to the system prompt.
     */
    public void showDisclaimer(final String[] permissionsNotGranted) {
        new AlertDialog.Builder(activity)
                .setMessage(localization.getLanguage("permissions_disclaimer"))
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ActivityCompat.requestPermissions(activity, permissionsNotGranted,
                                REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS);
                    }
                })
                .show();
    }

    /**
     * True only for this handler's request code with a non-empty result array whose entries are
     * all granted; for example, results of granted then denied give false at the second entry.
     */
    public boolean isWholeRequiredPermissionsGranted(int requestCode, int[] grantResults) {
        // Android delivers an empty result array when a permission request is interrupted, which
        // counts as not granted.
        if (requestCode != REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS || grantResults.length == 0) {
            return false;
        }
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    public void ShowDeniedPermissionsDialog() {
        new AlertDialog.Builder(activity)
                .setMessage(localization.getLanguage("permissions_denied"))
                .setCancelable(false)
                .setPositiveButton(localization.getLanguage("permissions_retry"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Asks again for the whole required list, not only the denied permissions;
                        // the system answers already granted ones as granted.
                        ActivityCompat.requestPermissions(activity, PermissionUtil.REQUIRED_PERMISSIONS,
                                REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS);
                    }
                })
                .setNeutralButton(localization.getLanguage("permissions_open_settings"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.fromParts("package", activity.getPackageName(), null));
                        // Opens this package's system details page, where the user can grant the
                        // permissions by hand.
                        activity.startActivityForResult(intent, REQUEST_APP_SETTINGS);
                        // The activity finishes right after the settings page opens, so this
                        // instance does not go on without the permissions.
                        activity.finish();
                    }
                })
                .show();
    }
}

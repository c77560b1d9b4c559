/*
 * Lists the permissions the app requires and filters them down to those the context does not hold;
 * PermissionHandler reads the same list when it asks again.
 */
package com.gallavio.android.runtime.permissions;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * The runtime permissions the app cannot start without: contacts and accounts (contact source),
 * storage (media sources) and phone state (device id).
 */
public class PermissionUtil {

    /**
     * Package-private so PermissionHandler can request the whole set; the order here is the order
     * of the filtered result.
     */
    static final String[] REQUIRED_PERMISSIONS = {
            Manifest.permission.READ_CONTACTS,
            Manifest.permission.WRITE_CONTACTS,
            Manifest.permission.GET_ACCOUNTS,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_PHONE_STATE
    };

    /**
     * Returns a new list in REQUIRED_PERMISSIONS order, empty when all are granted; if only phone
     * state is missing, the result is just READ_PHONE_STATE.
     */
    public static List<String> getPermissionsNotGranted(Context context) {
        List<String> result = new ArrayList<String>();
        for (String permission : REQUIRED_PERMISSIONS) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                result.add(permission);
            }
        }
        return result;
    }
}

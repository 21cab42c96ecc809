package com.tallatia.data;

import android.content.Context;

import com.tallatia.data.mpermission.MPermissionActivity;
import com.tallatia.data.utils.Log;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * The SDK's entry point for Android data collection.
 */
public class DataManager {

    public static final String TAG = "DataManager";

    /**
     * Starts Android data collection for the client. It records the client id (null leaves none)
     * and the permissions of MPermissionActivity.permissionList that are granted at this moment.
     */
    public static void beginAndroidData(Context context, String clientId) {

        Set<String> grantedPermissions = new HashSet<>(Arrays.asList(MPermissionActivity.permissionList));
        grantedPermissions.removeAll(MPermissionActivity.determineRequiredPermissions(context));

        context.getSharedPreferences("tallatia_data", Context.MODE_PRIVATE).edit()
                .putString("clientId", clientId)
                .putStringSet("grantedPermissions", grantedPermissions)
                .apply();

        Log.e(TAG, "Android data begins for client " + clientId + " with " + grantedPermissions);
    }
}

/*
 * Inflates the static thank-you layout shown after feedback is submitted; the activity's right
 * button, relabelled Done, then ends the flow.
 */
package com.tallatia.data.mpermission;

import android.app.Fragment;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.tallatia.data.R;

public class PermissionThankYouFragment extends Fragment {
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.permissionthankyou, container, false);
    }
}

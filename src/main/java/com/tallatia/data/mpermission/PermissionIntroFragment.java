/*
 * Inflates the static intro layout that MPermissionActivity adds first; its buttons belong to the
 * activity, not to this fragment.
 */
package com.tallatia.data.mpermission;

import android.app.Fragment;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.tallatia.data.R;

public class PermissionIntroFragment extends Fragment {
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.permissionintro, container, false);
    }
}

/*
 * Explains why the permissions are needed, in one of two forms chosen by the "TYPE" argument that
 * MPermissionActivity sets. Type 1 shows the complete text. Type 2 shows the partial text and
 * calls updateRationale, which hides the group of each of the five permissions already granted so
 * only the missing ones stay listed.
 */
package com.tallatia.data.mpermission;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Fragment;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tallatia.data.R;

/**
 * Needs API 23 because Fragment.getContext, used in updateRationale, exists only from that level.
 */
@TargetApi(Build.VERSION_CODES.M)
public class PermissionRationaleFragment extends Fragment {
    private TextView tv_rationale_details;
    private LinearLayout group_phone;
    private LinearLayout group_sms;
    private LinearLayout group_contacts;
    private LinearLayout group_location;
    private LinearLayout group_calendar;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragment = inflater.inflate(R.layout.permissionrationale, container, false);

        tv_rationale_details = fragment.findViewById(R.id.tv_permission_rationale_maintext);

        group_phone = fragment.findViewById(R.id.grp_permission_phone);
        group_sms = fragment.findViewById(R.id.grp_permission_sms);
        group_contacts = fragment.findViewById(R.id.grp_permission_contacts);
        group_location = fragment.findViewById(R.id.grp_permission_location);
        group_calendar = fragment.findViewById(R.id.grp_permission_calendar);

        // getArguments must be non-null, as showExplanationScreen ensures; any type other than 1
        // or 2 leaves the layout's own text and all groups as inflated.
        int type = getArguments().getInt("TYPE");

        if (1 == type) {
            tv_rationale_details.setText(R.string.permission_rationale_complete);
        } else if (2 == type) {
            tv_rationale_details.setText(R.string.permission_rationale_partial);
            // Runs after the group fields are assigned above, which updateRationale depends on.
            updateRationale();
        }

        return fragment;
    }

    /**
     * Hides the group of every permission that is already granted.
     */
    public void updateRationale() {

		// GONE removes a granted group's space, and VISIBLE is set explicitly so that a later call
		// can show a group again; for example, with only READ_CALENDAR granted, four groups
		// remain.
		if (ContextCompat.checkSelfPermission(this.getContext(), Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
			group_phone.setVisibility(View.GONE);
		} else {
			group_phone.setVisibility(View.VISIBLE);
		}
		if (ContextCompat.checkSelfPermission(this.getContext(), Manifest.permission.READ_SMS) == PackageManager.PERMISSION_GRANTED) {
			group_sms.setVisibility(View.GONE);
		} else {
			group_sms.setVisibility(View.VISIBLE);
		}
		if (ContextCompat.checkSelfPermission(this.getContext(), Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
			group_contacts.setVisibility(View.GONE);
		} else {
			group_contacts.setVisibility(View.VISIBLE);
		}
		if (ContextCompat.checkSelfPermission(this.getContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
			group_location.setVisibility(View.GONE);
		} else {
			group_location.setVisibility(View.VISIBLE);
		}
		if (ContextCompat.checkSelfPermission(this.getContext(), Manifest.permission.READ_CALENDAR) == PackageManager.PERMISSION_GRANTED) {
			group_calendar.setVisibility(View.GONE);
		} else {
			group_calendar.setVisibility(View.VISIBLE);
		}
    }
}

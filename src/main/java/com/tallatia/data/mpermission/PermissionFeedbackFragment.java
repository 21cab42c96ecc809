/*
 * Shows a four-option feedback form and, when the host activity calls submitFeedback, reports the
 * chosen option as an analytics event. The radio listener stores the checked id in option and
 * enables the free-text field only for the fourth option. submitFeedback later reads option and
 * that text.
 */
package com.tallatia.data.mpermission;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioGroup;

import com.tallatia.core.analytics.ActionData;
import com.tallatia.core.analytics.AnalyticsTracker;
import com.tallatia.data.R;

public class PermissionFeedbackFragment extends Fragment {
    private RadioGroup rgrp_feedback;
    private EditText edt_otherfeedback;
    /**
     * Checked radio id, or -1 until a choice is made; while it matches none of the four ids,
     * submitFeedback sends the event with no properties.
     */
    private int option = -1;

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragment = inflater.inflate(R.layout.permissionfeedback, container, false);

        rgrp_feedback = fragment.findViewById(R.id.rgrp_feedback);
        edt_otherfeedback = fragment.findViewById(R.id.edt_otherfeedback);

        rgrp_feedback.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup group, int checkedId) {

                // RadioGroup passes -1 when the selection is cleared, which puts option back in
                // the no-choice state.
                option = checkedId;

                if (checkedId == R.id.rbtn_feedback4) {
                    edt_otherfeedback.setVisibility(View.VISIBLE);

                    edt_otherfeedback.setEnabled(true);
                    edt_otherfeedback.setCursorVisible(true);

                } else {

                    // keep already typed text visible but read-only
                    if (edt_otherfeedback.length() > 0) {
                        edt_otherfeedback.setVisibility(View.VISIBLE);
                        // The disabled text stays in the field but is sent only while option four
                        // is checked.
                        edt_otherfeedback.setEnabled(false);
                    } else {
                        // INVISIBLE keeps the field's space, so the layout does not shift when the
                        // field reappears.
                        edt_otherfeedback.setVisibility(View.INVISIBLE);
                    }

                }
            }
        });

        return fragment;
    }

    public void submitFeedback() {

        ActionData eventData = new ActionData("android_permission_feedback");

        if (option == R.id.rbtn_feedback4) {
            eventData.setEventProperty("option","Others");
            eventData.setEventProperty("option_4","1");
            // Option four sends the typed text; each other option sends its own label string under
            // the same "others" key.
            eventData.setEventProperty("others", edt_otherfeedback.getText().toString());
        } else if (option == R.id.rbtn_feedback3) {
            eventData.setEventProperty("option","option_3");
            eventData.setEventProperty("option_3","1");
            // getActivity needs the fragment to be attached, which holds while it is shown in the
            // activity's container.
            eventData.setEventProperty("others", getActivity().getString(R.string.feedback3) );
        } else if (option == R.id.rbtn_feedback2) {
            eventData.setEventProperty("option","option_2");
            eventData.setEventProperty("option_2","1");
            eventData.setEventProperty("others", getActivity().getString(R.string.feedback2) );
        } else if (option == R.id.rbtn_feedback1) {
            eventData.setEventProperty("option","option_1");
            eventData.setEventProperty("option_1","1");
            eventData.setEventProperty("others", getActivity().getString(R.string.feedback1) );
        }

        AnalyticsTracker.trackEvent(eventData);
    }
}

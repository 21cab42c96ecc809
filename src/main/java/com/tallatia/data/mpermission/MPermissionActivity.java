/*
 * Runs a step-by-step permission flow: an intro fragment, a rationale screen, a feedback form and
 * a thank-you screen take turns in one container. Two buttons owned by the activity drive the int
 * field screen_state as a small state machine. onClick reads that state, swaps fragments through
 * the show* helpers (which also set the state) and calls handleRequests to ask for whichever
 * entries of permissionList are still missing. onRequestPermissionsResult then either shows the
 * partial rationale again or ends the flow. Each exit calls DataManager.beginAndroidData with the
 * clientId from the launching Intent before finish, and Back is ignored, so the buttons are the
 * only way out.
 */
package com.tallatia.data.mpermission;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tallatia.core.analytics.AnalyticsTracker;
import com.tallatia.data.DataManager;
import com.tallatia.data.R;
import com.tallatia.data.utils.Log;

import java.util.ArrayList;

/**
 * Marked for API 23 because requestPermissions and shouldShowRequestPermissionRationale on
 * Activity exist only from that level; the annotation quiets lint but adds no runtime check.
 */
@TargetApi(Build.VERSION_CODES.M)
public class MPermissionActivity extends Activity implements View.OnClickListener {

    public static final String TAG = "MPermissionActivity";

    public static final int STATE_INTRO_SCREEN = 0;
    public static final int STATE_LEARNMORE_SCREEN = 1;
    public static final int STATE_RATIONALE_SCREEN = 2;
    public static final int STATE_FEEDBACK_SCREEN = 3;
    public static final int STATE_THANKYOU_SCREEN = 4;
    /**
     * Holds one of the STATE_ constants, or -1 once an exit path has begun, so that further clicks
     * match no branch.
     */
    private int screen_state = STATE_INTRO_SCREEN;

    /**
     * The permissions this flow checks and requests, in this order; both static helpers iterate
     * it, while PermissionRationaleFragment checks the same five permissions one by one.
     */
    public static final String permissionList[] = new String[]{
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.READ_SMS,
            Manifest.permission.READ_CONTACTS,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.READ_CALENDAR};

    private TextView btn_left;
    private TextView btn_right;

    /**
     * Sent with the request and matched in onRequestPermissionsResult, which handles only results
     * carrying this code.
     */
    private static final int REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS = 124;

    /**
     * Comes from the "clientId" Intent extra, or is null when the extra is absent, and is passed
     * unchanged to DataManager.beginAndroidData on every exit.
     */
    private String clientId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.permission_activity);

        if (getActionBar() != null)
            getActionBar().hide();

        if (findViewById (R.id.fragment_container) != null) {

            // However, if we're being restored from a previous state, the fragment manager
            // restores the shown fragment, so we add none or else we could end up with
            // overlapping fragments. The buttons, client id and colour are still set below.
            if (savedInstanceState == null) {
                // Only the intro screen is added; every later screen replaces whatever the
                // container holds.
                PermissionIntroFragment firstFragment = new PermissionIntroFragment();
                getFragmentManager().beginTransaction().add(R.id.fragment_container, firstFragment).commit();
            }
        }

        btn_left = findViewById(R.id.tv_btn_left);
        btn_left.setOnClickListener(this);
        btn_right = findViewById(R.id.tv_btn_right);
        btn_right.setOnClickListener(this);

        clientId = getIntent().getStringExtra("clientId");
        // 0 doubles as the default for a missing extra, so an explicit colour of 0 also falls back
        // to the green below.
        int color = getIntent().getIntExtra("themeColor", 0x0);

        if (color == 0) {
            color = Color.parseColor("#20aa66");
        }

        RelativeLayout relativeLayout = findViewById(R.id.rl_permissionactivity);
        relativeLayout.setBackgroundColor(color);

        // Tracked once per flow, not again when re-created.
        if (savedInstanceState == null)
            AnalyticsTracker.trackEvent(this, "android_permissions_screen");
    }

    @Override
    public void onBackPressed() {
        //To disable back btn and prevent unintended exits
    }

    @Override
    public void onClick(View v) {

        // Depending on screen_state, the left button opens the complete rationale from the intro
        // screen and acts as Cancel after that; the right button requests permissions, submits
        // feedback or finishes.
        if (v.getId() == R.id.tv_btn_left) {

            if (screen_state == STATE_INTRO_SCREEN) {
                // showExplanationScreen(1) overwrites this with STATE_RATIONALE_SCREEN, so the
                // next click is handled by the rationale branches.
                screen_state = STATE_LEARNMORE_SCREEN;

                ((TextView) v).setText(R.string.cancel_allcaps);
                // Hidden on the complete rationale, which leaves only the right button to request
                // permissions; pressing that button shows it again.
                v.setVisibility(View.INVISIBLE);
                showExplanationScreen(1);

            } else if (screen_state == STATE_LEARNMORE_SCREEN) {
                screen_state = STATE_FEEDBACK_SCREEN;
                showFeedbackScreen();
                ((TextView) findViewById(R.id.tv_btn_right)).setText(R.string.submit_allcaps);
                ((TextView) v).setText(R.string.cancel_allcaps);
                v.setVisibility(View.VISIBLE);
            } else if (screen_state == STATE_RATIONALE_SCREEN) {
                // Declining on the rationale screen opens the feedback form, and the right button
                // becomes Submit.
                screen_state = STATE_FEEDBACK_SCREEN;
                showFeedbackScreen();
                ((TextView) findViewById(R.id.tv_btn_right)).setText(R.string.submit_allcaps);
                ((TextView) v).setText(R.string.cancel_allcaps);
                v.setVisibility(View.VISIBLE);
            } else if (screen_state == STATE_FEEDBACK_SCREEN) {
                //cancel btn on feedback screen
                screen_state = -1;

                // Cancelling feedback ends the flow the same way Done does on the thank-you
                // screen.
                DataManager.beginAndroidData(getApplicationContext(), clientId);
                this.finish();
            }

        } else if (v.getId() == R.id.tv_btn_right) {

            if (screen_state == STATE_INTRO_SCREEN) {
                // The left button, now labelled Cancel, will lead to the feedback form from this
                // state.
                screen_state = STATE_RATIONALE_SCREEN;

                ((TextView) findViewById(R.id.tv_btn_left)).setText(R.string.cancel_allcaps);
                findViewById(R.id.tv_btn_left).setVisibility(View.VISIBLE);

                handleRequests();
            } else if (screen_state == STATE_LEARNMORE_SCREEN) {
                screen_state = STATE_LEARNMORE_SCREEN;

                ((TextView) findViewById(R.id.tv_btn_left)).setText(R.string.cancel_allcaps);
                findViewById(R.id.tv_btn_left).setVisibility(View.VISIBLE);

                handleRequests();
            } else if (screen_state == STATE_RATIONALE_SCREEN) {
                screen_state = STATE_RATIONALE_SCREEN;

                ((TextView) findViewById(R.id.tv_btn_left)).setText(R.string.cancel_allcaps);
                findViewById(R.id.tv_btn_left).setVisibility(View.VISIBLE);

                // On the rationale screen the right button asks again, and
                // onRequestPermissionsResult again decides whether to stay or exit.
                handleRequests();
            } else if (screen_state == STATE_FEEDBACK_SCREEN) {
                screen_state = STATE_THANKYOU_SCREEN;
                ((TextView) findViewById(R.id.tv_btn_left)).setText(R.string.cancel_allcaps);
                findViewById(R.id.tv_btn_left).setVisibility(View.INVISIBLE);
                ((TextView) findViewById(R.id.tv_btn_right)).setText(R.string.done_allcaps);

                // In this state the container holds the feedback fragment placed by
                // showFeedbackScreen, so submitFeedback must run before showThankyouScreen
                // replaces it.
                PermissionFeedbackFragment permissionFeedbackFragment = (PermissionFeedbackFragment) getFragmentManager().findFragmentById(R.id.fragment_container);

                if (null != permissionFeedbackFragment)
                    permissionFeedbackFragment.submitFeedback();

                showThankyouScreen();
            } else if (screen_state == STATE_THANKYOU_SCREEN) {
                screen_state = -1;

                DataManager.beginAndroidData(getApplicationContext(), clientId);
                this.finish();
            }
        }
    }

    private void handleRequests () {
        // Example: with READ_SMS and READ_CALENDAR granted, the array holds the other three
        // permissions in permissionList order.
        ArrayList<String> requiredPermissions = determineRequiredPermissions(this);

        String[] permReqd = requiredPermissions.toArray(new String[requiredPermissions.size()]);
        // When nothing is missing and no rationale is due, no request is made and the current
        // screen stays as it is.
        if (isRationaleRequired(this) || permReqd.length > 0) {
            Log.e(TAG, "Needs " + permReqd.length + " permissions.");
            requestPermissions(permReqd, REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, final @NonNull String permissions[], @NonNull int[] grantResults) {

        if (requestCode == REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS) {

            // The rationale flag is true for a permission denied without "don't ask again", so a
            // plain denial brings back the partial rationale; the flow exits only when no
            // permission reports one.
            if (isRationaleRequired(this)) {
                showExplanationScreen(2);
            } else {
                DataManager.beginAndroidData(getApplicationContext(), clientId);
                this.finish();
            }

        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Check if any of the permissions in permissionList requires an explanation.
     * @return true if at least one permission should show a rationale
     */
    public static boolean isRationaleRequired(Activity host) {
        // Stops at the first permission that reports a rationale; it stays false when none does,
        // including when all are granted.
        boolean rationaleRequired = false;

        for (String item : permissionList) {
            if (host.shouldShowRequestPermissionRationale(item)) {
                rationaleRequired = true;
                break;
            }
        }

        return rationaleRequired;
    }

    /**
     * Shows the rationale screen.
     * @param type 1 for the complete rationale, 2 for the partial one
     */
    private void showExplanationScreen(int type){

        // Create fragment and give it an argument specifying the rationale type
        PermissionRationaleFragment newFragment = new PermissionRationaleFragment();
        // Read back under "TYPE" in PermissionRationaleFragment.onCreateView: 1 selects the
        // complete text, 2 the partial text with granted groups hidden.
        Bundle args = new Bundle();
        args.putInt("TYPE", type);
        newFragment.setArguments(args);
        FragmentTransaction transaction = getFragmentManager().beginTransaction();

        // replace removes the current fragment; commit only schedules the change, so the new
        // fragment's views exist after the transaction has run.
        transaction.replace(R.id.fragment_container, newFragment);
        transaction.commit();

        // Each show helper sets screen_state itself, so any value the caller assigned earlier is
        // replaced.
        screen_state = STATE_RATIONALE_SCREEN;
    }

    private void showFeedbackScreen() {

        PermissionFeedbackFragment newFragment = new PermissionFeedbackFragment();
        FragmentTransaction transaction = getFragmentManager().beginTransaction();

        transaction.replace(R.id.fragment_container, newFragment);
        transaction.commit();

        screen_state = STATE_FEEDBACK_SCREEN;
    }

    private void showThankyouScreen() {

        PermissionThankYouFragment newFragment = new PermissionThankYouFragment();
        FragmentTransaction transaction = getFragmentManager().beginTransaction();

        transaction.replace(R.id.fragment_container, newFragment);
        transaction.commit();

        screen_state = STATE_THANKYOU_SCREEN;
    }

    /**
     * Iterate through all permissionList and check if they are granted
     * @return the list of not granted
     */
    public static ArrayList<String> determineRequiredPermissions(Context context) {

        ArrayList<String> reqdPermissions = new ArrayList<>();

        for (String item : permissionList) {
            // permissionList order is kept; an empty result means every permission is granted.
            if (ContextCompat.checkSelfPermission(context, item) != PackageManager.PERMISSION_GRANTED) {
                reqdPermissions.add(item);
            }
        }

        return reqdPermissions;
    }

}

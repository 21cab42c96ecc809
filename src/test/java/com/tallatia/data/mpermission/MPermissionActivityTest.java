/*
 * Drives MPermissionActivity under Robolectric through its screens and checks what each step
 * shows, requests, logs and records. The shared helpers start the activity with the client id
 * "acme" and an optional theme colour, click buttons, feed permission results, and then idle the
 * main looper so posted fragment changes land before the asserts. Permission state is set on the
 * application and package-manager shadows before each launch, because the activity reads it there.
 * Outcomes are read from three places: the fragment in R.id.fragment_container, the last
 * AnalyticsTracker log line written by the stub tracker, and the "tallatia_data" preferences that
 * DataManager writes when the flow ends.
 */
package com.tallatia.data.mpermission;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.READ_CALENDAR;
import static android.Manifest.permission.READ_CONTACTS;
import static android.Manifest.permission.READ_PHONE_STATE;
import static android.Manifest.permission.READ_SMS;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Fragment;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.tallatia.data.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MPermissionActivityTest {

    /**
     * Rows in the same order as the expected visibility array used in the partial-rationale test,
     * so index i there refers to ROWS[i].
     */
    private static final int[] ROWS = {R.id.grp_permission_phone, R.id.grp_permission_sms,
            R.id.grp_permission_contacts, R.id.grp_permission_location, R.id.grp_permission_calendar};

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * A null themeColor leaves the extra out, which lets the tests check the default background.
     */
    private MPermissionActivity start(Integer themeColor) {
        Intent intent = new Intent(app, MPermissionActivity.class).putExtra("clientId", "acme");
        if (themeColor != null)
            intent.putExtra("themeColor", themeColor);
        return Robolectric.buildActivity(MPermissionActivity.class, intent).setup().get();
    }

    /** Learn more, then the left button on the rationale. */
    private MPermissionActivity startFeedback() {
        MPermissionActivity activity = start(null);
        tap(activity, R.id.tv_btn_left);
        // performClick runs the listener whatever the view's visibility, so this second tap
        // reaches the rationale's left button even though the complete rationale shows it
        // invisible.
        tap(activity, R.id.tv_btn_left);
        return activity;
    }

    private static void tap(MPermissionActivity activity, int id) {
        activity.findViewById(id).performClick();
        // Idling the main looper runs the fragment transactions and other work posted by the
        // click, so callers can assert on the new screen right away.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void answer(MPermissionActivity activity, int requestCode) {
        // The arrays are empty, so the outcomes the tests expect come from the grants and
        // rationale flags set on the shadows, not from these arrays.
        activity.onRequestPermissionsResult(requestCode, new String[0], new int[0]);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void rationaleDue(String permission) {
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(permission, true);
    }

    /**
     * Returns whichever fragment currently fills the container, which tells the tests which screen
     * is up.
     */
    private static Fragment shown(MPermissionActivity activity) {
        return activity.getFragmentManager().findFragmentById(R.id.fragment_container);
    }

    private static String text(MPermissionActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static int background(MPermissionActivity activity) {
        // This cast assumes the activity sets the root's background as a plain colour.
        return ((ColorDrawable) activity.findViewById(R.id.rl_permissionactivity).getBackground()).getColor();
    }

    private static String lastEvent() {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("AnalyticsTracker");
        // Throws if no event has been logged yet; a line reads as the event name, a space, then
        // the properties map, for example "android_permissions_screen {}".
        return logs.get(logs.size() - 1).msg;
    }

    private SharedPreferences record() {
        // Mode 0 is MODE_PRIVATE, the same file and mode DataManager writes to.
        return app.getSharedPreferences("tallatia_data", 0);
    }

    @Test
    public void launchShowsIntroInThemeColorAndTracksEvent() {
        MPermissionActivity activity = start(Color.BLUE);

        assertTrue(shown(activity) instanceof PermissionIntroFragment);
        assertEquals(Color.BLUE, background(activity));
        assertFalse(activity.getActionBar().isShowing());
        assertEquals("android_permissions_screen {}", lastEvent());

        // With no themeColor extra, the background falls back to #20aa66.
        assertEquals(Color.parseColor("#20aa66"), background(start(null)));

        // Re-created, as after a rotation: the restored intro keeps the colour, the buttons and the client id.
        MPermissionActivity rotated = Robolectric.buildActivity(MPermissionActivity.class, activity.getIntent()).setup().recreate().get();
        assertTrue(shown(rotated) instanceof PermissionIntroFragment);
        assertEquals(Color.BLUE, background(rotated));
        tap(rotated, R.id.tv_btn_left);
        tap(rotated, R.id.tv_btn_left);
        tap(rotated, R.id.tv_btn_left);
        assertTrue(rotated.isFinishing());
        assertEquals("acme", record().getString("clientId", null));
    }

    @Test
    public void learnMoreShowsCompleteRationaleWithAllRows() {
        MPermissionActivity activity = start(null);
        tap(activity, R.id.tv_btn_left);

        assertEquals(activity.getString(R.string.permission_rationale_complete), text(activity, R.id.tv_permission_rationale_maintext));
        for (int row : ROWS)
            assertEquals(View.VISIBLE, activity.findViewById(row).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.tv_btn_left).getVisibility());
    }

    @Test
    public void askRequestsOnlyMissingPermissionsInListOrder() {
        // READ_SMS and ACCESS_FINE_LOCATION are granted up front, so the request should hold only
        // the other three, in list order, with request code 124.
        shadowOf(app).grantPermissions(READ_SMS, ACCESS_FINE_LOCATION);
        MPermissionActivity activity = start(null);
        tap(activity, R.id.tv_btn_right);

        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{READ_PHONE_STATE, READ_CONTACTS, READ_CALENDAR}, request.requestedPermissions);
        assertEquals(124, request.requestCode);
    }

    @Test
    public void askWithAllGrantedAndNoRationaleDueRequestsNothing() {
        // When every listed permission is already granted and no rationale is due, the ask button
        // requests nothing and the intro stays on screen.
        shadowOf(app).grantPermissions(MPermissionActivity.permissionList);
        MPermissionActivity activity = start(null);
        tap(activity, R.id.tv_btn_right);

        assertNull(shadowOf(activity).getLastRequestedPermission());
        assertTrue(shown(activity) instanceof PermissionIntroFragment);
    }

    @Test
    public void resultWithRationaleDueShowsPartialRationaleWithoutGrantedRows() {
        // Phone and calendar are granted and SMS needs a rationale. After the answer, the
        // rationale shows the partial text and hides the two granted rows: GONE, VISIBLE, VISIBLE,
        // VISIBLE, GONE.
        shadowOf(app).grantPermissions(READ_PHONE_STATE, READ_CALENDAR);
        rationaleDue(READ_SMS);
        MPermissionActivity activity = start(null);
        tap(activity, R.id.tv_btn_right);
        answer(activity, 124);

        assertEquals(activity.getString(R.string.permission_rationale_partial), text(activity, R.id.tv_permission_rationale_maintext));
        int[] expected = {View.GONE, View.VISIBLE, View.VISIBLE, View.VISIBLE, View.GONE};
        for (int i = 0; i < ROWS.length; i++)
            assertEquals(expected[i], activity.findViewById(ROWS[i]).getVisibility());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void resultWithNoRationaleDueEndsFlowAndRecordsData() {
        // With no rationale due, the answer ends the flow, and DataManager stores only the one
        // permission granted at that point.
        shadowOf(app).grantPermissions(READ_CONTACTS);
        MPermissionActivity activity = start(null);
        tap(activity, R.id.tv_btn_right);
        answer(activity, 124);

        assertTrue(activity.isFinishing());
        assertEquals("acme", record().getString("clientId", null));
        assertEquals(Collections.singleton(READ_CONTACTS), record().getStringSet("grantedPermissions", null));
    }

    @Test
    public void resultWithAnotherRequestCodeLeavesScreen() {
        MPermissionActivity activity = start(null);
        tap(activity, R.id.tv_btn_right);
        // Any request code other than 124 is ignored, so the screen and the activity stay as they
        // were.
        answer(activity, 1);

        assertFalse(activity.isFinishing());
        assertTrue(shown(activity) instanceof PermissionIntroFragment);
    }

    @Test
    public void othersShowsFieldAnotherOptionKeepsTypedTextDisabledOrHidesEmptyField() {
        MPermissionActivity activity = startFeedback();
        EditText others = activity.findViewById(R.id.edt_otherfeedback);
        // Choosing the fourth option shows an enabled field. Switching to another option keeps the
        // field visible but disabled if it holds text, and turns it INVISIBLE if it is empty.
        tap(activity, R.id.rbtn_feedback4);
        assertEquals(View.VISIBLE, others.getVisibility());
        assertTrue(others.isEnabled());

        others.setText("too many");
        tap(activity, R.id.rbtn_feedback1);
        assertEquals(View.VISIBLE, others.getVisibility());
        assertFalse(others.isEnabled());
        tap(activity, R.id.rbtn_feedback4);
        assertTrue(others.isEnabled());

        others.setText("");
        tap(activity, R.id.rbtn_feedback2);
        assertEquals(View.INVISIBLE, others.getVisibility());
    }

    @Test
    public void submitSendsThePickedOptionsProperties() {
        int[] options = {R.id.rbtn_feedback1, R.id.rbtn_feedback2, R.id.rbtn_feedback3, R.id.rbtn_feedback4};
        // Options 1 to 3 report their own label string as "others" and ignore the typed text; only
        // option 4 sends option=Others with the text typed in the field.
        String[] expected = {
                "option=option_1, option_1=1, others=" + app.getString(R.string.feedback1),
                "option=option_2, option_2=1, others=" + app.getString(R.string.feedback2),
                "option=option_3, option_3=1, others=" + app.getString(R.string.feedback3),
                "option=Others, option_4=1, others=too many"};
        for (int i = 0; i < options.length; i++) {
            MPermissionActivity activity = startFeedback();
            tap(activity, options[i]);
            ((EditText) activity.findViewById(R.id.edt_otherfeedback)).setText("too many");
            tap(activity, R.id.tv_btn_right);
            assertEquals("android_permission_feedback {" + expected[i] + "}", lastEvent());
        }
    }

    @Test
    public void submitWithoutOptionSendsBareEventThenDoneEndsFlow() {
        // Submitting with no option picked sends the event with no properties and moves on to the
        // thank-you screen. There the right button reads done, and a second tap finishes the
        // activity.
        MPermissionActivity activity = startFeedback();
        tap(activity, R.id.tv_btn_right);

        assertEquals("android_permission_feedback {}", lastEvent());
        assertTrue(shown(activity) instanceof PermissionThankYouFragment);
        assertEquals(activity.getString(R.string.done_allcaps), text(activity, R.id.tv_btn_right));
        assertFalse(activity.isFinishing());

        tap(activity, R.id.tv_btn_right);
        assertTrue(activity.isFinishing());
        assertEquals("acme", record().getString("clientId", null));
    }

    @Test
    public void cancelOnFeedbackEndsFlow() {
        MPermissionActivity activity = startFeedback();
        tap(activity, R.id.tv_btn_left);

        assertTrue(activity.isFinishing());
        assertEquals("acme", record().getString("clientId", null));
    }

    @Test
    public void backIsIgnoredOnEveryScreen() {
        MPermissionActivity activity = start(null);
        // intro, rationale, feedback, thank you
        for (int next : new int[]{R.id.tv_btn_left, R.id.tv_btn_left, R.id.tv_btn_right, 0}) {
            Fragment before = shown(activity);
            activity.onBackPressed();
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse(activity.isFinishing());
            // Back must neither finish the activity nor replace the fragment on any of the four
            // screens.
            assertEquals(before, shown(activity));
            if (next != 0)
                tap(activity, next);
        }
    }

    @Test
    public void publicChecksFollowGrantsAndRationales() {
        shadowOf(app).grantPermissions(READ_PHONE_STATE, READ_CONTACTS);
        // Only the ungranted permissions come back, in list order.
        assertEquals(Arrays.asList(READ_SMS, ACCESS_FINE_LOCATION, READ_CALENDAR), MPermissionActivity.determineRequiredPermissions(app));

        MPermissionActivity activity = start(null);
        assertFalse(MPermissionActivity.isRationaleRequired(activity));
        // A rationale flag on a single permission is enough to make isRationaleRequired true.
        rationaleDue(READ_CALENDAR);
        assertTrue(MPermissionActivity.isRationaleRequired(activity));
    }
}

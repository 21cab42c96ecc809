/*
 * Runs MPermissionActivity by hand rather than as a check, taking the client id, a theme colour
 * string, a comma-separated step list and the permissions to grant from system properties. Each
 * step clicks a button, presses back, picks a feedback option or types text, and then idles the
 * main looper. If the step caused a new permission request, the launcher answers it the way a user
 * would in the system dialog. After every step it prints the screen state, and at the end it
 * prints what DataManager stored in "tallatia_data".
 */
package com.tallatia.data.mpermission;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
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
import java.util.List;

/**
 * Starts MPermissionActivity in its host, Robolectric, and goes through the flow as a user does.
 * Not a test: run it as the README says, with the properties clientId, themeColor, steps and grant.
 */
@RunWith(RobolectricTestRunner.class)
public class PermissionFlowLauncher {

    /**
     * Indexed by the number after "option" minus one, so the step "option3" clicks rbtn_feedback3.
     */
    private static final int[] OPTIONS = {R.id.rbtn_feedback1, R.id.rbtn_feedback2, R.id.rbtn_feedback3, R.id.rbtn_feedback4};

    @Test
    public void run() {
        // Sends Robolectric's log output to stdout, so the AnalyticsTracker events appear along
        // with the printed screens.
        ShadowLog.stream = System.out;
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, MPermissionActivity.class);
        if (System.getProperty("clientId") != null)
            intent.putExtra("clientId", System.getProperty("clientId"));
        if (System.getProperty("themeColor") != null)
            intent.putExtra("themeColor", Color.parseColor(System.getProperty("themeColor")));
        // grant holds short names such as READ_SMS. If the property is missing, none of them
        // match, so every requested permission is denied.
        List<String> grant = Arrays.asList(System.getProperty("grant", "").split(","));

        MPermissionActivity activity = Robolectric.buildActivity(MPermissionActivity.class, intent).setup().get();
        ShadowActivity shadow = shadowOf(activity);
        print("launch", activity);

        for (String step : System.getProperty("steps", "").split(",")) {
            // Steps that come after the activity has finished are skipped rather than run against
            // a closed screen.
            if (step.isEmpty() || activity.isFinishing())
                continue;
            ShadowActivity.PermissionsRequest before = shadow.getLastRequestedPermission();
            if (step.equals("left") || step.equals("right"))
                activity.findViewById(step.equals("left") ? R.id.tv_btn_left : R.id.tv_btn_right).performClick();
            else if (step.equals("back"))
                activity.onBackPressed();
            else if (step.startsWith("option"))
                activity.findViewById(OPTIONS[Integer.parseInt(step.substring(6)) - 1]).performClick();
            else if (step.startsWith("type:"))
                ((EditText) activity.findViewById(R.id.edt_otherfeedback)).setText(step.substring(5));
            else
                throw new IllegalArgumentException("Unknown step: " + step);
            shadowOf(Looper.getMainLooper()).idle();

            // The system shows its dialog for a new request; the user allows the permissions in grant.
            ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
            // Comparing by reference spots a request made by this step, so a request that was
            // already answered is not answered again.
            if (request != null && request != before) {
                String[] permissions = request.requestedPermissions;
                int[] results = new int[permissions.length];
                for (int i = 0; i < permissions.length; i++) {
                    // Matches on the part after the last dot, for example
                    // "android.permission.READ_SMS" becomes "READ_SMS". A granted entry keeps the
                    // default 0, which equals PERMISSION_GRANTED.
                    if (grant.contains(permissions[i].substring(permissions[i].lastIndexOf('.') + 1))) {
                        shadowOf(app).grantPermissions(permissions[i]);
                    } else {
                        results[i] = PackageManager.PERMISSION_DENIED;
                        // A denied permission also gets its rationale flag set, so the activity
                        // treats it as needing a rationale and shows the partial rationale next.
                        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(permissions[i], true);
                    }
                }
                System.out.println("permission request " + request.requestCode + ": " + Arrays.toString(permissions)
                        + " -> " + Arrays.toString(results));
                activity.onRequestPermissionsResult(request.requestCode, permissions, results);
                shadowOf(Looper.getMainLooper()).idle();
            }
            print(step, activity);
        }
        System.out.println("DataManager recorded: " + app.getSharedPreferences("tallatia_data", 0).getAll());
    }

    private static void print(String step, MPermissionActivity activity) {
        System.out.println("== " + step);
        // A finishing activity is reported on its own line, and the fragment lookup is skipped.
        if (activity.isFinishing()) {
            System.out.println("finished");
            return;
        }
        System.out.println("fragment: " + activity.getFragmentManager().findFragmentById(R.id.fragment_container).getClass().getSimpleName());
        int color = ((ColorDrawable) activity.findViewById(R.id.rl_permissionactivity).getBackground()).getColor();
        // Masking drops the alpha byte, so 0xff20aa66 prints as #20aa66.
        System.out.println(String.format("background: #%06x", color & 0xffffff));
        for (int id : new int[]{R.id.tv_btn_left, R.id.tv_btn_right}) {
            TextView button = activity.findViewById(id);
            System.out.println((id == R.id.tv_btn_left ? "left: " : "right: ") + button.getText()
                    + (button.getVisibility() == View.VISIBLE ? " (shown)" : " (hidden)"));
        }
        printTexts(activity.findViewById(R.id.fragment_container));
    }

    /**
     * Walks the view tree depth first and prints only text views that are shown. Edit fields
     * appear in brackets, marked disabled where they are, and radio or check buttons get (x) or (
     * ) by checked state.
     */
    private static void printTexts(View view) {
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                printTexts(((ViewGroup) view).getChildAt(i));
        } else if (view instanceof TextView && view.isShown()) {
            TextView text = (TextView) view;
            if (view instanceof EditText)
                System.out.println("  [" + text.getText() + "]" + (view.isEnabled() ? "" : " (disabled)"));
            else if (view instanceof CompoundButton)
                System.out.println((((CompoundButton) view).isChecked() ? "  (x) " : "  ( ) ") + text.getText());
            else
                System.out.println("  " + text.getText());
        }
    }
}

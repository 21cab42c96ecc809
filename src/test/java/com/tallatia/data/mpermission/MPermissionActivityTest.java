package com.tallatia.data.mpermission;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;

import com.tallatia.data.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MPermissionActivityTest {

    private MPermissionActivity start(Integer themeColor) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MPermissionActivity.class)
                .putExtra("clientId", "acme");
        if (themeColor != null)
            intent.putExtra("themeColor", themeColor);
        return Robolectric.buildActivity(MPermissionActivity.class, intent).setup().get();
    }

    private static int background(MPermissionActivity activity) {
        return ((ColorDrawable) activity.findViewById(R.id.rl_permissionactivity).getBackground()).getColor();
    }

    @Test
    public void launchShowsIntroInThemeColorAndTracksEvent() {
        MPermissionActivity activity = start(Color.BLUE);

        assertTrue(activity.getFragmentManager().findFragmentById(R.id.fragment_container) instanceof PermissionIntroFragment);
        assertEquals(Color.BLUE, background(activity));
        assertFalse(activity.getActionBar().isShowing());
        assertTrue(ShadowLog.getLogsForTag("AnalyticsTracker").stream()
                .anyMatch(log -> log.msg.startsWith("android_permissions_screen")));

        assertEquals(Color.parseColor("#20aa66"), background(start(null)));
    }
}

/*
 * Sends the PC's requests to CmdReceiver as explicit broadcasts and checks which screens follow,
 * using ScreenTestBase's helpers to record started activities and open them. A subscribe request
 * with no activity visible goes through the main activity, flagged with EXTRA_LAUNCH_ACTION, which
 * then opens the plan page. With the billing library offering nothing, that page shows the
 * unavailable text and no buttons. A write-settings request while the main screen is up and the
 * permission is missing opens the system page for this package.
 */
package com.telsara.blackey.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.HandlerThread;
import android.provider.Settings;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.telsara.blackey.R;
import com.telsara.blackey.activity.BlackeyApplication;
import com.telsara.blackey.activity.BlackeyMainActivity;
import com.telsara.blackey.activity.PlanActivity;
import com.telsara.blackey.activity.ScreenTestBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The PC's requests that CmdReceiver turns into screens. */
@RunWith(RobolectricTestRunner.class)
public class CmdReceiverTest extends ScreenTestBase {
    /** What CmdService and NotificationService send: an explicit broadcast to CmdReceiver. */
    private void sendToCmdReceiver(String action) {
        // Setting the class name makes the broadcast go to CmdReceiver alone; idle lets the
        // receiver run before the caller checks what was started.
        app.sendBroadcast(new Intent(action).setClassName(app, CmdReceiver.class.getName()));
        idle();
    }

    @Test
    public void subscribeRequestOpensThePlanPageWithoutPlans() throws Exception {
        assertFalse(BlackeyApplication.isActivityVisible());
        sendToCmdReceiver(CmdReceiver.INTENT_LAUNCH_SUBSCRIBE);
        Intent main = started(BlackeyMainActivity.class.getName());
        assertTrue(main.getBooleanExtra(CmdReceiver.EXTRA_LAUNCH_ACTION, false));

        open(BlackeyMainActivity.class, main);
        Intent subscribe = started(PlanActivity.class.getName());
        assertNotNull(subscribe);
        PlanActivity plans = open(PlanActivity.class, subscribe);
        // Let the billing thread hear the library's answer, then the page show it.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("BillThd")) {
                shadowOf(((HandlerThread) thread).getLooper()).idle();
            }
        }
        idle();

        // The page's root is the first child of the content frame; its second child holds the
        // status text, and no child may be a Button, so no plan is offered.
        ViewGroup page = (ViewGroup) ((ViewGroup) plans.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(app.getString(R.string.plan_unavailable), ((TextView) page.getChildAt(1)).getText().toString());
        for (int i = 0; i < page.getChildCount(); i++) {
            assertFalse(page.getChildAt(i) instanceof Button);
        }
    }

    @Test
    public void rotateWithoutWriteSettingsAsksThroughTheVisibleMainScreen() {
        canWrite(false);
        launch();
        started("none"); // forget what the launch itself opened
        sendToCmdReceiver(CmdReceiver.INTENT_WRITE_SETTINGS);
        Intent page = started(Settings.ACTION_MANAGE_WRITE_SETTINGS);
        // The page is opened with a "package:" URI that names this app.
        assertEquals("package:" + app.getPackageName(), page.getDataString());
    }
}

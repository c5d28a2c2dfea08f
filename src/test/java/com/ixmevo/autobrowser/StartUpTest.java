/*
 * Covers the first startup step and the buttons. The first test checks the green SN line and the 5
 * second notice. It then checks that the test button broadcasts rotation actions in turn and
 * counts them in its label, that tapping the log panel hides it, and that the update button kills
 * the process after scheduling a relaunch. The second test checks that a missing MAC or disabled
 * accessibility stops with a red line, hides the progress bar and sends no server request.
 */
package com.ixmevo.autobrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.Button;

import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowProcess;

public class StartUpTest extends AppTestBase {

    @Test
    public void startShowsSnAndButtonsWork() {
        MainActivity activity = start();
        idle(0);
        assertEquals(Color.GREEN, colorOf(activity, "① 获取设备SN码：" + SN));
        assertTrue(logs(activity, "5秒钟后开始下一步检测"));

        Button testBtn = activity.findViewById(R.id.test_btn);
        testBtn.performClick();
        testBtn.performClick();
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Two clicks send rotation_0 and then rotation_90, the last two broadcasts, and the label
        // then shows index 1.
        assertEquals("android.intent.action.rotation_0", sent.get(sent.size() - 2).getAction());
        assertEquals("android.intent.action.rotation_90", sent.get(sent.size() - 1).getAction());
        assertEquals("当前Action【1】", testBtn.getText().toString());

        logPanel(activity).performClick();
        assertEquals(View.GONE, logPanel(activity).getVisibility());

        Button updateBtn = activity.findViewById(R.id.update_btn);
        assertTrue(updateBtn.getText().toString().startsWith("当前版本：1是否root："));
        updateBtn.performClick();
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
        // The relaunch intent is read from the PendingIntent of the alarm that Util.reStartApp
        // scheduled, and it resolves to MainActivity as the launcher.
        Intent relaunch = shadowOf(shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm().operation).getSavedIntent();
        assertEquals(MainActivity.class.getName(), relaunch.getComponent().getClassName());
    }

    @Test
    public void noSnOrNoAccessibilityStopsInRed() {
        // A null MAC gives an empty SN, so the first step fails at once, without any fake time
        // passing.
        MainActivity noSn = start(null, true);
        idle(0);
        assertEquals(Color.RED, colorOf(noSn, "① 获取设备SN码失败"));
        assertEquals(View.GONE, noSn.findViewById(R.id.progressBar).getVisibility());

        MainActivity noAccessibility = start("a4:50:46:12:34:56", false);
        // Six seconds pass the 5 second delay before the accessibility check.
        idle(6);
        assertEquals(Color.RED, colorOf(noAccessibility, "② 无障碍服务未打开"));
        assertEquals(View.GONE, noAccessibility.findViewById(R.id.progressBar).getVisibility());
        assertFalse(logs(noAccessibility, "设备网络连接"));
        // No request reached the mock server, not even the login.
        assertEquals(0, server.getRequestCount());
    }
}

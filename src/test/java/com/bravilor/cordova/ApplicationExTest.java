/*
 * Robolectric tests of ApplicationEx's static activity register, its network broadcast monitor,
 * and its exit and restart calls. Exit and restart end the JVM, so they run in a child process
 * through ChildApp, and the tests check its exit status and printed lines.
 */
package com.bravilor.cordova;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.bravilor.cordova.cywbb.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ApplicationExTest {

    @Before
    public void setUp() {
        // The activity list is static and outlives each test, so entries left by earlier tests
        // would otherwise be finished or compared here.
        ApplicationEx.getActivityList().clear();
    }

    @Test
    public void finishActivityAllFinishesTheRegisteredActivitiesOnly() {
        Activity first = Robolectric.buildActivity(Activity.class).setup().get();
        Activity second = Robolectric.buildActivity(Activity.class).setup().get();
        Activity unregistered = Robolectric.buildActivity(Activity.class).setup().get();
        ApplicationEx.registerActivity(first);
        // Registering the same activity twice must keep a single entry, as the list assertion
        // below requires.
        ApplicationEx.registerActivity(first);
        ApplicationEx.registerActivity(second);
        ApplicationEx.registerActivity(unregistered);
        // Unregistering removes the entry, so finishActivityAll must leave this activity running.
        ApplicationEx.unregisterActivity(unregistered);
        assertEquals(Arrays.asList(first, second), ApplicationEx.getActivityList());

        ApplicationEx.finishActivityAll();
        assertTrue(first.isFinishing());
        assertTrue(second.isFinishing());
        assertFalse(unregistered.isFinishing());
    }

    @Test
    public void networkMonitorDeliversRegisteredActionsToEveryListener() {
        ApplicationEx app = ApplicationEx.getInstance();
        final List<String> heard = new ArrayList<>();
        app.registerNetworkMonitorListener((action, intent) -> heard.add("one " + action));
        app.registerNetworkMonitorListener((action, intent) -> heard.add("two " + action));
        app.registerNetworkMonitor(Collections.singletonList("test.NET_UP"));
        // The same action registered a second time must not double the deliveries: each listener
        // still hears NET_UP once.
        app.registerNetworkMonitor(Collections.singletonList("test.NET_UP"));

        app.sendBroadcast(new Intent("test.NET_UP"));
        // NET_DOWN was never registered, so no listener may receive it.
        app.sendBroadcast(new Intent("test.NET_DOWN"));
        // Broadcasts are queued on the main looper, and idling it delivers them before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("one test.NET_UP", "two test.NET_UP"), heard);

        // After unregistering, NET_UP reaches nobody and the list keeps only its two earlier
        // entries.
        app.unregisterNetworkMonitor();
        app.sendBroadcast(new Intent("test.NET_UP"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, heard.size());
    }

    @Test
    public void exitAppFinishesTheActivitiesAndEndsWithStatusZero() throws Exception {
        // The child exits with status 0, and both registered activities are finishing when its
        // shutdown hook runs.
        assertEquals(Arrays.asList("0", "finishing true true"), ChildApp.run("appExit"));
    }

    @Test
    public void restartAppSetsTheAlarmAndEndsWithStatusOne() throws Exception {
        List<String> child = ChildApp.run("restart");
        assertEquals(Arrays.asList("1", "finishing true true"), child.subList(0, 2));
        String[] alarm = child.get(2).split(" "); // alarm <type> <ms ahead of the call> <isActivity> <activity>
        assertEquals("1", alarm[1]); // AlarmManager.RTC
        long ahead = Long.parseLong(alarm[2]);
        // The trigger time lies between 50 ms and 1 s after the job's start time, so the restart
        // is scheduled shortly after the call.
        assertTrue(ahead >= 50 && ahead < 1000);
        assertEquals("true", alarm[3]);
        assertEquals(MainActivity.class.getName(), alarm[4]);
    }
}

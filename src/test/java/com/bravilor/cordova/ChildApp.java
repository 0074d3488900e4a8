/*
 * Runs one process-ending job in a separate JVM so the test JVM survives. run() starts java with
 * the same class path and passes the job name as a system property. main() then runs the job test
 * under JUnit, and the job registers a shutdown hook that prints what the parent checks. The
 * parent keeps only the lines that start with "CHILD ", strips that prefix and puts the exit
 * status first.
 */
package com.bravilor.cordova;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;

import com.bravilor.cordova.cywbb.MainActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * Child JVM entry point for the jobs that end the process: the app runs under Robolectric, the job is
 * named by -Dchild.job, and a shutdown hook prints "CHILD " lines with what the parent test checks.
 */
@RunWith(RobolectricTestRunner.class)
public class ChildApp {

    public static void main(String[] args) {
        // This line also starts with "CHILD ", so a job that fails shows its failures in the
        // parent's assertion message.
        System.out.println("CHILD failures " + JUnitCore.runClasses(ChildApp.class).getFailures());
        System.exit(3); // the job did not end the process
    }

    /** Runs the job in a child JVM and answers its exit status followed by its CHILD lines. */
    public static List<String> run(String job) throws Exception {
        // Standard error is merged into standard output, so one reader drains both and the child
        // cannot block on a full error pipe.
        Process process = new ProcessBuilder(
                System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
                "-cp", System.getProperty("java.class.path"),
                "-Drobolectric.usePreinstrumentedJars=false",
                "-Dchild.job=" + job,
                ChildApp.class.getName())
                .redirectErrorStream(true).start();
        List<String> lines = new ArrayList<>();
        BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), "UTF-8"));
        // Output is read to its end before waitFor, so the child never stalls on a full pipe;
        // substring(6) drops the "CHILD " prefix.
        for (String line; (line = reader.readLine()) != null; ) {
            if (line.startsWith("CHILD ")) lines.add(line.substring(6));
        }
        // The exit status goes first, giving for example ["0", "finishing true true"].
        lines.add(0, String.valueOf(process.waitFor()));
        return lines;
    }

    @Test
    public void job() throws Exception {
        final MainActivity activity = AppRun.start();
        final Activity other = Robolectric.buildActivity(Activity.class).setup().get();
        // A one-element array lets the hook read the start time that is set later, because the
        // anonymous class can only capture effectively final variables.
        final long[] start = new long[1];
        final ShadowAlarmManager alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
        // The hook runs while the JVM shuts down, after the exit or restart call has ended the
        // process, so it is where the outcome can still be printed.
        Runtime.getRuntime().addShutdownHook(new Thread() {
            @Override
            public void run() {
                System.out.println("CHILD finishing " + activity.isFinishing() + " " + other.isFinishing());
                ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
                if (alarm != null) {
                    // The printed delay is the alarm's trigger time minus the time taken just
                    // before the job started.
                    System.out.println("CHILD alarm " + alarm.type + " " + (alarm.triggerAtTime - start[0]) + " "
                            + shadowOf(alarm.operation).isActivity() + " "
                            + shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
                }
            }
        });
        String job = System.getProperty("child.job");
        start[0] = System.currentTimeMillis();
        // pluginExit goes through the cywbbex plugin and never registers other, so only activity
        // should be finishing; the other jobs register both activities first.
        if (job.equals("pluginExit")) {
            AppRun.exec(activity, "exitApp", "[]");
        } else {
            ApplicationEx.registerActivity(activity);
            ApplicationEx.registerActivity(other);
            if (job.equals("appExit")) ApplicationEx.exitApp();
            else ApplicationEx.restartApp(MainActivity.class);
        }
    }
}

/*
 * Interactive harness: main starts the local backend, then runs Host through JUnitCore so that
 * ExampleActivity lives inside a Robolectric environment, printing any failure traces and exiting
 * with 0 only when that run succeeded. Host builds and sets up the activity, then reads standard
 * input line by line until it ends, sending each line to Google Play pay, a Datafun event or a
 * plug-in function, and runs the main looper after every line so background replies are handled
 * before the next one.
 */
package com.renvanex.example;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.renvanex.datafun.Datafun;
import com.renvanex.ymnsdk.feature.YmnPluginWrapper;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

import backend.BackendServer;

/**
 * Starts the replacement backend and ExampleActivity under Robolectric, then runs typed lines:
 *   FUNCTION [ARG]            a plug-in function by its @YFunction name
 *   pay CLIENT_CALLBACK CODE  Google Play payment, e.g. pay {"sku":"gem_100"} T1001
 *   event EID                 a Datafun event
 */
public class ExampleMain {
    public static void main(String[] args) throws Exception {
        BackendServer.start(BackendServer.defaultPort());
        // Host runs as a JUnit test because Robolectric's Android environment exists only inside
        // its test runner.
        Result result = JUnitCore.runClasses(Host.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Host {
        @Test
        public void run() throws Exception {
            ActivityController<ExampleActivity> controller = Robolectric.buildActivity(ExampleActivity.class).setup();
            ExampleActivity activity = controller.get();
            settle();
            System.out.println("ready: type FUNCTION [ARG], pay CLIENT_CALLBACK TRADE_CODE or event EID");
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
            String line;
            while ((line = in.readLine()) != null) {
                String[] words = line.trim().split("\\s+");
                // A blank line splits into a single empty word and is skipped.
                if (words[0].isEmpty()) {
                    continue;
                }
                // pay and event need exactly their word count; any other count falls through to a
                // plug-in lookup, e.g. "pay x" looks for a function named pay with one argument.
                if (words[0].equals("pay") && words.length == 3) {
                    Map<String, String> order = new HashMap<>();
                    order.put("client_callback", words[1]);
                    order.put("trade_code", words[2]);
                    activity.googlePlay.pay(order);
                } else if (words[0].equals("event") && words.length == 2) {
                    Datafun.onEvent(words[1], null, new HashMap<String, Object>());
                } else {
                    // Every word after the first becomes a String argument.
                    Object[] arguments = new Object[words.length - 1];
                    System.arraycopy(words, 1, arguments, 0, arguments.length);
                    call(words[0], arguments, activity.adMob, activity.googlePlay);
                }
                settle();
            }
            // Pausing, stopping and destroying the activity runs its teardown once input ends.
            controller.pause().stop().destroy();
        }

        /**
         * Tries each plug-in in the order given; the first whose callFunction does not throw
         * NoSuchMethodException handles the call, so adMob wins when both define a name, and any
         * other exception ends the run.
         */
        private static void call(String name, Object[] arguments, YmnPluginWrapper... plugins) throws Exception {
            for (YmnPluginWrapper plugin : plugins) {
                try {
                    plugin.callFunction(name, arguments);
                    return;
                } catch (NoSuchMethodException e) {
                    // try the next plug-in
                }
            }
            System.out.println("no plug-in function " + name + " with " + arguments.length + " argument(s)");
        }

        /**
         * Runs the main looper while background replies arrive.
         */
        private static void settle() throws InterruptedException {
            // Ten rounds of idling plus 100 ms give about a second for replies from other threads
            // to be posted and run on the main looper.
            for (int i = 0; i < 10; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(100);
            }
        }
    }
}

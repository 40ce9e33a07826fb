package com.app.rtt.viewer;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/**
 * Entry point of run-app.sh: runs {@link StartApp} under Robolectric outside a Maven test run.
 * Arguments: [screenshot dir] [login password].
 */
public final class StartAppMain {
    public static void main(String[] args) {
        if (args.length > 0) System.setProperty("screenshot.dir", args[0]);
        if (args.length > 2) {
            System.setProperty("app.login", args[1]);
            System.setProperty("app.password", args[2]);
        }
        if (System.getProperty("robolectric.usePreinstrumentedJars") == null)
            System.setProperty("robolectric.usePreinstrumentedJars", "false");
        Result result = JUnitCore.runClasses(StartApp.class);
        for (Failure failure : result.getFailures()) System.err.println(failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}

package com.melvetor.bg.launcher;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/**
 * Starts the app here, under Robolectric (its host on this machine), and lets a person drive it. Kept with the tests
 * but not one of them: README's start command runs it (`mvn -q test-compile exec:exec@start`, options after
 * -Dstart.args=...). Options: {@code --process titan|patch} starts the app as that process instead of the main one;
 * {@code --script <file>} reads the actions from a file instead of standard input. The actions are listed in
 * {@link LauncherSession}.
 */
public final class AppLauncher {

    private AppLauncher() {
    }

    public static void main(String[] args) {
        for (int i = 0; i < args.length; i++) {
            if ("--process".equals(args[i]) && i + 1 < args.length) {
                System.setProperty("launcher.process", args[++i]);
            } else if ("--script".equals(args[i]) && i + 1 < args.length) {
                System.setProperty("launcher.script", args[++i]);
            } else {
                System.out.println("unknown option: " + args[i]);
            }
        }
        // Robolectric loads the session in its own class loader: the options travel as system properties.
        Result result = new JUnitCore().run(System.getProperty("launcher.process") == null
                ? LauncherSession.class : OtherProcessSession.class);
        for (Failure failure : result.getFailures()) {
            System.out.println("launcher failed: " + failure.getMessage());
            failure.getException().printStackTrace(System.out);
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}

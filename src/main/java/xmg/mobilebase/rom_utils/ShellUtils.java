/*
 * Runs shell commands by writing them into one /system/bin/sh process and returns the exit code
 * with stdout and stderr lines as a CommandResult. Each command goes in as its own line, followed
 * by "exit" so the shell ends after the last one. Stdout is read on the calling thread while a
 * helper thread reads stderr; both finish before the exit code is taken.
 */
package xmg.mobilebase.rom_utils;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import proc.ProcessRunner;
import app.io2.IoUtils;

public class ShellUtils {
    public static class CommandResult {
        /**
         * This initial list is replaced by the constructor argument.
         */
        public List<String> successMsg = new ArrayList<>(0);
        /**
         * The shell's exit code, or -1 when no command was given or the run failed.
         */
        public int result;
        public List<String> errorMsg;

        public CommandResult(int result, List<String> successMsg, List<String> errorMsg) {
            this.result = result;
            this.successMsg = successMsg;
            this.errorMsg = errorMsg;
        }
    }

    // Runs the commands in one shell and collects its exit code, stdout and stderr lines
    public static CommandResult execCommand(String... commands) {
        if (commands == null || commands.length == 0) {
            // Empty input gives -1 with null lists, while every other path returns non-null,
            // possibly empty, lists.
            return new CommandResult(-1, null, null);
        }
        List<String> successMsg = new ArrayList<>(0);
        List<String> errorMsg = new ArrayList<>(0);
        Process process = null;
        DataOutputStream outputStream = null;
        BufferedReader successReader = null;
        BufferedReader errorReader = null;
        // Stays -1 if the shell cannot start, its output cannot be read or waitFor throws.
        int result = -1;
        try {
            process = ProcessRunner.exec("/system/bin/sh", "xmg.mobilebase.basekit.util.ShellUtils");
            outputStream = new DataOutputStream(process.getOutputStream());
            for (String command : commands) {
                // Null entries are skipped; a command containing newlines becomes several shell
                // lines.
                if (command != null) {
                    // getBytes uses the platform default charset.
                    outputStream.write(command.getBytes());
                    outputStream.writeBytes("\n");
                    outputStream.flush();
                }
            }
            // Without exit the shell would keep waiting on stdin, so stdout would never reach end
            // of stream and waitFor would block.
            outputStream.writeBytes("exit\n");
            outputStream.flush();
            // Output is read while the shell runs, stderr on its own thread, so a full pipe cannot
            // keep the shell from exiting.
            successReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            errorReader = new BufferedReader(new InputStreamReader(process.getErrorStream()));
            final BufferedReader stderr = errorReader;
            Thread errorThread = new Thread(() -> {
                try {
                    String errorLine;
                    while ((errorLine = stderr.readLine()) != null) {
                        // The helper thread writes errorMsg; the join below happens before the
                        // list is returned, so the caller sees it complete.
                        errorMsg.add(errorLine);
                    }
                } catch (IOException ignored) {
                }
            });
            errorThread.start();
            String line;
            while ((line = successReader.readLine()) != null) {
                successMsg.add(line);
            }
            errorThread.join();
            // A plain exit makes the shell's status that of the last command it ran.
            result = process.waitFor();
        } catch (Exception e) {
            // Lines collected before the failure are still returned, with result left at -1.
            e.printStackTrace();
        } finally {
            IoUtils.closeQuietly(outputStream);
            IoUtils.closeQuietly(successReader);
            IoUtils.closeQuietly(errorReader);
            if (process != null) {
                process.destroy();
            }
        }
        return new CommandResult(result, successMsg, errorMsg);
    }
}

/*
 * Runs one command line through /bin/sh and collects its exit status, standard output and standard
 * error as text.
 */
package com.base.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

public class ShellUtils {

    public static class CommandResult {
        public int result;
        public String successMsg;
        public String errorMsg;
        /**
         * Neither constructor sets message.
         */
        public String message;

        public CommandResult(int result) {
            this.result = result;
        }

        public CommandResult(int result, String successMsg, String errorMsg) {
            this.result = result;
            this.successMsg = successMsg;
            this.errorMsg = errorMsg;
        }
    }

    /**
     * 用 /bin/sh -c 执行一行命令
     */
    public static CommandResult execCommand(String command) {
        try {
            Process process = new ProcessBuilder("/bin/sh", "-c", command).start();
            // Closing stdin gives the command end of input at once, so it does not wait for input.
            process.getOutputStream().close();
            ByteArrayOutputStream error = new ByteArrayOutputStream();
            // stderr is drained on its own thread while stdout is read on this one, so neither
            // pipe can fill up and stall the child.
            Thread errorReader = new Thread(() -> {
                try {
                    FileUtils.copy(process.getErrorStream(), error);
                } catch (IOException ignored) {
                }
            });
            errorReader.start();
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            FileUtils.copy(process.getInputStream(), output);
            int result = process.waitFor();
            // Joining after waitFor ensures the error buffer holds all of stderr before it is
            // read.
            errorReader.join();
            return new CommandResult(result, new String(output.toByteArray(), StandardCharsets.UTF_8),
                    new String(error.toByteArray(), StandardCharsets.UTF_8));
        } catch (IOException | InterruptedException e) {
            // A failure to start or to wait reports -1 with empty output and the exception
            // message.
            return new CommandResult(-1, "", e.getMessage());
        }
    }
}

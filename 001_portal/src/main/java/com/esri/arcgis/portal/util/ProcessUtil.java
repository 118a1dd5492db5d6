package com.esri.arcgis.portal.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class ProcessUtil
{
    private static final String PID_FILE_SUFFIX = ".pid";

    /** Kills the processes named by the pid files anywhere under the runtime folder. */
    public static void killProcessesFromPidFiles() throws IOException
    {
        // An empty subfolder name resolves to the runtime folder itself.
        killProcessesFromPidFiles("");
    }

    /** Kills the processes named by the pid files under the given folder of the runtime folder, and deletes those files. */
    public static void killProcessesFromPidFiles(String runtimeSubDir) throws IOException
    {
        File dir = new File(PathFinder.getRuntimeDir(), runtimeSubDir);
        for (File pidFile : FileUtil.findFiles(dir, "*" + PID_FILE_SUFFIX)) {
            // Only the first line is read. An empty file gives "", which fails to parse, so only
            // the file is removed.
            String pid = Files.readAllLines(pidFile.toPath(), StandardCharsets.UTF_8).stream().findFirst().orElse("").trim();
            try {
                ProcessHandle.of(Long.parseLong(pid)).ifPresent(ProcessHandle::destroyForcibly);
            } catch (NumberFormatException e) {
                // not a process id: only the file is removed
            }
            // The file is deleted whether or not a process was found, and the result of delete is
            // ignored.
            pidFile.delete();
        }
    }

    /** A builder that runs the script of the folder (script given with its leading separator) with the arguments. */
    public static ProcessBuilder generateShellProcessBuilder(String dir, String script, String[] args)
    {
        List<String> command = new ArrayList<String>();
        // On Windows the command goes through cmd.exe /c so that .bat scripts can run.
        if (OSUtil.isWindows()) {
            command.add("cmd.exe");
            command.add("/c");
        }
        // Folder and script are concatenated, hence the script's leading separator. The process
        // also runs in that folder.
        command.add(dir + script);
        for (String arg : args)
            command.add(arg);
        return new ProcessBuilder(command).directory(new File(dir));
    }

    /** Runs the process to its end, copying its output to the stream, and returns its exit code. */
    public static int waitForProcessExec(ProcessBuilder builder, OutputStream out) throws IOException, InterruptedException
    {
        Process process = builder.start();
        try (InputStream in = process.getInputStream()) {
            // Only standard output is drained; callers merge stderr with
            // redirectErrorStream(true). Output is read to its end before waitFor.
            in.transferTo(out);
        }
        return process.waitFor();
    }
}

/*
 * Node agent plugin whose only real work is in uninstall, which deletes leftover files. It first
 * deletes suffix-matched files under a subfolder of the runtime directory. It then deletes the
 * entries of a bundled list resource, resolved against the portal home directory. Log texts and
 * path pieces come from a string table decoded once in the static block. The logger is set in
 * load, so uninstall needs load to have run first. Each delete pass copies the shared
 * ProcessMonitor.exitFlag into a local, which decides whether loops stop early and whether the
 * skip rules apply.
 */
package com.esri.arcgis.portal.plugins;

import com.esri.arcgis.discovery.CommonLogCode;
import com.esri.arcgis.discovery.logging.Level;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.portal.NodeAgentContext;
import com.esri.arcgis.portal.NodeAgentException;
import com.esri.arcgis.portal.NodeAgentPlugin;
import com.esri.arcgis.portal.util.FileUtil;
import com.esri.arcgis.portal.util.PathFinder;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class UninstallPlugin implements NodeAgentPlugin {
    private Logger logger;
    private static final String[] strings;

    static {
        // The table is indexed directly by the methods below, and all eleven slots are filled
        // before it is published.
        String[] decoded = new String[11];
        decoded[0] = decode("");
        decoded[1] = decode("");
        decoded[2] = decode("");
        decoded[3] = decode("");
        decoded[4] = decode("");
        decoded[5] = decode("");
        decoded[6] = decode("");
        decoded[7] = decode("");
        decoded[8] = decode("");
        decoded[9] = decode("");
        decoded[10] = decode("");
        strings = decoded;
    }

    /** Reverses the XOR encoding of the string constants. */
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        int index = 0;
        while (index < chars.length) {
            int key;
            // The key repeats every five characters by position, with key values of its own.
            switch (index % 5) {
                case 0:
                    key = 116;
                    break;
                case 1:
                    key = 92;
                    break;
                case 2:
                    key = 15;
                    break;
                case 3:
                    key = 32;
                    break;
                default:
                    key = 45;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
            index++;
        }
        return new String(chars).intern();
    }

    public UninstallPlugin() {
    }

    public void load(Map<String, String> props,
                     NodeAgentContext context) throws NodeAgentException {
        // Every later log call uses this logger, so the delete methods need load to have run
        // first.
        this.logger = context.getLogger();
    }

    public String getName() {
        return strings[5];
    }

    public void install() throws NodeAgentException {
    }

    public void uninstall() throws NodeAgentException {
        // When the upgrade file exists, the upgrade cleanup runs. With exitFlag 0 it returns
        // there; otherwise the runtime cleanup also runs, so the same delete pass can run twice.
        if (PathFinder.getUpgradeFile().exists()) {
            cleanUpUpgrade();
            if (ProcessMonitor.exitFlag == 0)
                return;
        }
        cleanUpRuntime();
    }

    private void cleanUpRuntime() {
        this.logger.log(Level.INFO, CommonLogCode.NO_CODE,
                        new String[]{strings[7]});

        deleteRuntimeFiles();
    }

    private void cleanUpUpgrade() {
        this.logger.log(Level.INFO, CommonLogCode.NO_CODE,
                        new String[]{strings[6]});

        deleteRuntimeFiles();
    }

    private void deleteRuntimeFiles() {
        // The flag is copied once, so a change to ProcessMonitor.exitFlag during the pass does not
        // alter this pass.
        int exitFlag = ProcessMonitor.exitFlag;

        try {
            // The separator is appended here, so the pieces joined on the next line form
            // runtimeDir/strings[4]/strings[2].
            String runtimeDir = PathFinder.getRuntimeDir() + File.separator;
            File searchDir = new File(runtimeDir + strings[4] + File.separator + strings[2]);

            List<File> files = FileUtil.findFiles(searchDir,
                                                  new SuffixFileFilter(this));

            for (Iterator<File> iterator = files.iterator();
                    iterator.hasNext(); ) {
                File file = iterator.next();
                deleteFile(file.getAbsolutePath());
                // With a nonzero flag the loop stops after the first file; with zero it deletes
                // every match.
                if (exitFlag != 0)
                    break;
            }
            // This is in the same try block, so an exception from the suffix search skips the list
            // pass entirely.
            deleteListedPaths(strings[3]);
        } catch (Exception exception) {
            this.logger.log(Level.DEBUG, CommonLogCode.NO_CODE,
                            new String[]{exception.getLocalizedMessage()});
        }
    }

    private void deleteListedPaths(String listResource) throws Exception {
        int exitFlag = ProcessMonitor.exitFlag;

        // The resource is looked up relative to this class, and a null stream means there is
        // nothing to delete.
        InputStream inputStream = FileUtil.getFileResourceAsStream(
                getClass(), listResource);
        if (inputStream != null)
            try {
                String portalHomeDir = PathFinder.getPortalHomeDir();
                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(inputStream));

                String line = null;
                while (null != (line = reader.readLine())) {
                    if ((line.startsWith(""))
                            || ((line.equals(""))
                            && (exitFlag == 0)))
                        continue;
                    // Lines containing the marker are pattern entries, split at its last
                    // occurrence. For a marker at index 5 in a 12-character line, characters 0 to
                    // 5 name a folder under portal home and characters 6 to 11 are the file
                    // pattern.
                    if (line.contains("")) {
                        int firstIndex = line.indexOf("");

                        int lastIndex = line.lastIndexOf("");

                        // If the first occurrence comes before the last, the marker appears more
                        // than once. The line is then logged, and skipped only when the flag is
                        // zero.
                        if (firstIndex < lastIndex) {
                            this.logger.log(Level.DEBUG, CommonLogCode.NO_CODE,
                                            new String[]{strings[9] + listResource + strings[10] + line});
                            if (exitFlag == 0)
                                continue;
                        }
                        if (line.lastIndexOf("") != firstIndex) {
                            this.logger.log(Level.DEBUG, CommonLogCode.NO_CODE,
                                            new String[]{strings[9] + listResource + strings[8] + line});
                            if (exitFlag == 0)
                                continue;
                        }
                        String searchDir = portalHomeDir;
                        // A lastIndex of 0 keeps the search at portal home itself.
                        if (lastIndex > 0)
                            searchDir = searchDir + line.substring(0, lastIndex + 1);
                        String pattern = line.substring(lastIndex + 1);
                        List<File> files = FileUtil.findFiles(
                                new File(searchDir), pattern);

                        for (Iterator<File> iterator = files.iterator();
                                iterator.hasNext(); ) {
                            File file = iterator.next();
                            deleteFile(file.getAbsolutePath());
                            if (exitFlag != 0)
                                break;
                        }
                        // With flag 0, pattern entries end here; with a nonzero flag they also
                        // fall through to the plain path handling below.
                        if (exitFlag == 0)
                            continue;
                    }
                    // The entry is appended to the portal home path as is, with no separator added
                    // between them.
                    File file = new File(portalHomeDir + line);

                    if ((!file.exists())
                            && (exitFlag == 0))
                        continue;
                    // Directories go to FileUtil.deleteDir, and with a nonzero flag a plain file
                    // delete is also tried on the same path.
                    if (file.isDirectory()) {
                        deleteDirectory(file.getAbsolutePath());
                        if (exitFlag != 0)
                            deleteFile(file.getAbsolutePath());
                    } else {
                        deleteFile(file.getAbsolutePath());
                    }
                    // A nonzero flag ends the whole list after the first entry handled.
                    if (exitFlag != 0)
                        break;
                }
                // The reader is closed only when reading finishes normally; the finally block
                // still closes the stream if reading throws.
                reader.close();
            } finally {
                inputStream.close();
            }
    }

    private void deleteDirectory(String path) {
        try {
            // Any exception is logged at DEBUG and not rethrown, so one stuck directory does not
            // stop the list.
            FileUtil.deleteDir(path);
        } catch (Exception exception) {
            this.logger.log(Level.DEBUG, CommonLogCode.NO_CODE,
                            new String[]{strings[1] + path});
        }
    }

    private void deleteFile(String path) {
        try {
            File file = new File(path);
            // The boolean result of delete is ignored, so a file that could not be deleted is
            // logged only when an exception is thrown.
            if (file.exists())
                file.delete();
        } catch (Exception exception) {
            this.logger.log(Level.DEBUG, CommonLogCode.NO_CODE,
                            new String[]{strings[0] + path});
        }
    }

    public void start() throws NodeAgentException {
    }

    public void stop() throws NodeAgentException {
    }

    public boolean isPeriodicTask() {
        return false;
    }

    public long getPeriodicInterval() {
        return 0L;
    }

    public static void main(String[] args) {
    }

}

package com.esri.arcgis.portal.util;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.PosixFilePermission;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

public class FileUtil
{
    public static void copyFile(String source, String target, boolean overwrite) throws IOException
    {
        Path to = Paths.get(target);
        // A bare relative file name has no parent. createDirectories does nothing for folders that
        // already exist.
        if (to.getParent() != null)
            Files.createDirectories(to.getParent());
        // Without overwrite, an existing target makes Files.copy throw FileAlreadyExistsException.
        if (overwrite)
            Files.copy(Paths.get(source), to, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
        else
            Files.copy(Paths.get(source), to, StandardCopyOption.COPY_ATTRIBUTES);
    }

    public static void copyDir(String source, String target, boolean overwrite) throws IOException
    {
        Path from = Paths.get(source);
        Path to = Paths.get(target);
        try (Stream<Path> paths = Files.walk(from)) {
            // Files.walk yields the source itself first, then parents before children, so each
            // folder exists before files are copied into it.
            for (Path path : (Iterable<Path>) paths::iterator) {
                Path copy = to.resolve(from.relativize(path).toString());
                // Unlike copyFile, an existing file with overwrite false is skipped silently, not
                // an error.
                if (Files.isDirectory(path))
                    Files.createDirectories(copy);
                else if (overwrite || !Files.exists(copy))
                    Files.copy(path, copy, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
            }
        }
    }

    /** Whether the folder or file exists and this process may write to it. */
    public static boolean canWrite(String path)
    {
        return Files.isWritable(Paths.get(path));
    }

    /** Sets the permissions given as the octal digits of a decimal number, such as 700 for rwx------. */
    public static void chmod(String path, int mode) throws IOException
    {
        // Windows has no POSIX permissions, so this does nothing there.
        if (OSUtil.isWindows())
            return;
        // The decimal digits are read as octal: 700 becomes 448, binary 111000000. A digit 8 or 9
        // throws NumberFormatException.
        int bits = Integer.parseInt(Integer.toString(mode), 8);
        PosixFilePermission[] all = PosixFilePermission.values();
        Set<PosixFilePermission> permissions = EnumSet.noneOf(PosixFilePermission.class);
        // values() runs from OWNER_READ to OTHERS_EXECUTE, so the highest of the nine bits maps to
        // index 0.
        for (int i = 0; i < all.length; i++) {
            if ((bits & (1 << (all.length - 1 - i))) != 0)
                permissions.add(all[i]);
        }
        Files.setPosixFilePermissions(Paths.get(path), permissions);
    }

    /** Deletes the folder with all it holds; true if it is gone. */
    public static boolean deleteDir(String path)
    {
        Path dir = Paths.get(path);
        // A folder that does not exist counts as deleted.
        if (!Files.exists(dir))
            return true;
        try (Stream<Path> paths = Files.walk(dir)) {
            // Reverse order deletes children before their parents. Single delete failures are
            // ignored; the existence check below decides the result.
            paths.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
        } catch (IOException e) {
            return false;
        }
        return !Files.exists(dir);
    }

    /** The files in the folder and its subfolders that the filter accepts. */
    public static List<File> findFiles(File dir, FileFilter filter)
    {
        List<File> found = new ArrayList<File>();
        // listFiles gives null for a non-folder or an unreadable folder, which yields an empty
        // list.
        File[] files = dir.listFiles();
        if (files == null)
            return found;
        for (File file : files) {
            if (file.isDirectory())
                found.addAll(findFiles(file, filter));
            else if (filter.accept(file))
                found.add(file);
        }
        return found;
    }

    /** The files in the folder and its subfolders whose name matches the glob pattern, such as *.log. */
    public static List<File> findFiles(File dir, String pattern)
    {
        PathMatcher matcher = FileSystems.getDefault().getPathMatcher("glob:" + pattern);
        // Only the file name is matched, so "*.log" finds logs at any depth. Folders themselves
        // are never returned.
        return findFiles(dir, file -> matcher.matches(Paths.get(file.getName())));
    }

    /** The resource beside the class, or null. */
    public static InputStream getFileResourceAsStream(Class<?> owner, String name)
    {
        // A name without a leading slash is looked up in the class's package.
        return owner.getResourceAsStream(name);
    }
}

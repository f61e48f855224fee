/*
 * Reads and writes whole files as byte arrays. On Android O (API 26) and newer it uses
 * java.nio.file.Files; on older releases it uses plain file streams, because the path-based API is
 * only available from that level. A private helper also removes a directory tree, deleting its
 * contents before each directory.
 */
package ch.cern.trackandtrace.utils;

import android.os.Build;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributes;

/**
 * Utility class for file.
 */
public class FileUtil {

    private static final String TAG = "CTT_" + FileUtil.class.getSimpleName();

    private FileUtil() {
    }

    /**
     * Writes the given bytes to the file.
     *
     * @param file   file
     * @param bytes bytes
     * @throws IOException IOException
     */
    public static void writeByteArrayToFileDestination(File file, byte[] bytes) throws IOException {
        // The same platform check picks the writer here as picks the reader below, so both
        // directions use the same API family on a given device.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            writeBytesToFileWithNewIO(file, bytes);
        } else {
            writeBytesToFileOldSchool(file, bytes);
        }
    }

    /**
     * Reads the whole file into a byte array.
     *
     * @param file file
     * @return bytes
     * @throws IOException IOException
     */
    public static byte[] readFileSourceLocationToByteArray(File file) throws IOException {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return readBytesFromFileWithNewIO(file);
        } else {
            return readBytesFromFileOldSchool(file);
        }
    }

    private static byte[] readBytesFromFileOldSchool(File file) throws IOException {
        try (FileInputStream fis = new FileInputStream(file)) {
            // The buffer is sized from file.length(), cast to int, before a single read into it.
            byte[] bytes = new byte[(int) file.length()];
            fis.read(bytes);
            return bytes;
        }
    }

    private static byte[] readBytesFromFileWithNewIO(File file) throws IOException {
        // Files.readAllBytes opens, reads and closes the file itself, sizing the result from the
        // data.
        return Files.readAllBytes(file.toPath());
    }

    private static void deleteDirectoryWithNewIO(File start) throws IOException {
        // Each file is deleted as it is visited, and each directory after its contents. Every
        // directory is therefore empty when it is removed, and the start directory goes last.
        Files.walkFileTree(start.toPath(), new SimpleFileVisitor<Path>() {
            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                Files.delete(file);
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult postVisitDirectory(Path dir, IOException exc) throws IOException {
                Files.delete(dir);
                return FileVisitResult.CONTINUE;
            }
        });
    }

    private static void writeBytesToFileOldSchool(File file, byte[] bytes) throws IOException {
        // Opening FileOutputStream without append creates the file or truncates an existing one,
        // so the result holds only the new bytes.
        try (FileOutputStream fos = new FileOutputStream(file)) {
            fos.write(bytes);
        }
    }

    private static void writeBytesToFileWithNewIO(File file, byte[] bytes) throws IOException {
        // CREATE together with TRUNCATE_EXISTING replaces earlier contents, so a shorter write
        // leaves no old trailing bytes.
        Files.write(file.toPath(), bytes, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE);
    }
}

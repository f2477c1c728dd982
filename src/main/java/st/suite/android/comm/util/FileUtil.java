/*
 * Small helpers for plain text files. One pair writes and reads files in the app cache directory:
 * each write gets a unique temp name built from a caller prefix, and the same prefix later finds
 * all of them. Another pair writes and reads a named file in a caller-given directory. Cache files
 * are removed one at a time by their full name.
 */
package st.suite.android.comm.util;

import android.content.Context;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import st.suite.android.suitestinstrumentalservice.util.Log;

public class FileUtil {


    /**
     * Create temporary file in cache directory content is file contents.
     */
    public static void storeContentsToNewTempFile(Context context, String name, String content) {
        FileOutputStream fos = null;
        try {
            // createTempFile appends a generated part and, with a null suffix, ".tmp" to name, so
            // two calls with the same name never collide; name must be at least three characters,
            // else an IllegalArgumentException escapes the IOException catch.
            File out = File.createTempFile(name, null, context.getCacheDir());
            fos = new FileOutputStream(out);
            fos.write(content.getBytes());
        } catch (IOException e) {
            // Write failures are only logged, so the caller gets no signal, and a file that was
            // created before the failure stays in the cache.
            Log.error("Cannot write file " + name, e);
        } finally {
            try {
                if (fos != null) {
                    fos.close();
                }
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * One entry per matched cache file; contents stays null when that file could not be read.
     */
    public static class FileReadResult {
        public String fileName;
        public String contents;
    }

    /**
     * Reads contents of all files starting filenames with startWith.
     */
    public static List<FileReadResult> readTempFileContents(Context context, final String startWith) {
        File[] files = context.getCacheDir().listFiles(new FileFilter() {

            @Override
            public boolean accept(File pathname) {
                // Matching is by name prefix, the same string passed as name to
                // storeContentsToNewTempFile.
                return pathname.getName().startsWith(startWith);
            }
        });

        List<FileReadResult> result = new ArrayList<>();

        for (File file : files) {
            FileReadResult frr = new FileReadResult();
            // The entry is added before reading, so a file whose read fails is still listed by
            // name.
            result.add(frr);
            frr.fileName = file.getName();
            try (FileInputStream fis = new FileInputStream(file) ) {

                // The buffer is sized from the file length and the bytes are decoded as UTF-8.
                byte[] data = new byte[(int) file.length()];
                fis.read(data);

                frr.contents = new String(data, StandardCharsets.UTF_8);
            } catch (Exception e) {
                Log.error("Cannot read file " + file.getAbsolutePath(), e);
            }
        }
        return result;
    }


    /**
     * fileName must be the full generated name, such as a FileReadResult.fileName, not the prefix;
     * returns false when nothing was deleted.
     */
    public static boolean removeTempFile(Context context, String fileName) {
        File file = new File(context.getCacheDir(), fileName);
        return file.delete();
    }

    /**
     * Store content to a new file with fileName in targetDir.
     * @throws IOException
     */
    public static void storeContent(File targetDir, String fileName, String content) throws IOException {
        FileOutputStream fos = null;
        try {
            File out = new File(targetDir, fileName);
            // createNewFile returns false when the file already exists, so this method never
            // overwrites; that case becomes an IOException.
            if (!out.createNewFile())
                throw new IOException("Cannot create new file at: "+out.getAbsolutePath());
            fos = new FileOutputStream(out);
            fos.write(content.getBytes());
        } catch (IOException e) {
            Log.error("Cannot write file " + fileName, e);
            // The error is logged here and rethrown, so callers still see the failure.
            throw e;
        } finally {
            try {
                if (fos != null)
                    fos.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Reads contents of the file filename in targetDir.
     * @return content of the file read
     */
    public static String readContent(File targetDir, String filename) throws IOException {
        File file = new File(targetDir,filename);
        // A missing or unreadable file is reported as an IOException rather than as null or an
        // empty string.
        if (file.exists() && file.canRead()){
            try (FileInputStream fis = new FileInputStream(file) ) {
                byte[] data = new byte[(int) file.length()];
                fis.read(data);
                return new String(data, StandardCharsets.UTF_8);
            } catch (Exception e) {
                Log.error("Cannot read file " + file.getAbsolutePath(), e);
                throw e;
            }
        }
        else
            throw new IOException("File not readable at: "+file.getAbsolutePath());
    }
}

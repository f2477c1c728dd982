package st.suite.android.comm.util;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class Util {

    /**
     * Reads the whole file at path.
     * @throws IOException when the file cannot be read
     */
    public static byte[] readFile(String path) throws IOException {
        try (FileInputStream fis = new FileInputStream(path)) {
            // try-with-resources closes the file even when reading fails; stream2Bytes leaves
            // closing to the caller.
            return stream2Bytes(fis);
        }
    }

    /**
     * Reads the stream to its end; the stream is not closed.
     */
    public static byte[] stream2Bytes(InputStream is) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int read;
        // read gives -1 only at the end of the stream; each pass writes just the bytes read, up to
        // 4096.
        while ((read = is.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
        return out.toByteArray();
    }
}

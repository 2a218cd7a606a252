package si.garratia.inuit.android.io;

import java.io.Closeable;
import java.io.IOException;

public class IOUtil {

    /**
     * Closes the given stream, if any, ignoring errors.
     */
    public static void close(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException e) {
            // nothing to do
        }
    }
}

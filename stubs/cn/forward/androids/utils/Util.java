// Stand-in for cn.forward.androids (not served by Maven Central here): only the members this app calls.
package cn.forward.androids.utils;

import java.io.Closeable;
import java.io.IOException;

public class Util {

    /** Closes the stream, ignoring null and any error on close. */
    public static void closeQuietly(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException e) {
            // nothing to do: the caller has finished with the stream
        }
    }
}

// Stand-in for the platform SDK (kd.bos): in-memory, written from the callers; not the real platform.
package kd.bos.algo.util.io;

public class IOUtils {

    public static void closeQuietly(AutoCloseable c) {
        if (c == null) {
            return;
        }
        try {
            c.close();
        } catch (Exception ignored) {
            // quiet by contract
        }
    }

    public static void closeAllQuietly(AutoCloseable... cs) {
        if (cs == null) {
            return;
        }
        for (AutoCloseable c : cs) {
            closeQuietly(c);
        }
    }
}

// Stand-in for the platform SDK (kd.bos): in-memory, written from the callers; not the real platform.
package kd.bos.logging;

/** Logs are dropped. */
public class LogFactory {

    private static final Log NO_OP = new Log() {
        @Override
        public void info(String msg) {
        }

        @Override
        public void info(String format, Object... args) {
        }

        @Override
        public void error(String msg, Throwable e) {
        }
    };

    public static Log getLog(Class<?> cls) {
        return NO_OP;
    }
}

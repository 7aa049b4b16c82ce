// Stand-in for the platform SDK (kd.bos): in-memory, written from the callers; not the real platform.
package kd.bos.db.tx;

/** No-op transaction handle. */
public class TXHandle implements AutoCloseable {

    @Override
    public void close() {
    }
}

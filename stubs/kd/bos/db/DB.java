// Stand-in for the platform SDK (kd.bos): in-memory, written from the callers; not the real platform.
package kd.bos.db;

import kd.bos.servicehelper.MemoryStore;

public class DB {

    /** count unique non-zero ids from the store's one id generator. */
    public static long[] genLongIds(String key, int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = MemoryStore.nextId();
        }
        return ids;
    }
}

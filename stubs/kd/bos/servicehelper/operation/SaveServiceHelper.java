// Stand-in for the platform SDK (kd.bos): in-memory, written from the callers; not the real platform.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.MemoryStore;

public class SaveServiceHelper {

    /** Upserts deep snapshots; new ids are written into the given objects, which are returned. */
    public static Object[] save(DynamicObject[] objs) {
        for (DynamicObject o : objs) {
            MemoryStore.save(o);
        }
        return objs;
    }

    public static void update(DynamicObject[] objs) {
        save(objs);
    }
}

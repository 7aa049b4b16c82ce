// Stand-in for the platform SDK (kd.bos): in-memory, written from the callers; not the real platform.
package kd.bos.entity;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.DataEntityType;

/** Works for any entity number; display names come from a registry (default ""). */
public class EntityMetadataCache {

    private static final Map<String, String> DISPLAY_NAMES = new HashMap<>();

    public static DataEntityType getDataEntityType(String entityNumber) {
        return new DataEntityType(entityNumber, DISPLAY_NAMES.getOrDefault(entityNumber, ""));
    }

    /** Stand-in only: registers a display name for tests. */
    public static void setDisplayName(String entityNumber, String displayName) {
        DISPLAY_NAMES.put(entityNumber, displayName);
    }
}

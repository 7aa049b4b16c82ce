// Stand-in for the platform SDK (kd.bos): in-memory, written from the callers; not the real platform.
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;

/** Entity type: the entity number and its display name. */
public class DataEntityType {

    private final String name;
    private final LocaleString displayName;

    public DataEntityType(String name, String displayName) {
        this.name = name;
        this.displayName = new LocaleString(displayName);
    }

    public String getName() {
        return name;
    }

    public LocaleString getDisplayName() {
        return displayName;
    }
}

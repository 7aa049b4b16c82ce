// Stand-in for the platform SDK (kd.bos): in-memory, written from the callers; not the real platform.
package kd.bos.dataentity.entity;

import java.util.ArrayList;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {

    private static final long serialVersionUID = 1L;

    private final String rowEntityName;

    public DynamicObjectCollection() {
        this("");
    }

    DynamicObjectCollection(String rowEntityName) {
        this.rowEntityName = rowEntityName;
    }

    /** Appends a new row (id unset) and returns it. */
    public DynamicObject addNew() {
        DynamicObject row = new DynamicObject(rowEntityName);
        add(row);
        return row;
    }
}

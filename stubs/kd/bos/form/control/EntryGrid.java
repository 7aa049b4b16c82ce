// Stand-in for the platform SDK (kd.bos): in-memory, written from the callers; not the real platform.
package kd.bos.form.control;

import java.util.LinkedHashMap;
import java.util.Map;

/** Records the row colours it is given. */
public class EntryGrid {

    private final Map<Integer, String> rowBackcolors = new LinkedHashMap<>();

    public void setRowBackcolor(String color, int[] rows) {
        for (int row : rows) {
            rowBackcolors.put(row, color);
        }
    }

    /** Stand-in only: row index to colour, as set. */
    public Map<Integer, String> getRowBackcolors() {
        return rowBackcolors;
    }
}

// Stand-in for the platform SDK (kd.bos): in-memory, written from the callers; not the real platform.
package kd.bos.servicehelper.botp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/** The BOTP link registry: source bill to target (pushed) bill. */
public class BFTrackerServiceHelper {

    private static final List<Object[]> LINKS = new ArrayList<>();

    /** Target bills of the given source bills: target entity to a fresh set of target ids. Never null. */
    public static Map<String, HashSet<Long>> findTargetBills(String srcEntity, Long[] srcBillIds) {
        return find(0, srcEntity, srcBillIds);
    }

    /** Stand-in only: source bills of the given target bills: source entity to a fresh set of source ids. */
    public static Map<String, HashSet<Long>> findSourceBills(String targetEntity, Long[] targetIds) {
        return find(2, targetEntity, targetIds);
    }

    /** Stand-in only: records a link (kept once). */
    public static synchronized void saveRelation(String srcEntity, Long srcId, String targetEntity, Long targetId) {
        deleteRelation(srcEntity, srcId, targetEntity, targetId);
        LINKS.add(new Object[]{srcEntity, srcId, targetEntity, targetId});
    }

    /** Stand-in only: removes a link. */
    public static synchronized void deleteRelation(String srcEntity, Long srcId, String targetEntity, Long targetId) {
        Object[] link = {srcEntity, srcId, targetEntity, targetId};
        LINKS.removeIf(l -> Arrays.equals(l, link));
    }

    /** Stand-in only: empties the registry (MemoryStore.clear calls it). */
    public static synchronized void clearRelations() {
        LINKS.clear();
    }

    private static synchronized Map<String, HashSet<Long>> find(int side, String entity, Long[] ids) {
        Map<String, HashSet<Long>> result = new LinkedHashMap<>();
        List<Long> wanted = ids == null ? new ArrayList<>() : Arrays.asList(ids);
        for (Object[] l : LINKS) {
            if (Objects.equals(l[side], entity) && wanted.contains(l[side + 1])) {
                result.computeIfAbsent((String) l[2 - side], k -> new HashSet<>()).add((Long) l[3 - side]);
            }
        }
        return result;
    }
}

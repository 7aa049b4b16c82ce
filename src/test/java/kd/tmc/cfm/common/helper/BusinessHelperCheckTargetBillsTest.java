/*
 * Checks BusinessHelper's messages about downstream bills of interest bills. Bills are saved to
 * the in-memory store and linked to pay bills through tracker relations. The messages that come
 * back are compared with texts built from the biz resource. Each test starts from a cleared store
 * with the pay-bill display name set, because the expected detail text includes that name.
 */
package kd.tmc.cfm.common.helper;

import static kd.tmc.cfm.common.CfmTestData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.servicehelper.MemoryStore;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.tmc.cfm.common.CfmTestData;
import kd.tmc.cfm.common.resource.AbstractBizResource;
import kd.tmc.cfm.common.resource.CfmBizResource;

/**
 * Job V10: downstream-bill checks of BusinessHelper.
 */
class BusinessHelperCheckTargetBillsTest {

    private static final AbstractBizResource RES = new CfmBizResource();

    @BeforeEach
    void setUp() {
        // Clearing the store keeps bills and links from other tests out of the lookups.
        MemoryStore.clear();
        EntityMetadataCache.setDisplayName("cas_paybill", "Pay");
    }

    /**
     * Saves a pay bill with the given number and status and records it as a downstream bill of
     * src.
     */
    private static void link(DynamicObject src, String billNo, String status) {
        long target = save("cas_paybill", "billno", billNo, "billstatus", status).getLong("id");
        BFTrackerServiceHelper.saveRelation("cfm_interestbill", src.getLong("id"), "cas_paybill", target);
    }

    @Test
    void v10_targetBillMessages() {
        DynamicObject b1 = save("cfm_interestbill", "billno", "IB-1", "creditortype", "bank");
        DynamicObject b2 = save("cfm_interestbill", "billno", "IB-2", "creditortype", "bank");
        long id1 = b1.getLong("id");
        long id2 = b2.getLong("id");
        // Guard: no bill has a target -> empty map; no bills -> empty map.
        assertTrue(BusinessHelper.checkTargetBills("cfm_interestbill", List.of(id1, id2), null, null).isEmpty());
        assertTrue(BusinessHelper.checkTargetBillForNotInnerLoan(Collections.emptyList(), null).isEmpty());

        // Two links in status C and one in status G give the two forms of the check different
        // results.
        link(b1, "P-1", "C");
        link(b1, "P-2", "C");
        link(b1, "P-3", "G");
        // The list form called with null arguments lists P-1 and P-2 but not P-3, while the
        // single-bill form below lists all three.
        String detail = String.format(RES.getExistTargetBillDetail(), "Pay", "P-1,P-2");
        // A bill with no downstream bill still appears in the map, with an empty string as its
        // message.
        assertEquals(Map.of(id1, RES.getExistTargetBillError() + detail, id2, ""),
                BusinessHelper.checkTargetBillForNotInnerLoan(List.of(b1, b2), null));

        // Single-bill form: a settle-centre source skips settlement targets.
        assertEquals(RES.getExistTargetBillError() + String.format(RES.getExistTargetBillDetail(), "Pay", "P-1,P-2,P-3"),
                BusinessHelper.checkTargetBills("cfm_interestbill", id1));
        b1.set("creditortype", "settlecenter");
        // The change is saved because the single-bill form receives only the id.
        CfmTestData.save(b1);
        assertEquals("", BusinessHelper.checkTargetBills("cfm_interestbill", id1));
    }
}

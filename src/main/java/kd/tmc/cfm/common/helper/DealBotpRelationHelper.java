/*
 * Copies a bill's upstream botp links onto the matching bill on the other side. Both sides share
 * the same id, and only the entity names are mapped through CfmEntityEnum.getOtherSideEntityName.
 * Creating and deleting share one loop, and isCreate picks saveRelation or deleteRelation for each
 * source id.
 */
package kd.tmc.cfm.common.helper;

import java.util.HashSet;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.tmc.cfm.common.enums.CfmEntityEnum;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 对方单据 botp 关系：贷款侧与投资侧单据同id，确认后在对方实体上建立相同的上游关系
 */
public class DealBotpRelationHelper {

    /**
     * 创建对方 botp：单据的每个上游关系 (X, s) -> (本实体, id) 在对方实体上建为
     * (X 的对方实体, s) -> (本实体的对方实体, id)。无对方实体的单据或上游跳过。
     *
     * @param bills 单据
     */
    public static void creatOppositeBotpRelation(List<DynamicObject> bills) {
        dealOppositeBotpRelation(bills, true);
    }

    /**
     * 删除对方 botp，与 creatOppositeBotpRelation 建立的关系对应
     *
     * @param bills 单据
     */
    public static void deleteOppositeBotpRelation(List<DynamicObject> bills) {
        dealOppositeBotpRelation(bills, false);
    }

    private static void dealOppositeBotpRelation(List<DynamicObject> bills, boolean isCreate) {
        if (EmptyUtil.isEmpty(bills)) {
            return;
        }
        for (DynamicObject bill : bills) {
            String entityName = bill.getDataEntityType().getName();
            String oppoEntityName = CfmEntityEnum.getOtherSideEntityName(entityName);
            long billId = bill.getLong("id");
            // A bill whose entity has no opposite side, or an unsaved bill with id 0, is skipped
            // while the rest of the batch goes on.
            if (EmptyUtil.isEmpty(oppoEntityName) || billId == 0L) {
                continue;
            }
            // Sources are read from the bill's own entity each time, so deleting undoes exactly
            // the pairs its current upstream links give.
            Map<String, HashSet<Long>> sourceBills = BFTrackerServiceHelper.findSourceBills(entityName, new Long[]{billId});
            if (sourceBills == null) {
                continue;
            }
            for (Map.Entry<String, HashSet<Long>> entry : sourceBills.entrySet()) {
                // An upstream entity with no opposite side is skipped; the bill's other upstream
                // entities are still mirrored.
                String oppoSrcEntityName = CfmEntityEnum.getOtherSideEntityName(entry.getKey());
                if (EmptyUtil.isEmpty(oppoSrcEntityName)) {
                    continue;
                }
                for (Long srcId : entry.getValue()) {
                    if (isCreate) {
                        BFTrackerServiceHelper.saveRelation(oppoSrcEntityName, srcId, oppoEntityName, billId);
                    } else {
                        BFTrackerServiceHelper.deleteRelation(oppoSrcEntityName, srcId, oppoEntityName, billId);
                    }
                }
            }
        }
    }
}

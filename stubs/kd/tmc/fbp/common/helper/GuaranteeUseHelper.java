// Stand-in for the base library (kd.tmc.fbp): guarantee usage records "gm_guaranteeuse", one per (source bill,
// guarantee row): gcontract, gamount, gratio, gexchrate, gcomment, gsrcbillid, gsrcbilltype, gcreditortype,
// gcreditor, gcreditortext, billstatus (A saved, C confirmed), greturnamount (released total) and entry
// "return_entry" (returnbillid, returnbilltype, returnamount), one row per release.
package kd.tmc.fbp.common.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.constant.Constants;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.model.guaranteeuse.GuaranteeUseReturnBean;
import kd.tmc.fbp.common.util.EmptyUtil;

public class GuaranteeUseHelper {

    private static final String ENTITY = "gm_guaranteeuse";

    /** 担保分录带债权人字段的单据(有银团/投资人明细的合同与借据) */
    private static final Set<String> MULTI_CREDITOR_ENTITIES = new HashSet<>(Arrays.asList(
            "cfm_loancontractbill", "cfm_loanbill", "cfm_loancontract_bo", "cfm_loanbill_bond"));

    public static boolean getMultiCreditorFlag(String entityName) {
        return MULTI_CREDITOR_ENTITIES.contains(entityName);
    }

    /**
     * 债权人标识(类型+id) -> 业务金额：银团按份额，债券按投资人可用投资额；都没有时为空
     */
    public static Map<String, BigDecimal> getBankSyncMap(String entityName, DynamicObject bill) {
        Map<String, BigDecimal> map = new HashMap<>();
        if (bill.containsProperty("banksyndicate_entry")) {
            for (DynamicObject row : bill.getDynamicObjectCollection("banksyndicate_entry")) {
                DynamicObject bank = row.getDynamicObject("e_bank");
                if (bank != null) {
                    map.merge(row.getString("e_bankrole") + bank.getLong("id"), row.getBigDecimal("e_shareamount"), BigDecimal::add);
                }
            }
        }
        if (map.isEmpty() && bill.containsProperty("investor_entry")) {
            for (DynamicObject row : bill.getDynamicObjectCollection("investor_entry")) {
                map.merge(row.getString("e_investortype") + row.getLong("e_investorid"), row.getBigDecimal("e_avalinvestamt"), BigDecimal::add);
            }
        }
        return map;
    }

    /**
     * 按单据担保分录保存担保占用：同担保合同及债权人的记录更新(保留释放记录)，新行新增，已不在分录中的删除
     *
     * @param extraEntityNames 含义未知，未使用
     */
    public static void saveGuaranteeUse(DynamicObject[] bills, String[] extraEntityNames) {
        if (bills == null) {
            return;
        }
        for (DynamicObject bill : bills) {
            if (bill == null) {
                continue;
            }
            String entityName = bill.getDataEntityType().getName();
            boolean isMulti = getMultiCreditorFlag(entityName);
            List<DynamicObject> olds = new ArrayList<>(Arrays.asList(loadBySrcBill(bill.getPkValue())));
            List<DynamicObject> saves = new ArrayList<>();
            for (DynamicObject row : bill.getDynamicObjectCollection("entry_gcontract")) {
                String creditorType = isMulti ? row.getString("gcreditortype") : bill.getString("creditortype");
                long creditor = isMulti ? row.getLong("gcreditor") : bill.getLong("creditor");
                DynamicObject use = olds.stream()
                        .filter(o -> o.getLong("gcontract") == row.getLong("gcontract") && creditorKey(o).equals(creditorType + creditor))
                        .findFirst().orElse(null);
                if (use == null) {
                    use = new DynamicObject(ENTITY);
                    use.set("billstatus", BillStatusEnum.SAVE.getValue());
                } else {
                    olds.remove(use);
                }
                use.set("gcontract", row.get("gcontract"));
                use.set("gamount", row.getBigDecimal("gamount"));
                use.set("gratio", row.getBigDecimal("gratio"));
                use.set("gexchrate", row.get("gexchrate"));
                use.set("gcomment", row.get("gcomment"));
                use.set("gsrcbillid", bill.getPkValue());
                use.set("gsrcbilltype", entityName);
                use.set("gcreditortype", creditorType);
                use.set("gcreditor", creditor);
                use.set("gcreditortext", isMulti ? row.get("gcreditortext") : null);
                saves.add(use);
            }
            for (DynamicObject old : olds) {
                DeleteServiceHelper.delete(ENTITY, new QFilter("id", "=", old.getPkValue()).toArray());
            }
            if (!saves.isEmpty()) {
                SaveServiceHelper.save(saves.toArray(new DynamicObject[0]));
            }
        }
    }

    /**
     * 确认单据的担保占用(状态置为已审核)
     */
    public static void confirmGuaranteeUse(List<Long> srcBillIds) {
        if (EmptyUtil.isEmpty(srcBillIds)) {
            return;
        }
        DynamicObject[] uses = BusinessDataServiceHelper.load(ENTITY, null, new QFilter("gsrcbillid", "in", srcBillIds).toArray());
        for (DynamicObject use : uses) {
            use.set("billstatus", BillStatusEnum.AUDIT.getValue());
        }
        SaveServiceHelper.save(uses);
    }

    /**
     * 释放担保占用：业务单据的每条占用按担保比例释放还款金额，不超过未释放额；有债权人时只释放该债权人的占用
     */
    public static void returnGuaranteeUse(List<GuaranteeUseReturnBean> beans) {
        if (beans == null) {
            return;
        }
        for (GuaranteeUseReturnBean bean : beans) {
            if (bean.getBizBillId() == null || EmptyUtil.isEmpty(bean.getReturnAmount())) {
                continue;
            }
            List<DynamicObject> saves = new ArrayList<>();
            for (DynamicObject use : loadBySrcBill(bean.getBizBillId())) {
                if (bean.getCreditorId() != null && EmptyUtil.isNoEmpty(use.getString("gcreditortype"))
                        && !bean.getCreditorId().equals(creditorKey(use))) {
                    continue;
                }
                BigDecimal remain = use.getBigDecimal("gamount").subtract(use.getBigDecimal("greturnamount"));
                BigDecimal amount = bean.getReturnAmount().multiply(use.getBigDecimal("gratio"))
                        .divide(Constants.ONE_HUNDRED, Math.max(2, bean.getReturnAmount().scale()), RoundingMode.HALF_UP).min(remain);
                if (amount.signum() <= 0) {
                    continue;
                }
                DynamicObject row = use.getDynamicObjectCollection("return_entry").addNew();
                row.set("returnbillid", bean.getReturnBillId());
                row.set("returnbilltype", bean.getReturnBillType());
                row.set("returnamount", amount);
                sumReturnAmount(use);
                saves.add(use);
            }
            if (!saves.isEmpty()) {
                SaveServiceHelper.save(saves.toArray(new DynamicObject[0]));
            }
        }
    }

    /**
     * 撤销指定还款单(id+类型)的全部释放记录
     */
    public static void cancelReturnGuaranteeUse(List<GuaranteeUseReturnBean> beans) {
        if (EmptyUtil.isEmpty(beans)) {
            return;
        }
        List<DynamicObject> saves = new ArrayList<>();
        for (DynamicObject use : BusinessDataServiceHelper.load(ENTITY, null, null)) {
            DynamicObjectCollection rows = use.getDynamicObjectCollection("return_entry");
            boolean removed = rows.removeIf(row -> beans.stream().anyMatch(b -> b.getReturnBillId() != null
                    && b.getReturnBillId() == row.getLong("returnbillid") && Objects.equals(b.getReturnBillType(), row.getString("returnbilltype"))));
            if (removed) {
                sumReturnAmount(use);
                saves.add(use);
            }
        }
        if (!saves.isEmpty()) {
            SaveServiceHelper.save(saves.toArray(new DynamicObject[0]));
        }
    }

    private static DynamicObject[] loadBySrcBill(Object srcBillId) {
        return BusinessDataServiceHelper.load(ENTITY, null, new QFilter("gsrcbillid", "=", srcBillId).toArray());
    }

    private static String creditorKey(DynamicObject use) {
        return use.getString("gcreditortype") + use.getLong("gcreditor");
    }

    private static void sumReturnAmount(DynamicObject use) {
        use.set("greturnamount", use.getDynamicObjectCollection("return_entry").stream()
                .map(row -> row.getBigDecimal("returnamount")).reduce(BigDecimal.ZERO, BigDecimal::add));
    }
}

// Stand-in for the base library (kd.tmc.fbp): bill attachments, stored as objects of "bos_attachment"
// (billtype, billid, panelkey, name, url).
package kd.tmc.fbp.common.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.enums.CreditorTypeEnum;

public class TmcAttachmentHelper {

    private static final String ENTITY = "bos_attachment";

    /**
     * 复制源单附件面板的附件到目标单的附件面板，目标单已有的同名同地址附件不重复复制
     */
    public static void setAttachments(DynamicObject srcBill, String targetEntity, Object targetPk, String srcPanelKey, String targetPanelKey) {
        DynamicObject[] srcFiles = load(srcBill.getDataEntityType().getName(), srcBill.getPkValue(), srcPanelKey);
        DynamicObject[] targetFiles = load(targetEntity, targetPk, targetPanelKey);
        List<DynamicObject> saves = new ArrayList<>();
        for (DynamicObject file : srcFiles) {
            boolean exists = false;
            for (DynamicObject target : targetFiles) {
                exists |= String.valueOf(file.getString("name")).equals(target.getString("name"))
                        && String.valueOf(file.getString("url")).equals(target.getString("url"));
            }
            if (exists) {
                continue;
            }
            DynamicObject copy = new DynamicObject(ENTITY);
            copy.set("billtype", targetEntity);
            copy.set("billid", targetPk);
            copy.set("panelkey", targetPanelKey);
            copy.set("name", file.get("name"));
            copy.set("url", file.get("url"));
            saves.add(copy);
        }
        if (!saves.isEmpty()) {
            SaveServiceHelper.save(saves.toArray(new DynamicObject[0]));
        }
    }

    /**
     * 对方单据类型：内部单位间的借款合同与投资合同互为对方，其他无(返回null)
     */
    public static String getOppositeEntity(DynamicObject bill, String entityName) {
        if ("cim_contract_apply".equals(entityName) || "cim_invest_contract".equals(entityName)) {
            return CreditorTypeEnum.isInnerUnit(bill.getString("debtortype")) ? "cfm_loancontractbill" : null;
        }
        if (entityName != null && entityName.startsWith("cfm_")) {
            return CreditorTypeEnum.isInnerUnit(bill.getString("creditortype")) ? "cim_invest_contract" : null;
        }
        return null;
    }

    private static DynamicObject[] load(String entity, Object pk, String panelKey) {
        return BusinessDataServiceHelper.load(ENTITY, null, new QFilter[]{new QFilter("billtype", "=", entity),
                new QFilter("billid", "=", pk), new QFilter("panelkey", "=", panelKey)});
    }
}

/*
 * Reads audited rate adjustment bills (cfm_rateadjustbill) for loan contracts. One method reports,
 * per loan bill, whether its contract's latest audited adjustment was audited after the loan was
 * created. The other returns one floating-rate adjustment bill per contract. Both are static and
 * share no state.
 */
package kd.tmc.cfm.common.repository;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.util.io.IOUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.enums.BillStatusEnum;

/**
 * 利率调整单仓库层
 *
 */
public class RateAdjustBillRepository {

    public static Map<Long,Boolean> getAuditDateLargeCreateTime(List<DynamicObject> loanBills) {

        Map<Long, Boolean> map = new HashMap<>(loanBills.size());

        // Grouping by contract lets one grouped query serve every loan under the same contract.
        Map<Long, List<DynamicObject>> contractMap = loanBills.stream().collect(Collectors.groupingBy(d -> d.getLong("loancontractbill.id")));

        QFilter adjustFilter = new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue())
                .and(new QFilter("loancontractbill", "in", contractMap.keySet()));
        DataSet dataSet = QueryServiceHelper.queryDataSet("queryRateAdjustBillMaxAuditDate", "cfm_rateadjustbill", "loancontractbill,auditdate", adjustFilter.toArray(), null);
        // One row per contract, carrying the latest auditdate among its audited adjustment bills.
        DataSet dsAuditDate = dataSet.groupBy(new String[]{"loancontractbill"}).max("auditdate").finish();

        try {
            Map<Long, Date> auditDateMap = new HashMap<>(8);
            for (Row row : dsAuditDate) {
                auditDateMap.put(row.getLong("loancontractbill"), row.getDate("auditdate"));
            }

            for (Map.Entry<Long, List<DynamicObject>> entry : contractMap.entrySet()) {
                Long contractId = entry.getKey();
                List<DynamicObject> loanBillList = entry.getValue();

                Date auditDate = auditDateMap.get(contractId);
                // A contract with no audited adjustment marks all its loans false.
                if (auditDate == null) {
                    loanBillList.forEach(d -> {
                        map.put(d.getLong("id"), false);
                    });
                } else {
                    loanBillList.forEach(d -> {
                        // after() is strict, so an audit time equal to createtime gives false; a
                        // null createtime throws a NullPointerException.
                        map.put(d.getLong("id"), auditDate.after(d.getDate("createtime")));
                    });
                }
            }

            return map;
        } finally {
            // Both datasets are closed even when building the map throws.
            IOUtils.closeAllQuietly(dataSet, dsAuditDate);
        }
    }

    public static Map<Long, DynamicObject> getRateAdjustBillByContractIds(List<Long> contractIds) {
        QFilter adjustFilter = new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue());
        adjustFilter.and(new QFilter("loancontractbill", "in", contractIds));
        adjustFilter.and(new QFilter("isadjusttofloat", "=", true));
        String selects = "id, loancontractbill, afterrefrate.number, afterratesign, afterratefloatpoint, adjusteffectdate, rateadjustdate, entry.ladjusteffectdate";
        DynamicObjectCollection colls = QueryServiceHelper.query("cfm_rateadjustbill", selects, new QFilter[]{adjustFilter});
        // An entry field is selected, so a bill may appear once per entry. On duplicate contract
        // keys the first row is kept, and with no ordering given, which bill wins follows the
        // query's row order.
        return colls.stream().collect(Collectors.toMap(d -> d.getLong("loancontractbill"), Function.identity(), (d1, d2) -> d1));
    }
}

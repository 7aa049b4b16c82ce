/*
 * Shared base for services that write loan bill results back onto the bill itself and its
 * contract. The batch doWrite simply loops over the single-bill doWrite, and subclasses may
 * override either one. The helpers read the main org, the free-rate condition and the latest
 * pre-interest end dates. getLoanBillLastPreInstEndDate batches the org parameter checks and
 * repository lookups into one holder per loan bill. setEndPreInstDate then turns those dates into
 * the bill's endpreinstdate.
 */
package kd.tmc.cfm.common.service.writeback;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.tmc.cfm.common.bean.LoanBillIntBillInfo;
import kd.tmc.cfm.common.bean.LoanWriteParam;
import kd.tmc.cfm.common.enums.DataSourceEnum;
import kd.tmc.cfm.common.enums.WriteOffStatusEnum;
import kd.tmc.cfm.common.helper.IntBillWriteOffHelper;
import kd.tmc.cfm.common.repository.InterestBillRepository;
import kd.tmc.cfm.common.repository.PreInterestBillRepository;
import kd.tmc.cfm.common.repository.bean.LoanBillPreIntEndDate;
import kd.tmc.fbp.common.enums.InterestTypeEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

public abstract class AbstractLoanBillWriteService implements ILoanBillWriteService {

    protected final Log logger = LogFactory.getLog(getClass());

    /**
     * Only these fields are loaded for pre-interest bills; getPreInstEndDate reads instenddate
     * from the entries and orders by prestenddate.
     */
    private static final String PRE_INTEREST_BILL_SELECT_PROPS = "prestenddate,prestartdate,instenddate";


    /**
     * Default batch form: it calls the single-bill overload in list order, so a subclass that
     * overrides only the single form still works in batches.
     */
    @Override
    public void doWrite(List<DynamicObject> loanBills, LoanWriteParam param) {
        for (DynamicObject loanBill : loanBills) {
            doWrite(loanBill, param);
        }
    }

    protected DynamicObject getContractBill(DynamicObject loanBill) {
        return loanBill.getDynamicObject("loancontractbill");
    }

    /**
     * True only when the start rate is numerically zero, the current rate is empty, and a
     * non-float interest type is set. For example, a start rate of 0.00, no loanrate and a fixed
     * type gives true.
     */
    protected boolean isFreeRate(DynamicObject loanBill) {
        BigDecimal startLoanRate = loanBill.getBigDecimal("startloanrate");
        BigDecimal loanRate = loanBill.getBigDecimal("loanrate");
        String interestType = loanBill.getString("interesttype");
        return BigDecimal.ZERO.compareTo(startLoanRate) == 0 && EmptyUtil.isEmpty(loanRate) && EmptyUtil.isNoEmpty(interestType) && !InterestTypeEnum.isFloat(interestType);
    }

    /**
     * Investment-sourced bills are owned by their creditor org, and all others by org. The value 0
     * means no org object is set.
     */
    protected Long getLoanMainOrgId(DynamicObject loanBill) {
        String mainOrgField = "org";
        if (DataSourceEnum.INVEST.getValue().equals(loanBill.getString("datasource"))) {
            mainOrgField = "creditorg";
        }
        DynamicObject orgInfo = loanBill.getDynamicObject(mainOrgField);
        return EmptyUtil.isNoEmpty(orgInfo) ? orgInfo.getLong("id") : 0L;
    }

    /**
     * 获取放款单最新预提利息结息至日期
     */
    protected Map<Long, LoanBillPreIntEndDate> getLoanBillLastPreInstEndDate(List<DynamicObject> loanBills) {
        // Every loan bill gets a holder up front, so later map.get calls and callers' lookups by
        // bill id never return null for a bill in the input.
        Map<Long, LoanBillPreIntEndDate> map = new HashMap<>(loanBills.size());
        Map<Long, List<Long>> mainOrgMap = new HashMap<>(loanBills.size());
        for (DynamicObject loanBill : loanBills) {
            Long orgId = getLoanMainOrgId(loanBill);
            long loanBillId = loanBill.getLong("id");
            // Bills whose org id counts as empty to EmptyUtil are not grouped, so they keep a
            // blank holder with no flags and no dates.
            if (EmptyUtil.isNoEmpty(orgId)) {
                List<Long> loanBillIdList = mainOrgMap.computeIfAbsent(orgId, o -> new ArrayList<>(8));
                loanBillIdList.add(loanBillId);
            }
            map.put(loanBillId, new LoanBillPreIntEndDate());
        }
        List<Long> notAutoLoanBillIds = new ArrayList<>(8);
        List<Long> redLoanBillIds = new ArrayList<>(8);
        for (Map.Entry<Long, List<Long>> entry : mainOrgMap.entrySet()) {
            Long orgId = entry.getKey();
            List<Long> billIds = entry.getValue();
            // 取利息计息单
            redLoanBillIds.addAll(billIds);
            if (IntBillWriteOffHelper.isRedWriteOffParam(orgId)) {
                // 红冲参数启用，取利息计提单 结息至日期大于 利息计息单 结息至日期的数据
                billIds.forEach(b-> map.get(b).setRedWriteOffParam(true));
            }
            if (IntBillWriteOffHelper.isAutoRedWriteOffParam(orgId)) {
                // 自动红冲参数启用,包括红冲参数启用，只更新利息计息相关信息，表头结息至日期无需更新
                billIds.forEach(b-> map.get(b).setAutoRedWriteOffParam(true));
            } else {
                // Only orgs without auto red write-off have their bills' latest pre-interest end
                // date fetched.
                notAutoLoanBillIds.addAll(billIds);
            }
        }
        if (EmptyUtil.isNoEmpty(notAutoLoanBillIds)) {
            Map<Long, Date> preInstEndDateMap = PreInterestBillRepository.getPreInstEndDate(notAutoLoanBillIds);
            for (Map.Entry<Long, Date> entry : preInstEndDateMap.entrySet()) {
                map.get(entry.getKey()).setPreInstEndDate(entry.getValue());
            }
        }
        if (EmptyUtil.isNoEmpty(redLoanBillIds)) {
            Map<Long, LoanBillIntBillInfo> loanBillIntBillInfoMap = InterestBillRepository.getLoanBillIntBillInfo(redLoanBillIds);
            for (Map.Entry<Long, LoanBillIntBillInfo> entry : loanBillIntBillInfoMap.entrySet()) {
                map.get(entry.getKey()).setIntBillInfo(entry.getValue());
            }
        }
        return map;
    }

    /**
     * 设置放款单预提结息日期
     */
    protected void setEndPreInstDate(DynamicObject loanBill, Date preInstEndDate, Date instEndDate) {
        Date initEndPreInstDate = loanBill.getDate("initendpreinstdate");
        // Picks the later of the two dates, or the only one that is set. When both are null it
        // falls back to initendpreinstdate, so a bill with no interest history returns to its
        // initial value.
        if (preInstEndDate == null && instEndDate == null) {
            loanBill.set("endpreinstdate", initEndPreInstDate);
        } else {
            if (preInstEndDate == null) {
                loanBill.set("endpreinstdate", instEndDate);
            } else {
                if (instEndDate == null) {
                    loanBill.set("endpreinstdate", preInstEndDate);
                } else {
                    loanBill.set("endpreinstdate", preInstEndDate.compareTo(instEndDate) > 0 ? preInstEndDate : instEndDate);
                }
            }
        }
    }

    /**
     * 获取放款单最新预提单
     *
     * @return 预提结息日期
     */
    protected Date getPreInstEndDate(DynamicObject loanBill) {
        // Red-written-off pre-interest bills are excluded. The load sorts by prestenddate
        // descending, so index 0 is the latest remaining bill.
        QFilter writeOffStatusFilter = new QFilter("writeoffstatus", "!=", WriteOffStatusEnum.RED_WRITEOFF.getValue())
                .and("sourcebillid", "=", loanBill.getPkValue());
        DynamicObject[] preInterests = TmcDataServiceHelper.load("cfm_preinterestbill", PRE_INTEREST_BILL_SELECT_PROPS, writeOffStatusFilter.toArray(), "prestenddate  desc");
        Date preInstEndDate = null;
        if (EmptyUtil.isNoEmpty(preInterests)) {
            // Takes the latest non-null instenddate among the first bill's entries. The result is
            // null when no bill matches or all of its entry dates are null.
            preInstEndDate = preInterests[0].getDynamicObjectCollection("entrys").stream()
                    .map(v -> v.getDate("instenddate"))
                    .filter(Objects::nonNull)
                    .max(Comparator.naturalOrder())
                    .orElse(null);
        }
        return preInstEndDate;
    }

    protected List<Long> getBillIds(List<DynamicObject> bills) {
        return getBillIds(bills, "id");
    }

    /**
     * propName may be a dotted path such as loancontractbill.id. The resulting list keeps the
     * bills' order and keeps any duplicates.
     */
    protected List<Long> getBillIds(List<DynamicObject> bills, String propName) {
        return bills.stream().map(l -> l.getLong(propName)).collect(Collectors.toList());

    }

}

/*
 * Rebuilds each loan bill's "rateadjust_entry" in memory by clearing it and adding rows again;
 * nothing is saved here. updateRateAdjustList first runs two batch lookups: rate-adjust bills for
 * non-floating bills, and confirmed interest bills for "afterint" bills. It then walks the bills.
 * For floating periods, addFloatRows takes the dates from getResetDates, looks up the reference
 * rate on each date, and moves later effect dates with getAfterIntDate. Every row goes through
 * addRateRow, which RateAdjustHelper also calls, so both helpers number and truncate rows the same
 * way.
 */
package kd.tmc.cfm.common.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.cfm.common.enums.LoanWBTypeEnum;
import kd.tmc.cfm.common.enums.RateAdjustStyleEnum;
import kd.tmc.cfm.common.repository.InterestBillRepository;
import kd.tmc.cfm.common.repository.RateAdjustBillRepository;
import kd.tmc.fbp.common.constant.Constants;
import kd.tmc.fbp.common.enums.InterestTypeEnum;
import kd.tmc.fbp.common.enums.RateSignEnum;
import kd.tmc.fbp.common.helper.MarketDataServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 借款单利率重置列表
 * The list is the loan bill entry "rateadjust_entry": effectdate, rate (annual rate in percent)
 * and floatrate (the floating part of rate), read by LoanBillRateHelper.getRateList.
 */
public class CfmRateAdjustHelper {

    private static final Log logger = LogFactory.getLog(CfmRateAdjustHelper.class);

    /**
     * 重建借款单利率重置列表
     * A floating bill gets one row at startintdate and one per reset date (rateadjustdate, then
     * every rateadjustcycle units of rateadjustcycletype) up to its expiry, each at the reference
     * rate of that date ± ratefloatpoint / 100. With rate style "afterint" a reset takes effect
     * the day after the first settled interest period ending on or after it; resets no settled
     * period has reached are left out. Any other bill gets one row at its start rate, and, when
     * its contract was switched to floating by an audited rate-adjust bill audited after the
     * bill was created, floating rows from that bill's effective date.
     *
     * @param loanBills  借款单
     * @param loanWBType 反写类型
     * @param isFromSch  是否调度调用
     */
    public static void updateRateAdjustList(List<DynamicObject> loanBills, LoanWBTypeEnum loanWBType, boolean isFromSch) {
        logger.info("updateRateAdjustList loanWBType:{}, isFromSch:{}", loanWBType, isFromSch);
        // Looked up once for the whole batch, so the loop needs only one map lookup per bill;
        // bills with no later-audited adjust bill get null.
        Map<Long, DynamicObject> adjustBillMap = getAdjustToFloatBills(loanBills);
        // Only "afterint" bills read interest bills. For any other bill intBillMap gives null, and
        // addFloatRows never passes that null on because it checks isAfterInt first.
        List<Long> afterIntIds = loanBills.stream().filter(l -> RateAdjustStyleEnum.isAfterint(l.getString("rateadjuststyle")))
                .map(l -> l.getLong("id")).collect(Collectors.toList());
        // Skipping the query when no bill is "afterint" keeps intBillMap non-null, so the get
        // below is always safe.
        Map<Long, List<DynamicObject>> intBillMap = afterIntIds.isEmpty() ? Collections.emptyMap()
                : InterestBillRepository.loadComfirmInterestBills(afterIntIds, true, false);

        for (DynamicObject loanBill : loanBills) {
            DynamicObjectCollection rateRows = loanBill.getDynamicObjectCollection("rateadjust_entry");
            // Cleared first so the list is rebuilt, not appended to: running this twice on the
            // same bill gives the same rows.
            rateRows.clear();
            List<DynamicObject> intBills = intBillMap.get(loanBill.getLong("id"));
            Date startIntDate = loanBill.getDate("startintdate");
            // A floating bill uses its own rate settings from startintdate, and the continue keeps
            // it from also getting the fixed start row.
            if (InterestTypeEnum.isFloat(loanBill.getString("interesttype"))) {
                DynamicObject referenceRate = loanBill.getDynamicObject("referencerate");
                // A bill with no reference rate passes a null number, and addFloatRows then writes
                // one start-rate row instead of market rows.
                addFloatRows(loanBill, rateRows, intBills, startIntDate, referenceRate == null ? null : referenceRate.getString("number"),
                        loanBill.getString("ratesign"), loanBill.getBigDecimal("ratefloatpoint"), loanBill.getDate("rateadjustdate"));
                continue;
            }
            // A fixed bill always opens with its start rate and zero float part; floating rows
            // from an adjust bill follow it.
            addRateRow(rateRows, startIntDate, getStartRate(loanBill), BigDecimal.ZERO);
            DynamicObject adjustBill = adjustBillMap.get(loanBill.getLong("id"));
            if (adjustBill != null) {
                Date effectDate = adjustBill.getDate("adjusteffectdate");
                // The head effective date wins, and "entry.ladjusteffectdate" is the fallback.
                // When both are null, addFloatRows adds nothing and the bill keeps only its start
                // row.
                addFloatRows(loanBill, rateRows, intBills, effectDate != null ? effectDate : adjustBill.getDate("entry.ladjusteffectdate"),
                        adjustBill.getString("afterrefrate.number"), adjustBill.getString("afterratesign"),
                        adjustBill.getBigDecimal("afterratefloatpoint"), adjustBill.getDate("rateadjustdate"));
            }
        }
    }

    /**
     * 合同已调整为浮动利率且审核晚于借款单创建的利率调整单，按借款单id
     */
    private static Map<Long, DynamicObject> getAdjustToFloatBills(List<DynamicObject> loanBills) {
        // Floating bills are dropped here, so only a fixed bill can be matched to an
        // adjust-to-floating bill.
        List<DynamicObject> fixedBills = loanBills.stream().filter(l -> !InterestTypeEnum.isFloat(l.getString("interesttype")))
                .collect(Collectors.toList());
        if (fixedBills.isEmpty()) {
            return Collections.emptyMap();
        }
        // Contract ids are made distinct so each contract is queried once; bills that share a
        // contract all map to that contract's adjust bill.
        Map<Long, DynamicObject> contractAdjustMap = RateAdjustBillRepository.getRateAdjustBillByContractIds(
                fixedBills.stream().map(l -> l.getLong("loancontractbill.id")).distinct().collect(Collectors.toList()));
        List<DynamicObject> adjustedBills = fixedBills.stream().filter(l -> contractAdjustMap.containsKey(l.getLong("loancontractbill.id")))
                .collect(Collectors.toList());
        if (adjustedBills.isEmpty()) {
            return Collections.emptyMap();
        }
        // Boolean.TRUE.equals treats a missing id like false, so a bill the repository did not
        // answer for gets no floating rows.
        Map<Long, Boolean> auditLaterMap = RateAdjustBillRepository.getAuditDateLargeCreateTime(adjustedBills);
        // The merge function keeps the first value when a loan bill id appears twice in the input;
        // without it, toMap would throw IllegalStateException on the duplicate key.
        return adjustedBills.stream().filter(l -> Boolean.TRUE.equals(auditLaterMap.get(l.getLong("id"))))
                .collect(Collectors.toMap(l -> l.getLong("id"), l -> contractAdjustMap.get(l.getLong("loancontractbill.id")), (a, b) -> a));
    }

    /**
     * Appends one row per reset date, starting at fromDate, each at the reference rate plus the
     * signed float part. A null fromDate adds nothing, and an empty reference rate number gives a
     * single start-rate row at fromDate.
     */
    private static void addFloatRows(DynamicObject loanBill, DynamicObjectCollection rateRows, List<DynamicObject> intBills,
            Date fromDate, String referRateNumber, String rateSign, BigDecimal rateFloatPoint, Date adjustDate) {
        if (fromDate == null) {
            return;
        }
        if (EmptyUtil.isEmpty(referRateNumber)) {
            addRateRow(rateRows, fromDate, getStartRate(loanBill), BigDecimal.ZERO);
            return;
        }
        // 浮动点数/100，减点为负
        BigDecimal floatRate = BigDecimal.ZERO;
        if (EmptyUtil.isNoEmpty(rateFloatPoint) && EmptyUtil.isNoEmpty(rateSign)) {
            // The result has scale 6 and rounds HALF_UP. For example, 50 points with the subtract
            // sign gives -0.500000, so a reference rate of 3.45 becomes a row rate of 2.95. When
            // the points or the sign are empty, the float part stays 0.
            floatRate = rateFloatPoint.divide(Constants.ONE_HUNDRED, 6, RoundingMode.HALF_UP);
            if (RateSignEnum.SUBTRACT.getValue().equals(rateSign)) {
                floatRate = floatRate.negate();
            }
        }
        boolean isAfterInt = RateAdjustStyleEnum.isAfterint(loanBill.getString("rateadjuststyle"));
        List<Date> resetDates = getResetDates(loanBill, DateUtils.truncateDate(fromDate), adjustDate);
        for (int i = 0; i < resetDates.size(); i++) {
            Date resetDate = resetDates.get(i);
            // The first reset (i = 0) always takes effect on fromDate itself. Later "afterint"
            // resets move to the day after a settled period.
            Date effectDate = i > 0 && isAfterInt ? getAfterIntDate(intBills, resetDate) : resetDate;
            if (effectDate == null) {
                // If no settled period reaches a reset date, none can reach a later one, because
                // the dates ascend; stopping here drops every reset that has not been settled.
                break;
            }
            // The rate is read on the reset date, not on the moved effect date, so an "afterint"
            // row carries the rate fixed when the reset fell due.
            BigDecimal referRate = MarketDataServiceHelper.referRate(referRateNumber, resetDate, false);
            if (EmptyUtil.isEmpty(referRate)) {
                // A reset with no market rate still gets a row, at rate 0, so a later reset date
                // is not merged into the previous row.
                addRateRow(rateRows, effectDate, BigDecimal.ZERO, BigDecimal.ZERO);
            } else {
                addRateRow(rateRows, effectDate, referRate.add(floatRate), floatRate);
            }
        }
    }

    /**
     * The from date, then the adjust date (when after it) or the from date plus one cycle, then
     * one cycle after another, all before the expiry (renewalexpiredate when set).
     * Cycle type codes are read as days when they start with "d", years with "y", else months.
     */
    private static List<Date> getResetDates(DynamicObject loanBill, Date fromDate, Date adjustDate) {
        List<Date> resetDates = new ArrayList<>(8);
        resetDates.add(fromDate);
        // renewalexpiredate replaces expiredate. With neither set, only fromDate is returned and
        // no cycle is applied.
        Date endDate = loanBill.getDate("renewalexpiredate") != null ? loanBill.getDate("renewalexpiredate") : loanBill.getDate("expiredate");
        if (endDate == null) {
            return resetDates;
        }
        int cycle = loanBill.getInt("rateadjustcycle");
        String cycleType = loanBill.getString("rateadjustcycletype");
        int field = Calendar.MONTH;
        if (cycleType != null && cycleType.toLowerCase().startsWith("d")) {
            field = Calendar.DAY_OF_MONTH;
        } else if (cycleType != null && cycleType.toLowerCase().startsWith("y")) {
            field = Calendar.YEAR;
        }
        // The adjust date counts only when it is strictly after fromDate. Otherwise it is ignored
        // and cycles count from fromDate.
        Date baseDate = adjustDate != null && DateUtils.truncateDate(adjustDate).after(fromDate) ? DateUtils.truncateDate(adjustDate) : null;
        if (baseDate != null && baseDate.before(endDate)) {
            resetDates.add(baseDate);
        }
        // A cycle of 0 or less gives no periodic resets, only fromDate and the adjust date.
        if (cycle <= 0) {
            return resetDates;
        }
        // Example: fromDate is the 15th of month 1, the adjust date is the 1st of month 3, the
        // cycle is 3 months and expiry is the end of month 12. The result is the 15th of month 1,
        // then the 1st of months 3, 6, 9 and 12.
        Date cycleBase = baseDate != null ? baseDate : fromDate;
        for (int n = 1; ; n++) {
            Calendar cal = Calendar.getInstance();
            cal.setTime(cycleBase);
            // Each date adds cycle × n to the same base, not one cycle to the previous date, so
            // month ends don't drift. A base on the 31st plus one month clamps to a shorter
            // month's last day, but plus two months lands on the 31st again.
            cal.add(field, cycle * n);
            // The first date on or after the expiry ends the list, so the expiry day itself is
            // never a reset date.
            if (!cal.getTime().before(endDate)) {
                return resetDates;
            }
            resetDates.add(cal.getTime());
        }
    }

    /**
     * 结息后调整：首个结息至日期不早于重置日的已结息单的次日；尚未结息时为null
     */
    private static Date getAfterIntDate(List<DynamicObject> intBills, Date resetDate) {
        if (intBills == null) {
            // A null list means no confirmed interest bill was loaded for this loan, so no
            // "afterint" reset can take effect yet.
            return null;
        }
        // Takes the first match in list order. For example, a reset on the 10th and a settled
        // period ending on the 20th give an effect date of the 21st.
        for (DynamicObject intBill : intBills) {
            Date endIntDate = intBill.getDate("endinstdate");
            if (endIntDate != null && !DateUtils.truncateDate(endIntDate).before(resetDate)) {
                return DateUtils.getNextDay(DateUtils.truncateDate(endIntDate), 1);
            }
        }
        return null;
    }

    private static BigDecimal getStartRate(DynamicObject loanBill) {
        BigDecimal startRate = loanBill.getBigDecimal("startloanrate");
        // Falls back to loanrate when startloanrate is empty.
        return EmptyUtil.isEmpty(startRate) ? loanBill.getBigDecimal("loanrate") : startRate;
    }

    /**
     * 新增一行利率重置记录
     */
    static void addRateRow(DynamicObjectCollection rateRows, Date effectDate, BigDecimal rate, BigDecimal floatRate) {
        DynamicObject rateRow = rateRows.addNew();
        // Set after addNew, so seq is the new row's 1-based position in the collection.
        rateRow.set("seq", rateRows.size());
        // Truncated to the day so the effect date carries no time part; a null date stays null.
        rateRow.set("effectdate", effectDate == null ? null : DateUtils.truncateDate(effectDate));
        rateRow.set("rate", rate);
        rateRow.set("floatrate", floatRate);
    }
}

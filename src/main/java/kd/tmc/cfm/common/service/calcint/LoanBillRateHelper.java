package kd.tmc.cfm.common.service.calcint;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.fbp.common.model.interest.RateExtInfo;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 借款单利率列表
 */
public class LoanBillRateHelper {

    /**
     * 获取借款单利率期间
     * The first period starts at startintdate with startloanrate (loanrate when the start rate is
     * empty). Each row of the rate-adjust list ("rateadjust_entry": effectdate, rate, floatrate)
     * starts a new period; a row dated on or before the current last period replaces that
     * period's rate. Never null, and every rate is non-null.
     *
     * @param loanBill 借款单
     * @return 利率期间, ordered by begin date
     */
    public static List<RateExtInfo> getRateList(DynamicObject loanBill) {
        List<RateExtInfo> rateList = new ArrayList<>(8);
        BigDecimal startRate = loanBill.getBigDecimal("startloanrate");
        if (EmptyUtil.isEmpty(startRate)) {
            startRate = loanBill.getBigDecimal("loanrate");
        }
        Date startIntDate = loanBill.getDate("startintdate");
        rateList.add(buildRateInfo(startIntDate == null ? null : DateUtils.truncateDate(startIntDate), startRate, BigDecimal.ZERO));

        // 利率调整列表按生效日期升序
        List<DynamicObject> rateRows = loanBill.getDynamicObjectCollection("rateadjust_entry").stream()
                .filter(r -> r.getDate("effectdate") != null)
                .sorted(Comparator.comparing(r -> r.getDate("effectdate")))
                .collect(Collectors.toList());
        for (DynamicObject rateRow : rateRows) {
            Date effectDate = DateUtils.truncateDate(rateRow.getDate("effectdate"));
            RateExtInfo lastRate = rateList.get(rateList.size() - 1);
            if (lastRate.getBeginDate() == null || !effectDate.after(lastRate.getBeginDate())) {
                lastRate.setRate(rateRow.getBigDecimal("rate"));
                lastRate.setFloatRate(rateRow.getBigDecimal("floatrate"));
            } else {
                lastRate.setEndDate(DateUtils.getLastDay(effectDate, 1));
                rateList.add(buildRateInfo(effectDate, rateRow.getBigDecimal("rate"), rateRow.getBigDecimal("floatrate")));
            }
        }
        return rateList;
    }

    private static RateExtInfo buildRateInfo(Date beginDate, BigDecimal rate, BigDecimal floatRate) {
        RateExtInfo rateInfo = new RateExtInfo();
        rateInfo.setBeginDate(beginDate);
        rateInfo.setRate(rate);
        rateInfo.setFloatRate(floatRate);
        return rateInfo;
    }
}

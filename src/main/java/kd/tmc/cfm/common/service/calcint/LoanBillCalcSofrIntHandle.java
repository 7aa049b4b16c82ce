package kd.tmc.cfm.common.service.calcint;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.cfm.common.bean.InterestCalcParam;
import kd.tmc.cfm.common.helper.LoanBillHelper;
import kd.tmc.fbp.common.model.interest.IntBillDetailExtInfo;

/**
 * 借款单SOFR计息
 * Segments and periods as in the normal calculation; interest accrues day by day at the param's
 * scale (10), split into benchmark (rate less float) and floating interest.
 */
public class LoanBillCalcSofrIntHandle extends LoanBillCalcNormalIntHandle {

    /**
     * 按日计息，计复利时基准利息按(余额 + 累计利息)计算
     * With compounding (the bill's iscallcompint), the benchmark interest of a day is computed on
     * the balance plus the interest accumulated since param.lastTotalInt; the floating interest is
     * always simple. Each detail records the accumulated interest before and after it.
     */
    @Override
    protected void calcDetailAmount(DynamicObject loanBill, InterestCalcParam param, List<IntBillDetailExtInfo> details) {
        boolean isCompound = LoanBillHelper.isSofr(loanBill);
        int scale = param.getScale();
        BigDecimal totalInt = param.getLastTotalInt() == null ? BigDecimal.ZERO : param.getLastTotalInt();
        for (IntBillDetailExtInfo detail : details) {
            BigDecimal basis = BigDecimal.valueOf(detail.getBasisDay()).multiply(HUNDRED);
            BigDecimal benchmarkRate = detail.getRate().subtract(detail.getFloatRate());
            BigDecimal dayFloatInt = detail.getPrinciple().multiply(detail.getFloatRate()).divide(basis, MathContext.DECIMAL128);
            BigDecimal lastTotalInt = totalInt;
            BigDecimal benchmarkInt = BigDecimal.ZERO;
            BigDecimal floatInt = BigDecimal.ZERO;
            for (int day = 0; day < detail.getDays(); day++) {
                BigDecimal base = isCompound ? detail.getPrinciple().add(totalInt) : detail.getPrinciple();
                BigDecimal dayBenchmarkInt = base.multiply(benchmarkRate).divide(basis, MathContext.DECIMAL128);
                benchmarkInt = benchmarkInt.add(dayBenchmarkInt);
                floatInt = floatInt.add(dayFloatInt);
                totalInt = totalInt.add(dayBenchmarkInt).add(dayFloatInt);
            }
            detail.setBenchmarkInt(benchmarkInt.setScale(scale, RoundingMode.HALF_UP));
            detail.setFloatInt(floatInt.setScale(scale, RoundingMode.HALF_UP));
            detail.setAmount(detail.getBenchmarkInt().add(detail.getFloatInt()));
            detail.setLastTotalInt(lastTotalInt.setScale(scale, RoundingMode.HALF_UP));
            detail.setCurTotalInt(totalInt.setScale(scale, RoundingMode.HALF_UP));
        }
    }
}

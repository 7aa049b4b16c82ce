/*
 * Runs registered write-back handlers in the order they were added, each on the bills its doFiter
 * accepts.
 */
package kd.tmc.cfm.common.service.writeback;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.cfm.common.bean.LoanWriteParam;

/**
 * @Description 借款单写单
 **/
public class LoanBillWriteServiceChain {
    private final List<ILoanBillWriteService> handlers = new ArrayList<>(8);

    /**
     * Handlers are appended, so repeated calls extend the chain, and the same handler added twice
     * runs twice.
     */
    public LoanBillWriteServiceChain addHandler(ILoanBillWriteService... handlerList) {
        handlers.addAll(Arrays.asList(handlerList));
        return this;
    }

    public void doWrite(DynamicObject loanBill, LoanWriteParam param) {
        // Each handler is checked and run before the next, so an earlier handler's changes can
        // affect a later handler's filter.
        handlers.stream().filter(h -> h.doFiter(loanBill, param))
                .forEach(h -> h.doWrite(loanBill, param));
    }

    public void doWrite(List<DynamicObject> loanBills, LoanWriteParam param) {
        for (ILoanBillWriteService handler : handlers) {
            // Filtering happens per handler at its turn, after earlier handlers have already
            // changed the bills. A handler receives only the bills it accepts and is skipped when
            // none remain.
            List<DynamicObject> loanBillLis = loanBills.stream().filter(l -> handler.doFiter(l, param))
                    .collect(Collectors.toList());
            if (!loanBillLis.isEmpty()) {
                handler.doWrite(loanBillLis,param);
            }
        }
    }
}

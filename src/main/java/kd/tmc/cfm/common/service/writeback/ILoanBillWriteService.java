/*
 * Contract for loan bill write-back services: doFiter tells whether a write-back applies to a
 * given bill and parameters, and the two doWrite overloads apply it.
 */
package kd.tmc.cfm.common.service.writeback;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.cfm.common.bean.LoanWriteParam;

public interface ILoanBillWriteService {

    void doWrite(DynamicObject loanBill, LoanWriteParam param);

    void doWrite(List<DynamicObject> loanBill, LoanWriteParam param);

    /**
     * @return 是否执行此次贷款单更新
     */
    boolean doFiter(DynamicObject loanBill, LoanWriteParam param);

}

/*
 * Identifies a loan bill by its own id and its contract id, and carries a contract number and a
 * local-currency conversion rate. The static transfer methods map platform DynamicObject rows one
 * by one into these objects. The ids are fixed at construction and have no setters, while the
 * contract number and the rate can be set later.
 */
package kd.tmc.cfm.common.repository.bean;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * 借款单信息
 */
public class LoanBillDTO {

    /**
     * 借款单id
     */
    private Long loanBillId;

    /**
     * 合同id
     */
    private Long contractId;

    /**
     * 合同号
     */
    private String contractNo;

    /**
     * 本位币汇率
     */
    private BigDecimal convertRate = BigDecimal.ONE;

    public LoanBillDTO(Long loanBillId, Long contractId) {
        this.loanBillId = loanBillId;
        this.contractId = contractId;
    }

    public LoanBillDTO() {
    }

    /**
     * 批量转换：借款转换
     *
     * @param loanBills 动态借款单
     * @return LoanBillDTO 列表
     */
    public static List<LoanBillDTO> transfer(List<DynamicObject> loanBills) {
        // The result has one entry per input row, in input order; an empty input gives an empty
        // list.
        List<LoanBillDTO> list = new ArrayList<>(loanBills.size());
        loanBills.forEach(d -> list.add(buildLoanBillDTO(d)));
        return list;
    }

    /**
     * 批量转换：借款转换
     *
     * @param loanBills 动态借款单
     * @return LoanBillDTO 列表
     */
    public static List<LoanBillDTO> transfer(DynamicObjectCollection loanBills) {
        // Does the same mapping for the platform's DynamicObjectCollection type.
        List<LoanBillDTO> list = new ArrayList<>(loanBills.size());
        loanBills.forEach(d -> list.add(buildLoanBillDTO(d)));
        return list;
    }

    /**
     * Reads the contract id through the dotted property path into the referenced contract.
     */
    private static LoanBillDTO buildLoanBillDTO(DynamicObject loanBill) {
        LoanBillDTO billDTO = new LoanBillDTO(loanBill.getLong("id"), loanBill.getLong("loancontractbill.id"));
        // The rate is copied only when the row was loaded with a convertrate property. Rows
        // queried without it keep the default rate of one.
        if (loanBill.containsProperty("convertrate")) {
            billDTO.setConvertRate(loanBill.getBigDecimal("convertrate"));
        }
        return billDTO;
    }

    public Long getLoanBillId() {
        return loanBillId;
    }

    public Long getContractId() {
        return contractId;
    }

    public String getContractNo() {
        return contractNo;
    }

    public LoanBillDTO setContractNo(String contractNo) {
        this.contractNo = contractNo;
        return this;
    }

    public BigDecimal getConvertRate() {
        return convertRate;
    }

    public LoanBillDTO setConvertRate(BigDecimal convertRate) {
        this.convertRate = convertRate;
        return this;
    }
}

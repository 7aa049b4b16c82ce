package kd.tmc.cfm.common.repository.bean;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.MemoryStore;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class AmountBeansTest {

    @BeforeEach
    void clearStore() {
        MemoryStore.clear();
    }

    @Test
    void e4_amountAndTransferBeans() {
        BillAmountDTO sum = BillAmountDTO.build(new BigDecimal("10"), new BigDecimal("70"))
                .add(BillAmountDTO.build(new BigDecimal("5"), new BigDecimal("35")));
        assertEquals(0, new BigDecimal("15").compareTo(sum.getAmount()));
        assertEquals(0, new BigDecimal("105").compareTo(sum.getConvertAmount()));

        ContractBillAmountSumDTO contractSum = new ContractBillAmountSumDTO(10L);
        assertEquals(BigDecimal.ZERO, contractSum.getDrawedAmt());
        assertEquals(BigDecimal.ZERO, contractSum.getNotRepayAmt());

        DynamicObject contract = new DynamicObject("cfm_loancontractbill");
        contract.set("id", 10L);
        DynamicObject withRate = new DynamicObject("cfm_loanbill");
        withRate.set("id", 1L);
        withRate.set("loancontractbill", contract);
        withRate.set("convertrate", new BigDecimal("7.1"));
        DynamicObject withoutRate = new DynamicObject("cfm_loanbill");
        withoutRate.set("id", 2L);
        withoutRate.set("loancontractbill", 10L);
        SaveServiceHelper.save(new DynamicObject[]{contract, withRate, withoutRate});

        // rows selected without convertrate keep the default rate of one
        List<LoanBillDTO> dtos = LoanBillDTO.transfer(QueryServiceHelper.query("cfm_loanbill",
                "id,loancontractbill.id", new QFilter("id", "in", new Long[]{1L, 2L}).toArray()));
        assertEquals(2, dtos.size());
        assertEquals(Long.valueOf(1L), dtos.get(0).getLoanBillId());
        assertEquals(Long.valueOf(10L), dtos.get(1).getContractId());
        assertEquals(BigDecimal.ONE, dtos.get(0).getConvertRate());

        List<LoanBillDTO> withRates = LoanBillDTO.transfer(QueryServiceHelper.query("cfm_loanbill",
                "id,convertrate,loancontractbill.id", new QFilter("id", "=", 1L).toArray()));
        assertEquals(0, new BigDecimal("7.1").compareTo(withRates.get(0).getConvertRate()));
        assertEquals(Long.valueOf(10L), withRates.get(0).getContractId());

        RepayBillAmountDTO repay = new RepayBillAmountDTO();
        RepayBillAmountDTO.LoanEntry entry = new RepayBillAmountDTO.LoanEntry().setLoanId(1L);
        repay.addLoanEntry(entry);
        repay.addLoanEntry(entry);
        assertEquals(2, repay.getLoanEntrys().size());
        assertNull(repay.getAmount());
    }

    @Test
    void e4_addNullKeepsAmounts() {
        BillAmountDTO dto = BillAmountDTO.build(new BigDecimal("10"), new BigDecimal("70"));
        assertSame(dto, dto.add(null));
        assertEquals(0, new BigDecimal("10").compareTo(dto.getAmount()));
        assertEquals(0, new BigDecimal("70").compareTo(dto.getConvertAmount()));
    }
}

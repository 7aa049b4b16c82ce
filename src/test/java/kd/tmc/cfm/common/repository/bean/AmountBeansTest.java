/*
 * Checks two beans. BillAmountDTO adds amounts and converted amounts pair by pair.
 * LoanBillDTO.transfer turns queried loan-bill rows into DTOs with bill id, contract id and
 * conversion rate. The shared MemoryStore is cleared before each test, so only the rows saved here
 * are found.
 */
package kd.tmc.cfm.common.repository.bean;

import static kd.tmc.cfm.common.CfmTestData.assertAmount;
import static kd.tmc.cfm.common.CfmTestData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.MemoryStore;

class AmountBeansTest {

    @BeforeEach
    void clearStore() {
        MemoryStore.clear();
    }

    @Test
    void e4_amountAndTransferBeans() {
        // Sums pair by pair: amount 10 + 5 = 15 and converted amount 70 + 35 = 105, as checked
        // below.
        BillAmountDTO sum = BillAmountDTO.build(new BigDecimal("10"), new BigDecimal("70"))
                .add(BillAmountDTO.build(new BigDecimal("5"), new BigDecimal("35")));
        // adding null returns the same amounts unchanged
        assertSame(sum, sum.add(null));
        assertAmount("15", sum.getAmount());
        assertAmount("105", sum.getConvertAmount());

        save("cfm_loancontractbill", "id", 10L);
        // Only bill 1 stores a convertrate. The first query below selects no convertrate column,
        // so even bill 1's 7.1 is not seen there.
        save("cfm_loanbill", "id", 1L, "loancontractbill", 10L, "convertrate", new BigDecimal("7.1"));
        save("cfm_loanbill", "id", 2L, "loancontractbill", 10L);

        // rows selected without convertrate keep the default rate of one
        List<LoanBillDTO> dtos = LoanBillDTO.transfer(QueryServiceHelper.query("cfm_loanbill",
                "id,loancontractbill.id", new QFilter("id", "in", new Long[]{1L, 2L}).toArray()));
        assertEquals(2, dtos.size());
        assertEquals(Long.valueOf(1L), dtos.get(0).getLoanBillId());
        // The contract id comes from the dotted loancontractbill.id field, which holds 10 for bill
        // 2.
        assertEquals(Long.valueOf(10L), dtos.get(1).getContractId());
        assertEquals(BigDecimal.ONE, dtos.get(0).getConvertRate());

        List<LoanBillDTO> withRates = LoanBillDTO.transfer(QueryServiceHelper.query("cfm_loanbill",
                "id,convertrate,loancontractbill.id", new QFilter("id", "=", 1L).toArray()));
        // Once convertrate is selected, bill 1's stored 7.1 reaches the DTO.
        assertAmount("7.1", withRates.get(0).getConvertRate());
    }
}

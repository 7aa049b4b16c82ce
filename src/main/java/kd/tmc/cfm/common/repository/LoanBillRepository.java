/*
 * Static query helpers read loan draw bills, mostly from "cfm_loanbill" and in a few methods from
 * "ifm_loanbill", and turn the rows into maps keyed by bill id or by contract id (the
 * loancontractbill field). Most methods build a QFilter on ids, contract ids or bill and confirm
 * status, then run it through QueryServiceHelper or TmcDataServiceHelper. The amount methods add
 * totals across rows and apply the bill's convert rate, and queryLoanBillStatAmount also pulls
 * paid amounts from RepaymentBillRepository and InterestBillRepository.
 * queryLoanBillAmountSumByContractIds gives back a DataSet grouped by contract, which
 * LoanContractBillRepository reads. The class keeps no state apart from two constant field lists.
 */
package kd.tmc.cfm.common.repository;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.util.io.IOUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cfm.common.enums.ConfirmStatusEnum;
import kd.tmc.cfm.common.enums.DataSourceEnum;
import kd.tmc.cfm.common.enums.DrawTypeEnum;
import kd.tmc.cfm.common.enums.RepayStateEnum;
import kd.tmc.cfm.common.helper.LoanBillHelper;
import kd.tmc.cfm.common.repository.bean.BillAmountDTO;
import kd.tmc.cfm.common.repository.bean.ContractBillAmountSumDTO;
import kd.tmc.cfm.common.repository.bean.LoanBillAmountSumDTO;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

public class LoanBillRepository {


    /**
     * Selecting fields of interest_entry returns one row per interest entry, so a bill with three
     * entries yields three rows that repeat its id, contract and convert rate;
     * getLoanIntPlanAmountByContractId relies on this.
     */
    private static final String LOANBILL_ENTRY_INTEREST = "id,loancontractbill,convertrate,interest_entry.interestcalamount,interest_entry.intstate,interest_entry.interesdate";
    /**
     * Every amount comes back in converted terms: drawamount takes convertdrawamt unless that is
     * 0, and the other three are multiplied by convertrate when it is positive, else returned raw.
     * For example, rate 7 and repayamount 100 give 700, and rate 0 gives 100.
     */
    static final String LOANBILL_AMOUNT_FIELDS = "id, loancontractbill, " +
            "case when convertdrawamt = 0 then drawamount else convertdrawamt end as drawamount," +
            "case when convertrate > 0 then convertrate * repayamount else repayamount end as repayamount," +
            "case when convertrate > 0 then convertrate * notrepayamount else notrepayamount end as notrepayamount," +
            "case when convertrate > 0 then convertrate * calculaterateamount else calculaterateamount end as calculaterateamount";

    /**
     * 获取提款单基本信息
     * @param loanBillId
     * @return
     */
    public static DynamicObject loadSingle(Long loanBillId){
        // Loads the whole bill object by id rather than a projection of chosen columns.
        return TmcDataServiceHelper.loadSingle(loanBillId, "cfm_loanbill");
    }

    public static DynamicObjectCollection queryLoanBillByIds(Collection<Long> loanBillIds, String selectFields){
        QFilter qFilter = new QFilter("id", "in", loanBillIds);
        return QueryServiceHelper.query("cfm_loanbill", selectFields, qFilter.toArray());
    }

    public static Map<Long, DynamicObject> getLoanBillByIds(Collection<Long> loanBillIds, String selectFields){
        // The check matches exact tokens after splitting on commas, with no trimming. "billno,id"
        // finds id, while "billno, id" has the token " id" and gets "id," added in front.
        if(Arrays.stream(selectFields.split(",")).noneMatch(s -> s.equals("id"))){
            selectFields = "id,"+selectFields;
        }
        DynamicObjectCollection colls = queryLoanBillByIds(loanBillIds, selectFields);
        // Collectors.toMap throws on a duplicate id, so selectFields must hold only header fields;
        // an entry field would return several rows for the same bill.
        return colls.stream().collect(Collectors.toMap(d -> d.getLong("id"),
                d-> d));
    }

    public static Map<Long, DynamicObject> getLoanBillByFilter(QFilter qFilter, String selectFields){
        if(Arrays.stream(selectFields.split(",")).noneMatch(s -> s.equals("id"))){
            selectFields = "id,"+selectFields;
        }
        DynamicObjectCollection colls = QueryServiceHelper.query("cfm_loanbill", selectFields, qFilter.toArray());
        return colls.stream().collect(Collectors.toMap(d -> d.getLong("id"),
                d-> d));
    }

    /**
     * 通过提款单id获取提款单币种兑换汇率
     * @param loanBillIds 提款单id
     * @return
     */
    public static Map<Long, BigDecimal> getLoanBillConvertRate(Collection<Long> loanBillIds){
        DynamicObjectCollection loanBills = queryLoanBillByIds(loanBillIds, "id,convertrate");
        // The rate for each row comes from LoanBillHelper.getConvertRate, so the map holds
        // whatever that helper derives from convertrate and not always the raw column.
        return loanBills.stream().collect(Collectors.toMap(d -> d.getLong("id"), LoanBillHelper::getConvertRate));
    }

    public static Map<Long, LoanBillAmountSumDTO> queryLoanBillRepayAmount(List<Long> loanBillIds){
        // Principal only: fills paid and unpaid principal and leaves the interest amounts unset.
        return queryLoanBillStatAmount(loanBillIds, Boolean.TRUE, Boolean.FALSE);
    }

    public static Map<Long, LoanBillAmountSumDTO> queryLoanBillInterestAmount(List<Long> loanBillIds){
        // Interest only: fills paid and unpaid interest and leaves the principal amounts unset.
        return queryLoanBillStatAmount(loanBillIds, Boolean.FALSE, Boolean.TRUE);
    }

    public static Map<Long, LoanBillAmountSumDTO> queryLoanBillStatAmount(List<Long> loanBillIds){
        // Fills both principal and interest figures for each bill.
        return queryLoanBillStatAmount(loanBillIds, Boolean.TRUE, Boolean.TRUE);
    }

    /**
     * Builds one LoanBillAmountSumDTO per bill that is found. Ids that match no bill are absent
     * from the result rather than mapped to an empty DTO.
     */
    private static Map<Long, LoanBillAmountSumDTO> queryLoanBillStatAmount(List<Long> loanBillIds, boolean isQueryRepayAmount, boolean isQueryIntAmount){
        Map<Long, LoanBillAmountSumDTO> result = new HashMap<>(loanBillIds.size());
        QFilter qFilter = new QFilter("id", "in", loanBillIds);
        String selectFields = "id,loancontractbill,convertrate";
        if(isQueryRepayAmount){
            selectFields+=",drawamount,convertdrawamt";
        }
        if(isQueryIntAmount){
            // Adding this entry field makes the query return one row per interest entry, which is
            // why the rows are grouped by id below.
            selectFields+=",interest_entry.interestcalamount";
        }
        DynamicObjectCollection loanBillColl = QueryServiceHelper.query("cfm_loanbill", selectFields, qFilter.toArray());
        Map<Long, List<DynamicObject>> loanBillMap = loanBillColl.stream().collect(Collectors.groupingBy(d -> d.getLong("id")));

        for(Map.Entry<Long, List<DynamicObject>> entry : loanBillMap.entrySet()){
            Long loanBillId = entry.getKey();
            List<DynamicObject> loanBills = entry.getValue();
            // Header fields are the same on every row of a group, so the first row supplies the
            // contract id, the rate and the draw amounts.
            DynamicObject loanBill = loanBills.get(0);
            LoanBillAmountSumDTO dto = new LoanBillAmountSumDTO(loanBillId, loanBill.getLong("loancontractbill"));
            BigDecimal convertRate = LoanBillHelper.getConvertRate(loanBill);
            if(isQueryRepayAmount) {
                // The repayment totals are fetched for the whole id list, and only this bill's
                // entry is used. A bill with no repayments gets an empty BillAmountDTO, so the
                // subtraction below still has an operand.
                Map<Long, BillAmountDTO> repayAmountMap = RepaymentBillRepository.getRepayAmountByLoanBillIds(loanBillIds);
                BillAmountDTO repayAmount = repayAmountMap.get(loanBillId);
                dto.setPayedPrinAmt(repayAmount != null ? repayAmount : new BillAmountDTO());

                BigDecimal drawAmount = loanBill.getBigDecimal("drawamount");
                BigDecimal convertDrawAmount = loanBill.getBigDecimal("convertdrawamt");
                // When EmptyUtil reports the stored converted draw amount empty, it is derived
                // from the rate. Example: drawamount 1000 and rate 0.5 give 500.
                convertDrawAmount = EmptyUtil.isEmpty(convertDrawAmount) ? drawAmount.multiply(convertRate) : convertDrawAmount;
                BillAmountDTO payedPrinAmt = dto.getPayedPrinAmt();
                // Unpaid principal is the draw minus what has been paid, kept in both the bill
                // currency and the converted currency. Example: draw 1000 with 400 paid gives 600.
                dto.setUnpayPrinAmt(BillAmountDTO.build(drawAmount.subtract(payedPrinAmt.getAmount()),
                        convertDrawAmount.subtract(payedPrinAmt.getConvertAmount())));
            }
            if(isQueryIntAmount){
                Map<Long, BillAmountDTO> intAmountMap = InterestBillRepository.getInterestAmountByLoanBillIds(loanBillIds);
                BillAmountDTO intAmount = intAmountMap.get(loanBillId);
                dto.setPayedIntAmt(intAmount != null ? intAmount : new BillAmountDTO());

                BillAmountDTO payedIntAmt = dto.getPayedIntAmt();
                // Adds interestcalamount over all entry rows of the bill. For example, entries of
                // 10 and 20 give 30.
                BigDecimal totalIntAmount = loanBills.stream()
                        .map(d -> d.getBigDecimal("interest_entry.interestcalamount"))
                        .reduce(BigDecimal.ZERO, BigDecimal::add);
                // Unlike principal, converted interest is always derived by multiplying by the
                // rate. Total 30 at rate 2 gives 60.
                BigDecimal convertTotalIntAmount = totalIntAmount.multiply(convertRate);

                // Unpaid interest is the planned total minus the paid interest found in
                // InterestBillRepository, in both currencies.
                dto.setUnpayIntAmt(BillAmountDTO.build(totalIntAmount.subtract(payedIntAmt.getAmount()),
                        convertTotalIntAmount.subtract(payedIntAmt.getConvertAmount())));
            }

            result.put(loanBillId, dto);
        }
        return result;
    }

    /**
     * 获取合同关联提款单id
     * @param contractIds 合同ids
     * @return
     */
    public static Map<Long, List<Long>> getLoanBillIdByContractId(Set<Long> contractIds){
        // No bill or confirm status filter applies here, unlike queryLoanBillByContractIds.
        // Contracts without bills are absent from the returned map.
        QFilter qFilter = new QFilter("loancontractbill", "in", contractIds);
        DynamicObjectCollection loanBills = QueryServiceHelper.query("cfm_loanbill",
                "loancontractbill,id", qFilter.toArray());
        return loanBills.stream().collect(Collectors.groupingBy(d -> d.getLong("loancontractbill"),
                Collectors.mapping(d -> d.getLong("id"), Collectors.toList())));
    }

    private static DynamicObjectCollection queryLoanBillByContractIds(Set<Long> contractIds, String selectFields){
        // Passes null for the exclusion list, so no bill is excluded.
        return queryLoanBillByContractIds(contractIds, null, selectFields);
    }

    private static DynamicObjectCollection queryLoanBillByContractIds(Collection<Long> contractIds, List<Long> excludeLoanBillIds, String selectFields){
        // Only bills that are both audited and confirmed count toward contract-level figures.
        QFilter qFilter = new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue())
                .and("confirmstatus", "=", ConfirmStatusEnum.YETCONFIRM.getValue())
                .and("loancontractbill", "in", contractIds);
        // The "not in" clause is added only for a non-empty list, so null and empty both mean
        // exclude nothing.
        if(EmptyUtil.isNoEmpty(excludeLoanBillIds)){
            qFilter.and("id", "not in", excludeLoanBillIds);
        }
        return QueryServiceHelper.query("cfm_loanbill",
                selectFields,
                qFilter.toArray());
    }

    /**
     * 获取合同关联的已审核、已确认提款单信息
     * @param contractIds 合同id
     * @param selectFields 查询字段
     * @return
     */
    public static Map<Long, List<DynamicObject>> getLoanBillByContractId(Set<Long> contractIds, String selectFields){
         // This substring test keeps the grouping key present in the select list; grouping would
         // fail without it.
         if(!selectFields.contains("loancontractbill")){
             selectFields += "," + "loancontractbill";
         }
        DynamicObjectCollection loanBills = queryLoanBillByContractIds(contractIds, selectFields);
        return loanBills.stream().collect(Collectors.groupingBy(d -> d.getLong("loancontractbill")));
    }

    /**
     * 根据合同id获取合同关联已审核、已确认提款单提款金额
     * @param contractIds 合同id
     * @return
     */
    public static Map<Long, BigDecimal> queryDrawAmountByContractIds(Set<Long> contractIds){
        DynamicObjectCollection colls = queryLoanBillByContractIds(contractIds, "loancontractbill,convertdrawamt");
        // Adds convertdrawamt per contract over audited, confirmed bills, starting from zero.
        Map<Long, BigDecimal> map =  colls.stream().collect(Collectors.groupingBy(i -> i.getLong("loancontractbill"),
                Collectors.mapping(d -> d.getBigDecimal("convertdrawamt"), Collectors.reducing(BigDecimal.ZERO, BigDecimal::add))));

        // Contracts with no qualifying bill still get an entry of zero, so callers never see a
        // null total.
        contractIds.forEach(d -> map.putIfAbsent(d, BigDecimal.ZERO));

        return map;
    }

    /**
     * 根据合同Id获取提款类型不为结清提款单ID
     * @param contractIds 合同ID
     * @return
     */
    public static Map<Long, Set<Long>> queryNotCloseLoanBillIds(Set<Long> contractIds){
        // Groups by sourcebillid rather than loancontractbill, applies no status filter, and
        // leaves out only bills whose drawtype is CLOSEOUT.
        QFilter qFilter = new QFilter("sourcebillid", "in", contractIds).and("drawtype", "!=", DrawTypeEnum.CLOSEOUT.getValue());
        DynamicObjectCollection colls = QueryServiceHelper.query("cfm_loanbill", "id,sourcebillid", qFilter.toArray());
        return colls.stream().collect(Collectors.groupingBy(l -> l.getLong("sourcebillid"),
                Collectors.mapping(l -> l.getLong("id"), Collectors.toSet())));
    }

    /**
     * Sums interest-plan amounts per contract, converted by each bill's rate and split by whether
     * the entry's intstate counts as paid. Example: entries of 100 paid and 50 unpaid at rate 2
     * give paid 200 and unpaid 100.
     */
    public static Map<Long, ContractBillAmountSumDTO> getLoanIntPlanAmountByContractId(Collection<Long> contractIds, List<Long> excludeLoanBillIds){
        Map<Long, ContractBillAmountSumDTO> map = new HashMap<>(contractIds.size());

        // Each returned row is a single interest entry of an audited, confirmed bill, minus the
        // bills listed in excludeLoanBillIds.
        DynamicObjectCollection colls = queryLoanBillByContractIds(contractIds, excludeLoanBillIds, LOANBILL_ENTRY_INTEREST);
        Map<Long, List<DynamicObject>> contractMap = colls.stream().collect(Collectors.groupingBy(c -> c.getLong("loancontractbill")));

        for(Map.Entry<Long, List<DynamicObject>> entry : contractMap.entrySet()){
            Long contractId = entry.getKey();
            ContractBillAmountSumDTO statAmtInfo = new ContractBillAmountSumDTO(contractId);
            // The same list as entry.getValue(), so it is never empty for a key that came from
            // grouping.
            List<DynamicObject> intPlans = contractMap.get(contractId);
            BigDecimal payedIntAmt = BigDecimal.ZERO;
            BigDecimal unpayIntAmt = BigDecimal.ZERO;
            if(EmptyUtil.isNoEmpty(intPlans)){
                for(DynamicObject intPlan : intPlans){
                    // Each bill's own rate is applied to each entry, so bills in different
                    // currencies are added in converted terms.
                    BigDecimal intAmt = intPlan.getBigDecimal("interest_entry.interestcalamount").multiply(LoanBillHelper.getConvertRate(intPlan));
                    if(RepayStateEnum.isPayed(intPlan.getString("interest_entry.intstate"))){
                        payedIntAmt = payedIntAmt.add(intAmt);
                    } else {
                        unpayIntAmt = unpayIntAmt.add(intAmt);
                    }
                }
            }
            statAmtInfo.setPayedIntAmt(payedIntAmt).setUnpayIntAmt(unpayIntAmt);
            map.put(contractId, statAmtInfo);
        }

        // Contracts with no qualifying rows get a DTO carrying only the contract id, so every
        // requested id has a value.
        contractIds.forEach(d -> map.putIfAbsent(d, new ContractBillAmountSumDTO(d)));
        return map;
    }

    /**
     * A non-null filter replaces the default audited-and-confirmed condition instead of adding to
     * it. The contract id restriction always applies. The returned DataSet holds one row per
     * contract with the four summed columns from LOANBILL_AMOUNT_FIELDS.
     */
    public static DataSet queryLoanBillAmountSumByContractIds(Collection<Long> contractIds, QFilter filter){
        QFilter qFilter = new QFilter("loancontractbill", "in", contractIds);
        if(filter != null){
            qFilter.and(filter);
        } else {
            qFilter.and("billstatus", "=", BillStatusEnum.AUDIT.getValue())
                    .and("confirmstatus", "=", ConfirmStatusEnum.YETCONFIRM.getValue());
        }
        DataSet dataSet = QueryServiceHelper.queryDataSet("getContractBillAmountSum",
                "cfm_loanbill",
                LOANBILL_AMOUNT_FIELDS,
                qFilter.toArray(), null);
        // The grouped result goes back to the caller, who must close it, as
        // LoanContractBillRepository.getContractBillAmountSum does. The finally block closes only
        // the source query.
        try{
            return dataSet.groupBy(new String[]{"loancontractbill"})
                    .sum("drawamount")
                    .sum("repayamount")
                    .sum("notrepayamount")
                    .sum("calculaterateamount")
                    .finish();
        } finally {
            IOUtils.closeQuietly(dataSet);
        }
    }

    /**
     * 选择器：银行与可用授信
     * @param contractId
     * @return
     */
    public static DynamicObjectCollection getBanksCreditByContractId(Long contractId){
        // A bill with several syndicate entries yields several rows with the same id. Entries with
        // no credit limit are filtered out.
        return QueryServiceHelper.query("cfm_loanbill", "id,banksyndicate_entry.e_bankcreditlimit",
                //合同,提款协议状态:已提交,已审核
                new QFilter("loancontractbill","=",contractId)
                        .and("billstatus","in", new String[]{BillStatusEnum.SUBMIT.getValue(),BillStatusEnum.AUDIT.getValue()})
                        .and(QFilter.isNotNull("banksyndicate_entry.e_bankcreditlimit"))
                        .toArray());
    }

    /**
     * 通过合同获取提款单
     * @param contractId 合同
     * @return
     */
    public static DynamicObject[] getLoanBillByContractId(Long contractId){
        // Loads full objects limited to the listed fields, for audited and confirmed bills only.
        QFilter filter = new QFilter("loancontractbill", "=", contractId)
                .and("billstatus", "=", BillStatusEnum.AUDIT.getValue())
                .and("confirmstatus", "=", ConfirmStatusEnum.YETCONFIRM.getValue());
        return TmcDataServiceHelper.load("cfm_loanbill",
                "id, bizdate, drawamount, accountbank, loaneracctbank, datasource", filter.toArray());
    }

    /**
     * 通过自动提款生成的提款单
     * @param contractId 合同id
     * @param dataSource 数据来源
     * @return
     */
    public static DynamicObject getAutoDrawByContractId(Object contractId, String dataSource){
        // The data source decides which entity to read. The filter finds a bill that is still
        // saved and not yet confirmed, read from cache.
        String entity = DataSourceEnum.isIfm(dataSource) ? "ifm_loanbill" : "cfm_loanbill";
        QFilter filter = new QFilter("loancontractbill", "=", contractId)
                .and("confirmstatus", "!=", ConfirmStatusEnum.YETCONFIRM.getValue())
                .and("billstatus", "=", BillStatusEnum.SAVE.getValue());
        return TmcDataServiceHelper.loadSingleFromCache(entity, filter.toArray());
    }

    /**
     * 通过提款申请单获取提款单
     * @param drawApplyId 提款申请Id
     * @return
     */
    public static Object[] queryLoanBillIdByDrawApply(Long drawApplyId){
        QFilter applyFilter = new QFilter("drawapplybill", "=", drawApplyId);
        DynamicObject loanBill = QueryServiceHelper.queryOne("cfm_loanbill", "id", applyFilter.toArray());
        // Returns a one-element array holding the id, or null when no bill references this draw
        // apply.
        return EmptyUtil.isNoEmpty(loanBill) ? new Object[]{loanBill.getLong("id")} : null;
    }

    /**
     * 获取提款单
     * @param loanBillId
     * @return
     */
    public static DynamicObject getLoanBillById(Long loanBillId){
        // A read-only projection of header fields for one bill, null when the id does not exist.
        String selects = "id, billno, drawtype, datasource, startintdate, expiredate, isvoucher, lastrepaydate, " +
                "endinstdate, endpreinstdate, renewalexpiredate, confirmstatus, billstatus";
        return QueryServiceHelper.queryOne("cfm_loanbill", selects, new QFilter[]{new QFilter("id", "=", loanBillId)});
    }


    public static DynamicObject getLoanBillBySelectId(Long loanBillId){
        // Unlike getLoanBillById, this loads a DynamicObject through TmcDataServiceHelper with the
        // listed fields.
        String selects = "id, drawtype, datasource, repaymentway, interesttype, loanrate, productfactory, loantype, loantype, creditortype, org, creditorg";
        return TmcDataServiceHelper.loadSingle(loanBillId, "cfm_loanbill", selects);
    }

    public static DynamicObjectCollection getLoanBillByIds(List<Long> loanIds) {
        String selects = String.join(",", "id", "billno", "endinstdate", "lastpayinstdate", "startintdate", "expiredate", "renewalexpiredate", "interestsettledplan", "startloanrate");
        // The entity name is resolved through EntityMetadataCache instead of being passed as a
        // literal string.
        return QueryServiceHelper.query(EntityMetadataCache.getDataEntityType("cfm_loanbill").getName(), selects,
                new QFilter[]{new QFilter("id", "in", loanIds)});
    }

    /**
     * Reads "ifm_loanbill", not "cfm_loanbill", keeping audited bills whose drawtype is DRAWED,
     * PARTPAYMENT or ALLPAYMENT.
     */
    public static DynamicObject[] getLoanBillsByPayInt(Object[] loanIds){
        QFilter filter = new QFilter("id", "in", loanIds);
        filter = filter.and(new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue()));
        filter = filter.and(new QFilter("drawtype", "in", Arrays.asList(DrawTypeEnum.DRAWED.getValue(),
                DrawTypeEnum.PARTPAYMENT.getValue(), DrawTypeEnum.ALLPAYMENT.getValue())));
        String selects = "id, currency, org, loancontractbill, contractno, billno, name, settlecenter, creditortype, creditorg, datasource";
        return TmcDataServiceHelper.load("ifm_loanbill", selects, filter.toArray());
    }

    public static DynamicObject[] getLoanBillById(List<Object> loanBillIds, String queryFields){
        // Reads "ifm_loanbill" by id with the fields the caller supplies.
        return TmcDataServiceHelper.load("ifm_loanbill", queryFields, new QFilter[]{new QFilter("id", "in", loanBillIds)});
    }
}

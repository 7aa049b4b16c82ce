/*
 * Gathers shared repayment-bill logic for the loan module. It checks the repayment date against
 * linked loan bills and picks interest push operations and loan entity names. It builds interest
 * results either from a loan's stored installment interest rows or from InterestCalcHelper. It
 * releases and restores guarantee usage when repayments are audited or unaudited, and spreads a
 * repayment across syndicated-bank rows. The syndicated path runs setSlBankRepayDefaultEntrys,
 * then setSlBankRepayEntrys, which reads prior repayments through getRepaySlBankDs, totals them
 * per loan and bank with getRepaySlBanks, and calls setSlbaneRepayAmount once per loan bill. Every
 * method is static and there are no fields; work is done on the DynamicObject rows passed in.
 */
package kd.tmc.cfm.common.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cfm.common.bean.InterestCalcRequest;
import kd.tmc.cfm.common.enums.BizTypeEnum;
import kd.tmc.cfm.common.enums.DataSourceEnum;
import kd.tmc.cfm.common.enums.LoanTypeEnum;
import kd.tmc.cfm.common.enums.SlBankRoleEnum;
import kd.tmc.fbp.common.constant.Constants;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.enums.InterTypeEnum;
import kd.tmc.fbp.common.enums.RepaymentWayEnum;
import kd.tmc.fbp.common.helper.GuaranteeUseHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.model.guaranteeuse.GuaranteeUseReturnBean;
import kd.tmc.fbp.common.model.interest.IntBillDetailInfo;
import kd.tmc.fbp.common.model.interest.IntBillExtInfo;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

import org.apache.commons.lang3.tuple.Pair;

/**
 * @description: 还款单公共方法类
 */
public class RepaymentbillHelper {

    /**
     * 校验实际还款日期
     * 
     * @param repayBill 还款单
     * @param repayDate 还款日期
     * @param compareField 比较字段
     * @return 最大值日期
     */
    public static String checkRepayDate(DynamicObject repayBill, Date repayDate, String compareField) {
    	// 借款单的比较字段
    	DynamicObjectCollection loans = repayBill.getDynamicObjectCollection("loans");
		// Rows without a linked loan bill, or whose loan bill has no value in compareField, are
		// dropped before taking the maximum, so an empty or fully blank loans collection yields no
		// date and passes the check.
		Optional<Date> maxLastDateOp = loans.stream().map(o -> Optional.ofNullable(o.getDynamicObject("e_loanbill"))
				.map(r -> r.getDate(compareField))).filter(r -> r.isPresent()).map(r -> r.get()).max(Date::compareTo);
		// 与借款单最大日期比较
		if (maxLastDateOp.isPresent()) {
			Date maxLastDate = maxLastDateOp.get();
			// 还款日期小于借款最大日期，提示
			if (repayDate.before(maxLastDate)) {
				// Example: loan dates on day 2 and day 5 with a repayment on day 4 return day 5 as
				// yyyy-MM-dd; a repayment on day 5 or later falls through to the empty string.
				return DateUtils.formatString(maxLastDate, "yyyy-MM-dd");
			}
		}
		// An empty string means the date passed; callers get a non-empty value only when the
		// repayment date is earlier than the latest loan date.
		return "";
    	
    }
    


    /**
     * 借款处理计息操作入参
     * 
     * @param type
     * @return
     */
    public static String getLoanPushInterestOp(String type) {
        // Bond loans use the bond interest operation, entrusted and EC loans share the org
        // operation, and every other type, including null, falls back to the bank operation.
        if (BizTypeEnum.BOND.getValue().equals(type)) {
            return "bondinterestpushandsave";
        } else if (BizTypeEnum.ENTRUST.getValue().equals(type)
            || BizTypeEnum.EC.getValue().equals(type)) {
            return "orginterestpushandsave";
        }
        return "bankinterestpushandsave";
    }


    /**
     * 根据业务类型获取借款单实体名
     * 
     * @param type
     * @return
     */
    public static String getLoanEntryName(String type) {
        // Only the bond business type has its own loan entity; any other or null type maps to the
        // general loan bill entity.
        if (BizTypeEnum.BOND.getValue().equals(type)) {
            return "cfm_loanbill_bond";
        }
        return "cfm_loanbill";
    }

    /**
     * Computes the interest due when bizBill repays loanBill. Installment repayment ways, checked
     * on the product factory and then on the bill's own repayment way, read the interest already
     * stored on the loan for its earliest unpaid plan row. Other ways call InterestCalcHelper: a
     * partial repayment, where repayAmount differs from the loan's notrepayamount, computes
     * interest on that amount up to repayDate, while a full repayment computes from the day after
     * the last interest end date. Returns null when an installment loan has no unpaid plan row or
     * no matching stored interest.
     */
    public static IntBillExtInfo getIntBillInfo(DynamicObject bizBill, DynamicObject loanBill,
        Date repayDate, BigDecimal repayAmount) {
        DynamicObject factory = bizBill.getDynamicObject("productfactory");
        Long soucreId = loanBill.getLong("id");
        String repayWay = bizBill.getString("repaymentway");
        if ((factory != null && checkRepayWay(factory.getString("repaymentmode")))
            || (repayWay != null && checkRepayWay(repayWay))) {
            // 分期借款源借款单
            String entrySeq = getRepaySeqNo(soucreId);
            // 如果需要计息的话，则需要查询
            if (EmptyUtil.isNoEmpty(entrySeq)) {
                // The plan row's seq is used as the lookup key: only an interest_entry row whose
                // interestseq equals this string is read.
                return getLoanRepayIntBillInfo(loanBill, entrySeq);
            }
        } else {
        	BigDecimal notRepayAmt = loanBill.getBigDecimal("notrepayamount");
        	// Example: notrepayamount 1000 with repayAmount 400 takes the partial branch;
        	// repayAmount 1000 skips it. compareTo ignores scale, so 1000.00 counts as equal to
        	// 1000.
        	if(repayAmount.compareTo(notRepayAmt) != 0) {
            	return InterestCalcHelper.callInt(loanBill, repayDate, repayAmount);
            }
            Date lastEndIntDate = loanBill.getDate("endinstdate");
            if(EmptyUtil.isNoEmpty(lastEndIntDate)) {
            	// Interest is already settled through endinstdate, so the new period starts one
            	// day later; with no prior end date the null start is passed on unchanged to the
            	// request builder.
            	lastEndIntDate = DateUtils.getNextDay(lastEndIntDate, 1);
            }
            return InterestCalcHelper.callInt(InterestCalcRequest.build(loanBill, lastEndIntDate, repayDate));
        }
        // Reached only on the installment path when no unpaid plan row exists.
        return null;
    }

    /**
     * Builds interest info from the loan's stored interest row whose interestseq matches, taking
     * the total from interestcalamount and the business date from interesdate, then filling
     * per-period details from its sub-rows. Returns null both when no row matches and when the
     * matched row has no sub-rows, so callers cannot tell these cases apart. initExtDetails runs
     * after setDetails and receives the list just set.
     */
    public static IntBillExtInfo getLoanRepayIntBillInfo(DynamicObject loandBill,
        String interestSeq) {
        IntBillExtInfo info = null;
        DynamicObject interestEntry =
            loandBill.getDynamicObjectCollection("interest_entry").stream()
                .filter(o -> interestSeq.equals(o.getString("interestseq"))).findFirst()
                .orElse(null);
        if (interestEntry == null) {
            return info;
        }
        info = new IntBillExtInfo();
        info.setAmount(interestEntry.getBigDecimal("interestcalamount"));
        info.setBizDate(interestEntry.getDate("interesdate"));

        DynamicObjectCollection interestSubentry =
            interestEntry.getDynamicObjectCollection("interest_subentry");
        if (EmptyUtil.isEmpty(interestSubentry)) {
            return null;
        }
        info.setDetails(getDetailIntBill(interestSubentry));
        info.initExtDetails(info.getDetails());
        return info;
    }

    /**
     * 获取阶段计息子单据信息
     * 
     * @param interestSubentry
     * @return
     */
    private static List<IntBillDetailInfo> getDetailIntBill(
        DynamicObjectCollection interestSubentry) {

        List<IntBillDetailInfo> infoLists = new ArrayList<>(interestSubentry.size());
        IntBillDetailInfo info = null;
        // One detail per sub-row, in the collection's order, each carrying its own dates, day
        // count, principal, rate and day basis.
        for (DynamicObject entry : interestSubentry) {
            info = new IntBillDetailInfo();
            info.setBeginDate(entry.getDate("intereststartdate"));
            info.setEndDate(entry.getDate("interestenddate"));
            info.setDays(entry.getInt("interestdate"));
            info.setAmount(entry.getBigDecimal("interestamount"));
            info.setRate(entry.getBigDecimal("interestrate"));
            info.setPrinciple(entry.getBigDecimal("interestbalance"));
            info.setBasisDay(entry.getInt("interestdays"));
            // valueOf needs interestway to hold the exact name of an InterTypeEnum constant; any
            // other string throws IllegalArgumentException and null throws NullPointerException.
            info.setIntType(InterTypeEnum.valueOf(entry.getString("interestway")));
            infoLists.add(info);
        }
        return infoLists;
    }

    /**
     * 校验还款方式
     * 
     * @param way
     * @return
     */
    public static boolean checkRepayWay(String way) {
        // Only the three installment ways listed here count; null or any other value returns
        // false.
        if (RepaymentWayEnum.debx.getValue().equals(way)
            || RepaymentWayEnum.debj.getValue().equals(way)
            || RepaymentWayEnum.dbdx.getValue().equals(way)) {
            return true;
        }
        return false;
    }

    /**
     * 获取借款分录序号
     * 
     * @param LoandBillId
     * @return
     */
    public static String getRepaySeqNo(Long LoandBillId) {
        // The unpaid-amount condition is applied again in memory below, so only rows with
        // enotrepayamount above zero are candidates whatever plan rows the load returns.
        DynamicObject[] bills = TmcDataServiceHelper.load("cfm_loanbill",
            "id,repayplan_entry.exrepaymentdate,repayplan_entry.enotrepayamount,repayplan_entry.seq",
            new QFilter[] {new QFilter("id", "=", LoandBillId),
                new QFilter("repayplan_entry.enotrepayamount", ">", 0)});
        if (!EmptyUtil.isEmpty(bills)) {
            // Filtering on a single id yields at most one bill, so only the first element is read.
            DynamicObjectCollection entrys = bills[0].getDynamicObjectCollection("repayplan_entry");
            // 获取到还款计划
            Set<DynamicObject> entrySets =
                entrys.stream().filter(o -> o.getBigDecimal("enotrepayamount").compareTo(BigDecimal.ZERO) > 0).collect(Collectors.toSet());
            if (entrySets != null && entrySets.size() > 0) {
                // 获取还款计划
                DynamicObject entry = entrySets.stream()
                    .sorted(Comparator.comparing(c -> c.getDate("exrepaymentdate"))).findFirst()
                    .orElseGet(null);
                // Among unpaid rows the one with the earliest expected repayment date wins and its
                // seq is returned as a string; for example, unpaid seq 2 due before unpaid seq 3
                // gives "2".
                if (entry != null) {
                    return entry.getString("seq");
                }
            }
        }
        // Null means the loan was not found or has no unpaid plan row.
        return null;
    }


    /**
     * 还款单审核解占担保额度
     * 
     * @param dataEntities
     */
    public static void returnGuaranteeUse(DynamicObject[] dataEntities) {
        // Null or empty input releases nothing and skips the guarantee helper call.
        if (EmptyUtil.isEmpty(dataEntities)) {
            return;
        }
        // The first bill's datasource decides bond handling for the whole batch, so mixed data
        // sources in one call are all treated like the first.
        boolean isBond = DataSourceEnum.isBond(dataEntities[0].getString("datasource"));

        // 获取借款单关联信息
        String selectProps = "id,sourcebillid,creditortype,creditor,currency";
        if (isBond) {
            // Bond loans also need the drawn amount and investor rows for the per-investor split
            // further down.
            selectProps += ",drawamount,investor_entry,investor_entry.e_investortype,investor_entry.e_investorid,investor_entry.e_avalinvestamt";
        }
        List<Long> loanIdSet = new ArrayList<>(getLoanBillIds(Arrays.asList(dataEntities)));

        // Loan bills are loaded once for the batch and then looked up by id inside the loops.
        Map<Long, DynamicObject> loanBillMap =
            TmcDataServiceHelper.loadDataAndMapById("cfm_loanbill_bond", selectProps, loanIdSet);

        Map<Long, Long> loanContractIdMap = new HashMap<>(loanBillMap.size());
        Map<Long, String> creditorIdMap = new HashMap<>(loanBillMap.size());
        for (Map.Entry<Long, DynamicObject> entry : loanBillMap.entrySet()) {
            Long loanBillId = entry.getKey();
            DynamicObject loanBill = entry.getValue();
            Long contractId = loanBill.getLong("sourcebillid");
            loanContractIdMap.put(loanBillId, contractId);

            String creditorType = loanBill.getString("creditortype");
            Long creditor = loanBill.getLong("creditor");
            // The creditor key is the type string followed by the id, e.g. type "T" with id 88
            // gives "T88"; loans lacking either get no key, so their beans carry a null creditor.
            if (EmptyUtil.isNoEmpty(creditorType) && EmptyUtil.isNoEmpty(creditor)) {
                creditorIdMap.put(loanBillId, creditorType + creditor);
            }
        }

        List<GuaranteeUseReturnBean> returnList = new ArrayList<>(dataEntities.length);
        // The entity name of the first bill labels every bean as its return bill type.
        String billType = dataEntities[0].getDataEntityType().getName();
        for (DynamicObject repayBill : dataEntities) {
            // 如果有银联分录
            DynamicObjectCollection slEntryCol = repayBill.containsProperty("slentryentity")
                ? repayBill.getDynamicObjectCollection("slentryentity") : null;
            DynamicObjectCollection loanEntryCol = repayBill.getDynamicObjectCollection("loans");
            for (DynamicObject loanEntry : loanEntryCol) {
                // 源借款单id
                Long loanId = loanEntry.getLong("e_loanbill.id");
                // 还款金额
                BigDecimal repayAmt = loanEntry.getBigDecimal("e_repayamount");
                // 还款单id
                Long retBillId = repayBill.getLong("id");

                // Every loan row releases its repayment amount twice, once against the loan bill
                // and once against the contract it came from (sourcebillid).
                GuaranteeUseReturnBean returnLoanBean = new GuaranteeUseReturnBean();
                returnLoanBean.setBizBillId(loanId);
                returnLoanBean.setReturnBillId(retBillId);
                returnLoanBean.setReturnBillType(billType);
                returnLoanBean.setCreditorId(creditorIdMap.get(loanId));
                returnLoanBean.setReturnAmount(repayAmt);
                returnList.add(returnLoanBean);

                GuaranteeUseReturnBean returnContractBean = new GuaranteeUseReturnBean();
                returnContractBean.setBizBillId(loanContractIdMap.get(loanId));
                returnContractBean.setReturnBillId(retBillId);
                returnContractBean.setReturnBillType(billType);
                returnContractBean.setCreditorId(creditorIdMap.get(loanId));
                returnContractBean.setReturnAmount(repayAmt);
                returnList.add(returnContractBean);

                DynamicObjectCollection buyBackEntryCol = loanEntry.containsProperty("buyback_entry")
                    ? loanEntry.getDynamicObjectCollection("buyback_entry") : null;
                // A bill without an isbuyback property counts as not a buyback.
                boolean isBuyBackFlag = repayBill.containsProperty("isbuyback") && repayBill.getBoolean("isbuyback");

                // 按银联处理
                if (EmptyUtil.isNoEmpty(slEntryCol)) {
                    // Syndicated rows take priority over buyback and bond handling; each row
                    // linked to this loan adds a bean keyed by bank role plus bank id with that
                    // row's own repayment amount.
                    for (DynamicObject slEntry : slEntryCol) {
                        // Syndicated rows that belong to other loans on the same bill are skipped.
                        if (!loanId.equals(slEntry.getDynamicObject("s_loanbillno").getLong("id"))) {
                            continue;
                        }
                        String creditorType = slEntry.getString("s_bankrole");
                        DynamicObject bankDo = slEntry.getDynamicObject("s_bank");
                        // A row without a bank has no creditor to key the release, so it adds
                        // nothing.
                        if (EmptyUtil.isEmpty(bankDo)) {
                            continue;
                        }
                        Long creditor = bankDo.getLong("id");
                        returnLoanBean = new GuaranteeUseReturnBean();
                        returnLoanBean.setBizBillId(loanId);
                        returnLoanBean.setReturnBillId(retBillId);
                        returnLoanBean.setReturnBillType(billType);
                        returnLoanBean.setCreditorId(creditorType + creditor);
                        returnLoanBean.setReturnAmount(slEntry.getBigDecimal("s_repayamount"));
                        returnList.add(returnLoanBean);
                    }
                } else if (isBuyBackFlag && EmptyUtil.isNoEmpty(buyBackEntryCol)) {
                    // 按回购分录处理
                    for (DynamicObject buyBackEntry : buyBackEntryCol) {
                        // Each buyback row adds one bean per investor, keyed by investor type plus
                        // id, with the row's buyback amount.
                        String investorType = buyBackEntry.getString("e_investortype");
                        Long investorId = buyBackEntry.getLong("e_investorid");
                        returnLoanBean = new GuaranteeUseReturnBean();
                        returnLoanBean.setBizBillId(loanId);
                        returnLoanBean.setReturnBillId(retBillId);
                        returnLoanBean.setReturnBillType(billType);
                        returnLoanBean.setCreditorId(investorType + investorId);
                        returnLoanBean.setReturnAmount(buyBackEntry.getBigDecimal("e_buybackamt"));
                        returnList.add(returnLoanBean);
                    }
                } else {
                    // 按债券处理
                    if (EmptyUtil.isEmpty(slEntryCol) && !isBuyBackFlag && isBond) {
                        // 通过map获取数据
                        DynamicObject bondLoanBill = loanBillMap.get(loanId);
                        // A buyback bill with no buyback rows reaches this branch but adds
                        // nothing. A loan missing from the batch load, or one without investor
                        // rows, gets only the loan and contract beans added above.
                        if (EmptyUtil.isEmpty(bondLoanBill)) {
                            continue;
                        }
                        DynamicObjectCollection investorEntryCol = bondLoanBill.getDynamicObjectCollection("investor_entry");
                        if (EmptyUtil.isEmpty(investorEntryCol)) {
                            continue;
                        }
                        BigDecimal drawAmount = bondLoanBill.getBigDecimal("drawamount");
                        DynamicObject currency = bondLoanBill.getDynamicObject("currency");

                        // 已还款剩余可用投资额=已发行债券票面金额-已审核的还款的还款金额
                        QFilter[] repaymentFilters = new QFilter[] {
                            new QFilter("loans.e_loanbill", "=", loanId),
                            new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue())};
                        // Audited repayments of this loan come newest confirmation first, which
                        // the buyback scan below relies on.
                        DynamicObjectCollection repaymentDsCol = QueryServiceHelper.query(
                            "cfm_repaymentbill",
                            String.join(",", "id", "loans.e_repayamount", "isbuyback"),
                            repaymentFilters, "confirmtime desc");

                        Set<Long> extRepaymentIdSet = new HashSet<Long>(repaymentDsCol.size());
                        // Without any audited buyback the sum below stays zero and the whole drawn
                        // amount counts as remaining.
                        boolean isBuyBack = repaymentDsCol.stream().filter(e -> e.getBoolean("isbuyback")).count() > 0;
                        if (isBuyBack) {
                            // Ids of repayments confirmed after the latest buyback are collected
                            // so they are left out of the sum; the buyback itself and all older
                            // ones are summed. Example: newest-first rows A, B, buyback C, D put A
                            // and B in the set and sum C and D.
                            for (DynamicObject repaymentDs : repaymentDsCol) {
                                // 遍历直到遇到回购
                                if (repaymentDs.getBoolean("isbuyback")) {
                                    break;
                                }
                                extRepaymentIdSet.add(repaymentDs.getLong("id"));
                            }
                        }

                        BigDecimal sumRepayAmount =
                            repaymentDsCol.stream()
                                .filter(k -> (isBuyBack
                                    && !extRepaymentIdSet.contains(k.getLong("id"))))
                                .map(v -> v.getBigDecimal("loans.e_repayamount"))
                                .reduce(BigDecimal.ZERO, BigDecimal::add);
                        // Example: drawamount 1000 with summed repayments 400 leaves 600 as the
                        // divisor for the investor split.
                        BigDecimal remainInvestAmount = drawAmount.subtract(sumRepayAmount);
                        // 如果没有剩余可用投资额，则跳过
                        if (EmptyUtil.isEmpty(remainInvestAmount)) {
                            continue;
                        }

                        // 投资金额合计
                        BigDecimal sumAvaInvestAmt =
                            investorEntryCol.stream()
                                .map(v -> v.getBigDecimal("e_avalinvestamt"))
                                .reduce(BigDecimal.ZERO, BigDecimal::add);
                        BigDecimal sumAmount = Constants.ZERO;
                        // Each investor gets repayAmt times its available investment over the
                        // remaining amount, rounded half up to the currency precision, or to 6
                        // places when the loan has no currency.
                        for (int i = 0; i < investorEntryCol.size(); i++) {
                            DynamicObject investorEntry = investorEntryCol.get(i);
                            String investorType = investorEntry.getString("e_investortype");
                            Long investorId = investorEntry.getLong("e_investorid");
                            returnLoanBean = new GuaranteeUseReturnBean();
                            returnLoanBean.setBizBillId(loanId);
                            returnLoanBean.setReturnBillId(retBillId);
                            returnLoanBean.setReturnBillType(billType);
                            returnLoanBean.setCreditorId(investorType + investorId);
                            BigDecimal returnAmount;
                            // 按比例分摊
                            if (remainInvestAmount.compareTo(sumAvaInvestAmt) == 0
                                && i == investorEntryCol.size() - 1) {
                                returnAmount = repayAmt.subtract(sumAmount);
                            } else {
                                returnAmount = repayAmt
                                    .multiply(investorEntry.getBigDecimal("e_avalinvestamt"))
                                    .divide(remainInvestAmount,
                                        EmptyUtil.isEmpty(currency) ? 6
                                            : currency.getInt("amtprecision"),
                                        RoundingMode.HALF_UP);
                                sumAmount = sumAmount.add(returnAmount);
                            }
                            returnLoanBean.setReturnAmount(returnAmount);
                            returnList.add(returnLoanBean);
                        }
                    }
                }
            }
        }
        // All beans of the batch go to the guarantee helper in one call, after every bill has been
        // processed.
        GuaranteeUseHelper.returnGuaranteeUse(returnList);
    }

    /**
     * 流贷还款单反审核返还担保额
     */
    public static void cancelReturnGuaranteeUse(DynamicObject[] repayBills) {
        // Each bill yields one bean holding only its id and entity name, with no amounts or
        // creditors, so the reversal is identified by return bill alone.
        List<GuaranteeUseReturnBean> returnGuList = new ArrayList<>(repayBills.length);
        for (DynamicObject repayBill : repayBills) {
            Long repayBillId = repayBill.getLong("id");
            String billType = repayBill.getDataEntityType().getName();
            GuaranteeUseReturnBean returnBean = new GuaranteeUseReturnBean();
            returnBean.setReturnBillId(repayBillId);
            returnBean.setReturnBillType(billType);
            returnGuList.add(returnBean);
        }
        GuaranteeUseHelper.cancelReturnGuaranteeUse(returnGuList);
    }

    /**
     * 更新还款银联还款分录的默认值，适用的贷款
     */
    public static void setSlBankRepayDefaultEntrys(DynamicObject repaymentBill, String loanAmountField,
            String slAmountField) {
        // Only bank loan types carry syndicated rows to fill; other bills are left unchanged.
        if (!LoanTypeEnum.isBanksLoan(repaymentBill.getString("loantype"))) {
            return;
        }

        // 还款借款合同
        DynamicObjectCollection repayLoanEntrys = repaymentBill.getDynamicObjectCollection("loans");
        // 借款单id,借款金额
        Map<Long, Pair<BigDecimal, BigDecimal>> loanRepayMap = repayLoanEntrys.stream()
                .collect(
                        Collectors.toMap(o -> o.getDynamicObject("e_loanbill").getLong("id"),
                                o -> Pair.of(o.getBigDecimal("e_repayableamount"), o.getBigDecimal(loanAmountField)),
                                (v1, v2) -> v2));
        // 获取所有的银联分录
        List<DynamicObject> slBankEntrys = repaymentBill.getDynamicObjectCollection("slentryentity").stream()
                .filter(o -> EmptyUtil.isNoEmpty(o.getDynamicObject("s_loanbillno"))
                        && EmptyUtil.isNoEmpty(o.getDynamicObject("s_bank")))
                .collect(Collectors.toList());
        // Rows missing a loan bill or a bank were dropped above, and the rounding scale comes from
        // the loan currency.
        int currencyPresion = BusinessHelper.getCurrencyPresion(repaymentBill.getDynamicObject("loancurrency"));
        // The map is keyed by loan bill id, and when two loan rows share a bill the later row's
        // amounts win. Only the right-hand value of each pair, read from loanAmountField, is
        // spread below; passing true recomputes unpaid and repayable amounts on every row first.
        setSlBankRepayEntrys(slBankEntrys, loanRepayMap, slAmountField, true, currencyPresion);
    }

    /**
     * 设置银联分录,适用的贷款
     * 
     * @param slBankEntrys
     * @param loanRepayAmountPair - 借款单id=>[可还款额,借款金额]
     * @param amtField
     * @param isAll - 是否重新设置金额
     */
    public static void setSlBankRepayEntrys(List<DynamicObject> slBankEntrys,
            Map<Long, Pair<BigDecimal, BigDecimal>> loanRepayAmountPair, String amtField, boolean isAll, int scale) {
        // Nothing happens for an empty row list or one where no row names a loan bill.
        if (EmptyUtil.isEmpty(slBankEntrys)) {
            return;
        }
        Set<Long> loanBillIds = slBankEntrys.stream().filter(o -> EmptyUtil.isNoEmpty(o.getDynamicObject("s_loanbillno")))
                .map(o -> o.getDynamicObject("s_loanbillno").getLong("id")).collect(Collectors.toSet());
        if (EmptyUtil.isEmpty(loanBillIds)) {
            return;
        }
        // getRepaySlBanks filters a copy only for the confirmed call, so that call runs first and
        // the unfiltered set is then grouped directly for the second map.
        if (isAll) {
            // 获取银联分录中已还款金额
            DataSet repaySlBankDs = getRepaySlBankDs(loanBillIds);
            // 获取已确认的还款金额
            Map<String, BigDecimal> repayedMap = getRepaySlBanks(repaySlBankDs, true);
            // 获取所有非暂存还款单的还款金额
            Map<String, BigDecimal> repayMap = getRepaySlBanks(repaySlBankDs, false);
            for (DynamicObject slBankEntry : slBankEntrys) {
                DynamicObject loanBill = slBankEntry.getDynamicObject("s_loanbillno");
                DynamicObject bank = slBankEntry.getDynamicObject("s_bank");
                if (EmptyUtil.isAnyoneEmpty(loanBill, bank)) {
                    continue;
                }
                // The key joins loan id and bank id as strings, the same form getRepaySlBanks
                // builds.
                String key = loanBill.getString("id") + bank.getString("id");
                // 银联金额
                BigDecimal loanAmount = slBankEntry.getBigDecimal("s_loanamount");
                // Unpaid subtracts only confirmed repayments, while repayable subtracts every
                // non-saved repayment, so pending bills reduce what can still be repaid; both
                // floor at zero. Example: loan amount 500, confirmed 200, pending 100 give unpaid
                // 300 and repayable 200.
                BigDecimal notRepayAmount = loanAmount.subtract(repayedMap.getOrDefault(key, BigDecimal.ZERO));
                // 银联分录中的未还款金额
                slBankEntry.set("s_notrepayamount",
                        notRepayAmount.compareTo(BigDecimal.ZERO) > 0 ? notRepayAmount : BigDecimal.ZERO);
                // 银联分录中的可还款金额
                BigDecimal canRepayAmount = loanAmount.subtract(repayMap.getOrDefault(key, BigDecimal.ZERO));
                slBankEntry.set("s_canrepayamount",
                        canRepayAmount.compareTo(BigDecimal.ZERO) > 0 ? canRepayAmount : BigDecimal.ZERO);
            }
        }

        // 银联分录还款金额
        for (Map.Entry<Long, Pair<BigDecimal, BigDecimal>> loanRepayAmount : loanRepayAmountPair.entrySet()) {
            // 筛选出借款单下的银联分录
            List<DynamicObject> loanList = slBankEntrys.stream()
                    .filter(o -> EmptyUtil.isNoEmpty(o.getDynamicObject("s_loanbillno"))
                            && o.getDynamicObject("s_loanbillno").getLong("id") == loanRepayAmount.getKey())
                    .collect(Collectors.toList());
            
            // 按银联分录中的可还款金额等比分配还款金额，舍去的金额加到牵头行里，如果牵头行金额不够则丢弃
            setSlbaneRepayAmount(loanList, loanRepayAmount.getValue().getRight(), amtField, scale);
        }
    }

    /**
     * 按银联分录中的可还款金额等比分配还款金额，余额加到牵头行里，如果牵头行金额不够则丢弃
     * 
     * @param loanList
     * @param repayAmount
     * @param amtField 设置还款字段
     * @param scale
     */
    private static void setSlbaneRepayAmount(List<DynamicObject> loanList, BigDecimal repayAmount, String amtField,
            int scale) {
        BigDecimal sumSlRepayAmount = BigDecimal.ZERO;
        // 可还款金额合计
        BigDecimal totalCanRepayamount =
                loanList.stream().map(o -> o.getBigDecimal("s_canrepayamount")).reduce(BigDecimal.ZERO,
                        BigDecimal::add);
        // 判断总金额是否为0,为0则代表不能还款，就直接不做处理
        if (EmptyUtil.isEmpty(totalCanRepayamount)) {
            return;
        }
        for (DynamicObject loan : loanList) {
            // Each row gets repayAmount times its share of the repayable total, rounded half up to
            // scale. Example: three rows of 10 each sharing 100 at 2 places get 33.33 apiece,
            // leaving 0.01.
            BigDecimal slRepayAmount =
                    loan.getBigDecimal("s_canrepayamount").multiply(repayAmount).divide(totalCanRepayamount, scale,
                            RoundingMode.HALF_UP);
            sumSlRepayAmount = sumSlRepayAmount.add(slRepayAmount);
            loan.set(amtField, slRepayAmount);
        }
        
        // 舍入误差加到牵头行里
        BigDecimal amount = repayAmount.subtract(sumSlRepayAmount);
        // The rounding leftover goes to the first row whose bank role is the lead bank (MB); with
        // no such row, or no leftover, the rounded shares stand as they are.
        DynamicObject mbEntry = loanList.stream()
                .filter(o -> SlBankRoleEnum.MB.getValue().equals(o.getString("s_bankrole"))).findFirst().orElse(null);
        if (mbEntry != null && EmptyUtil.isNoEmpty(amount)) {
            // 银联分录中的可还款金额
            BigDecimal canRepayAmount = mbEntry.getBigDecimal("s_canrepayamount");
            // Example: a lead share of 33.33 plus a leftover of 0.01 becomes 33.34, written only
            // if it passes the checks below.
            BigDecimal srepayAmount = mbEntry.getBigDecimal(amtField).add(amount);
            // 银联分录中的借款金额
            BigDecimal loanAmount = mbEntry.getBigDecimal("s_loanamount");
            // 如果银联分录中的借款金额为空,或者还款金额超出了银联分录中的可还款金额,则丢弃舍入误差
            if (EmptyUtil.isEmpty(loanAmount)
                    || ("s_repayamount".equals(amtField) && srepayAmount.compareTo(canRepayAmount) > 0)) {
                // On this path the lead row keeps its rounded share and the leftover is not placed
                // anywhere.
                return;
            }
            // 牵头行还款金额为负数时,按0设置处理
            mbEntry.set(amtField, srepayAmount.compareTo(BigDecimal.ZERO) > 0 ? srepayAmount : BigDecimal.ZERO);
        }
    }

    /**
     * 获取银联分录中已还款金额(借款单id+银行id)=>还款金额
     * 
     * @param repaySlBankDs
     * @param isConfirm 是否只统计已确认的还款单
     * @return
     */
    public static Map<String, BigDecimal> getRepaySlBanks(DataSet repaySlBankDs, boolean isConfirm) {
        // 确认状态的还款单
        if (isConfirm) {
            // The copy keeps the caller's data set unfiltered for a later call.
            repaySlBankDs = repaySlBankDs.copy().filter("billstatus='C' and confirmstatus='yetconfirm'");
        }

        // Amounts are summed per loan and bank pair, so several repayment bills for the same pair
        // collapse into one total.
        DataSet repaySlDs = repaySlBankDs.groupBy(new String[] {"loanid", "bankid"}).sum("srepayamount").finish();
        // 按借款单和银行汇总还款金额
        Map<String, BigDecimal> repaySlMap = new HashMap<>();
        for (Row row : repaySlDs) {
            // Keys concatenate the two ids with no separator, e.g. loan 12 and bank 345 give
            // "12345", matching the keys built in setSlBankRepayEntrys.
            repaySlMap.put(String.valueOf(row.getLong("loanid")) + row.getLong("bankid"),
                    row.getBigDecimal("srepayamount"));
        }
        return repaySlMap;
    }

    /**
     * 获取借款单对应的银联分录中的还款金额
     * 
     * @param loanBillIds
     * @return
     */
    public static DataSet getRepaySlBankDs(Set<Long> loanBillIds) {
        // Returns one row per syndicated entry of each non-saved repayment touching these loans,
        // keeping the status fields so callers can filter further.
        return QueryServiceHelper.queryDataSet("getRepaySlBanks", "cfm_repaymentbill",
                "billstatus,confirmstatus,slentryentity.s_loanbillno loanid,slentryentity.s_bank bankid,"
                        + "slentryentity.s_repayamount srepayamount",
                new QFilter[] {new QFilter("slentryentity.s_loanbillno", "in", loanBillIds)
                        // 过滤掉暂存
                        .and("billstatus", "!=", BillStatusEnum.SAVE.getValue())},
                null);
    }

    /**
     * 获取来源单据关联的付款单实付金额合计
     * @param sourceBill 来源单据
     * @param payBillId 需排除的付款单id
     * @return
     */
    public static BigDecimal getAllPayBillAmt(DynamicObject sourceBill, Long payBillId) {
        // Pay bills are linked through their entry's source bill id; those in status G or F are
        // not counted.
        QFilter filter = new QFilter("entry.e_sourcebillid", "=", sourceBill.get("id"))
                .and("billstatus", "not in", Arrays.asList("G", "F"));
        // Passing a pay bill id leaves that bill's own amount out of the total; a null id counts
        // every match.
        if (EmptyUtil.isNoEmpty(payBillId)) {
            filter = filter.and("id", "!=", payBillId);
        }
        DynamicObjectCollection payBills = QueryServiceHelper.query("cas_paybill", "entry.e_actamt", filter.toArray());
        // Each returned entry row adds its actual paid amount, and no match gives zero.
        return payBills.stream().map(p -> p.getBigDecimal("entry.e_actamt")).reduce(BigDecimal.ZERO, BigDecimal::add);
    }

    /**
     * 获得还款合计
     * @param repayBill
     * @return
     */
    public static BigDecimal getTotalAmt(DynamicObject repayBill){
        // Principal of every loan row is added, and its actual interest only where e_ispayinst is
        // set. Example: rows of 1000 with 50 interest flagged and 500 with 20 unflagged total
        // 1550.
        BigDecimal totalAmt = BigDecimal.ZERO;
        for (DynamicObject entry : repayBill.getDynamicObjectCollection("loans")) {
            totalAmt = totalAmt.add(entry.getBigDecimal("e_repayamount"));
            if (entry.getBoolean("e_ispayinst")) {
                totalAmt = totalAmt.add(entry.getBigDecimal("e_actintamt"));
            }
        }
        return totalAmt;
    }

    /**
     * 获得借款单id
     * @param repayBills 还款单
     * @return 借款单id
     */
    public static Set<Long> getLoanBillIds(List<DynamicObject> repayBills) {
        // The set merges ids across all bills, so a loan repaid by several bills appears once;
        // rows without a loan bill are skipped.
        Set<Long> loanBillIds = new HashSet<>(10);
        for (DynamicObject repayBill : repayBills) {
            loanBillIds.addAll(repayBill.getDynamicObjectCollection("loans")
                    .stream()
                    .filter(d -> EmptyUtil.isNoEmpty(d.getDynamicObject("e_loanbill")))
                    .map(d -> d.getLong("e_loanbill.id")).collect(Collectors.toSet()));
        }
        return loanBillIds;
    }

}

/*
 * Static helpers for loan, contract, interest and pre-interest bills held as DynamicObject
 * records. Some methods are flag checks on a bill. Others compute amounts from repositories and
 * queries. The rest trigger the write-off, red write-off and undo-red-write-off operations through
 * TmcOperateServiceHelper, passing OperateOption variables that mark the call as automatic. The
 * two getSlBankNotdrawamount overloads share one algorithm: start from each bank's share on the
 * contract, subtract the bank's share on every non-saved loan bill, add back the bank's prorated
 * repayment for cycle loans, and floor the result at zero. getLoanBankRepayMap does that
 * prorating. The only shared state is the static logger.
 */
package kd.tmc.cfm.common.helper;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cfm.common.constant.CfmBizConstant;
import kd.tmc.cfm.common.enums.DataSourceEnum;
import kd.tmc.cfm.common.enums.DrawTypeEnum;
import kd.tmc.cfm.common.enums.LoanTypeEnum;
import kd.tmc.cfm.common.enums.PreIntOperateTypeEnum;
import kd.tmc.cfm.common.enums.WriteOffStatusEnum;
import kd.tmc.cfm.common.repository.LoanContractBillRepository;
import kd.tmc.cfm.common.repository.PreInterestBillRepository;
import kd.tmc.cfm.common.repository.RepaymentBillRepository;
import kd.tmc.cfm.common.repository.bean.ContractBillAmountSumDTO;
import kd.tmc.cfm.common.resource.AbstractBizResource;
import kd.tmc.cfm.common.resource.BizResourceFactory;
import kd.tmc.fbp.common.enums.AdjustMethodEnum;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.enums.CreditorTypeEnum;
import kd.tmc.fbp.common.enums.InterestbillctgEnum;
import kd.tmc.fbp.common.enums.RateCycleWayEnum;
import kd.tmc.fbp.common.enums.SettleIntModeEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.model.interest.WorkCalendarAdjustParam;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

public class LoanBillHelper {
   private static final Log logger = LogFactory.getLog(LoanBillHelper.class);

   /**
    * A null or empty product counts as not perpetual, so callers can pass a bill's product
    * reference without checking it first.
    */
   public static boolean isLoanBillBondAndPerpetual(DynamicObject finProduct) {
      if (EmptyUtil.isEmpty(finProduct)) {
         return false;
      } else {
         return finProduct.getBoolean("perpetualbond");
      }
   }

   public static boolean isSofrRate(DynamicObject loanBill) {
      return loanBill.getBoolean("issofrrate");
   }

   /**
    * Needs both issofrrate and iscallcompint to be true, whereas isSofrRate reads issofrrate
    * alone.
    */
   public static boolean isSofr(DynamicObject loanBill) {
      boolean isSofrRate = loanBill.getBoolean("issofrrate");
      boolean isCallCompInt = loanBill.getBoolean("iscallcompint");
      return isSofrRate && isCallCompInt;
   }

   /**
    * Delegates to ProductFactoryHelper with the bill's productfactory reference; the decision
    * itself lives there.
    */
   public static boolean isObserve(DynamicObject loanBill) {
      return ProductFactoryHelper.isObserve(loanBill.getDynamicObject("productfactory"));
   }

   /**
    * Only delegates to isSofr, so it gives exactly the same answer.
    */
   @Deprecated
   public static boolean isPostposition(DynamicObject loanBill) {
      return isSofr(loanBill);
   }

   public static BigDecimal calLockInAmout(Long loanBillId) {
      return RepaymentBillRepository.getLockInAmout(loanBillId);
   }

   /**
    * Takes the contract's undrawn amount from the repository's sums for this single contract. When
    * convertRate is positive, it divides by it and rounds half-up to scale. For example, 1000 at
    * rate 6.5 and scale 2 gives 153.85. A zero or negative rate returns the amount unconverted.
    */
   public static BigDecimal getNotDrawAmount(long loanContractId, BigDecimal convertRate, int scale) {
      Map<Long, ContractBillAmountSumDTO> canDrawAmountMap = LoanContractBillRepository.getContractBillDrawAmountSum(Collections.singletonList(loanContractId));
      ContractBillAmountSumDTO amountSumDTO = canDrawAmountMap.get(loanContractId);
      BigDecimal notDrawAmount = amountSumDTO.getUnDrawAmt();
      if (convertRate.compareTo(BigDecimal.ZERO) > 0) {
         notDrawAmount = notDrawAmount.divide(convertRate, scale, RoundingMode.HALF_UP);
      }

      return notDrawAmount;
   }

   /**
    * The loan bill's own property wins whenever the bill has that property, even if its value is
    * empty; the linked contract is consulted only when the property is absent from the loan bill.
    */
   public static WorkCalendarAdjustParam buildWorkCalendarAdjustParam(DynamicObject loanBill, String adjustRulePropName) {
      String payIntRule = null;
      DynamicObject contratBill = loanBill.getDynamicObject("loancontractbill");
      if (loanBill.containsProperty(adjustRulePropName)) {
         payIntRule = loanBill.getString(adjustRulePropName);
      } else if (contratBill != null && contratBill.containsProperty(adjustRulePropName)) {
         payIntRule = contratBill.getString(adjustRulePropName);
      }

      // With no rule, the result is no_adjust with no calendars, and the rate cycle way is not
      // set.
      if (EmptyUtil.isEmpty(payIntRule)) {
         return WorkCalendarAdjustParam.build(null, AdjustMethodEnum.no_adjust);
      } else {
         // Work calendars follow the same precedence as the rule: the loan bill first, then the
         // contract.
         DynamicObjectCollection workCalendars = null;
         if (loanBill.containsProperty("workcalendar")) {
            workCalendars = loanBill.getDynamicObjectCollection("workcalendar");
         } else if (contratBill != null && contratBill.containsProperty("workcalendar")) {
            workCalendars = contratBill.getDynamicObjectCollection("workcalendar");
         }

         // FixDate is kept unless the bill has a product factory, in which case that product's
         // ratecycleway decides.
         RateCycleWayEnum rateCycleWay = RateCycleWayEnum.FixDate;
         DynamicObject productFactory = loanBill.getDynamicObject("productfactory");
         if (EmptyUtil.isNoEmpty(productFactory)) {
            rateCycleWay = RateCycleWayEnum.getEnumByValue(productFactory.getString("ratecycleway"));
         }

         return WorkCalendarAdjustParam.build(workCalendars, AdjustMethodEnum.getEnumByValue(payIntRule)).setRateCycleWay(rateCycleWay);
      }
   }

   /**
    * Runs only when IntBillWriteOffHelper reports automatic pre-interest for the interest bill,
    * and only when matching pre-interest bills and the source loan bill both exist. The write-off
    * amount defaults to the bill's convertintamt. When hasSettled is true, it becomes the total of
    * the pre-interest bills instead.
    */
   public static void autoWriteOff(DynamicObject intBill, String settleInfoStr) {
      if (IntBillWriteOffHelper.isAutoPreInt(intBill)) {
         DynamicObject[] preIntBills = IntBillWriteOffHelper.getPreIntBills(new DynamicObject[]{intBill}, null);
         if (!EmptyUtil.isEmpty(preIntBills)) {
            List<Object> preIntBillIds = Arrays.stream(preIntBills).map(DataEntityBase::getPkValue).collect(Collectors.toList());
            // Only notrepayamount is selected because hasSettled reads nothing else from the loan
            // bill.
            DynamicObject loanBill = QueryServiceHelper.queryOne("cfm_loanbill", "notrepayamount", new QFilter[]{new QFilter("id", "=", intBill.get("sourcebillid"))});
            if (!EmptyUtil.isEmpty(loanBill)) {
               BigDecimal writeOffAmt = intBill.getBigDecimal("convertintamt");
               if (hasSettled(loanBill, intBill, settleInfoStr)) {
                  writeOffAmt = IntBillWriteOffHelper.getTotalPreIntBillAmt(preIntBills);
               }

               OperateOption operate = OperateOption.create();
               operate.setVariableValue(CfmBizConstant.PARAM_AUTOWRITEOFF, "true");
               operate.setVariableValue("back", "true");
               operate.setVariableValue("settleinfo", settleInfoStr);
               // The pre-interest bill ids and the amount travel as JSON strings, because
               // operation variables are set here as strings.
               operate.setVariableValue(CfmBizConstant.PREINTBILLIDS, JSON.toJSONString(preIntBillIds));
               operate.setVariableValue("writeoffamt", JSON.toJSONString(writeOffAmt));
               // The operation runs on the interest bill's own entity type, so the same code
               // serves any interest-bill form passed in.
               TmcOperateServiceHelper.execOperate("writeoff", intBill.getDynamicObjectType().getName(), new Object[]{intBill.getPkValue()}, operate);
            }
         }
      }
   }

   /**
    * Runs only when the bill's organisation has automatic red write-off enabled and the bill
    * carries a loan bill number. It then red-writes-off every audited, not yet written-off
    * pre-interest bill with that same loan bill number.
    */
   public static void autoRedWriteOff(DynamicObject preIntBill) {
      if (isNeedAutoRedWriteOff(preIntBill)) {
         String loanBillNo = preIntBill.getString("loanbillno");
         if (!EmptyUtil.isEmpty(loanBillNo)) {
            QFilter filter = new QFilter("writeoffstatus", "=", WriteOffStatusEnum.NO_WRITEOFF.getValue());
            filter.and("billstatus", "=", BillStatusEnum.AUDIT.getValue());
            filter.and("loanbillno", "=", loanBillNo);
            // Only ids are loaded, since only primary keys are handed to the operation.
            DynamicObject[] unWriteOffPreIntBills = TmcDataServiceHelper.load("cfm_preinterestbill", "id", filter.toArray());
            if (!EmptyUtil.isEmpty(unWriteOffPreIntBills)) {
               long batchNoId = preIntBill.getLong("id");
               // Stamps this bill's own id as batchnoid on the passed object. That is the same
               // value autoUnRedWriteOff later filters on. Nothing in this method saves the
               // object.
               preIntBill.set("batchnoid", batchNoId);
               OperateOption operate = OperateOption.create();
               operate.setVariableValue(CfmBizConstant.PARAM_AUTOREDWRITEOFF, "true");
               operate.setVariableValue("back", "true");
               // The batch id is passed as a string so the red write-off operation can tag the
               // bills it writes off.
               operate.setVariableValue(CfmBizConstant.PARAM_REDWRITEOFFBATCH, String.valueOf(batchNoId));
               Object[] ids = Arrays.stream(unWriteOffPreIntBills).map(DataEntityBase::getPkValue).toArray();
               logger.info("自动红冲预提单ID{}", Arrays.toString(ids));
               TmcOperateServiceHelper.execOperate("redwriteoff", "cfm_preinterestbill", ids, operate);
            }
         }
      }
   }

   /**
    * Reverses an automatic red write-off batch. It finds the bills whose batchnoid equals this
    * bill's id, whose status is red write-off and whose operation type is reverse interest. It
    * then runs unredwriteoff on them, passing the app id through.
    */
   public static void autoUnRedWriteOff(DynamicObject preIntBill, String app) {
      long pkValue = preIntBill.getLong("id");
      QFilter filter = new QFilter("batchnoid", "=", pkValue);
      filter.and(new QFilter("writeoffstatus", "=", WriteOffStatusEnum.RED_WRITEOFF.getValue()));
      filter.and(new QFilter("operatetype", "=", PreIntOperateTypeEnum.REVERSEINT.getValue()));
      // The entity name comes from the passed bill, so the lookup and the operation stay on the
      // same form the bill belongs to.
      String entityName = preIntBill.getDynamicObjectType().getName();
      // The list is sorted by prestartdate, then billno, both descending, so the latest bills come
      // first in the id list.
      DynamicObject[] autoRedWriteOffBills = TmcDataServiceHelper.load(entityName, "billno,id", filter.toArray(), "prestartdate desc,billno desc");
      if (EmptyUtil.isNoEmpty(autoRedWriteOffBills)) {
         Object[] ids = Arrays.stream(autoRedWriteOffBills).map(DataEntityBase::getPkValue).toArray();
         logger.info("反向冲销的红冲预提单ID{}", Arrays.toString(ids));
         OperateOption operate = OperateOption.create();
         operate.setVariableValue("back", "true");
         operate.setVariableValue("appid", app);
         TmcOperateServiceHelper.execOperate("unredwriteoff", entityName, ids, operate);
      }

   }

   /**
    * Uses creditorg when the form is cim_preinterestbill or the creditor type is inner unit, and
    * org otherwise. That organisation's automatic-red-write-off parameter is the answer.
    */
   public static boolean isNeedAutoRedWriteOff(DynamicObject preIntBill) {
      String creditorType = preIntBill.getString("creditortype");
      String mainOrgField = "org";
      String preIntBillFormId = preIntBill.getDynamicObjectType().getName();
      if (!StringUtils.equals("cim_preinterestbill", preIntBillFormId) && !StringUtils.equals(creditorType, CreditorTypeEnum.INNERUNIT.getValue())) {
         mainOrgField = "org";
      } else {
         mainOrgField = "creditorg";
      }

      long orgId = preIntBill.getDynamicObject(mainOrgField).getLong("id");
      return IntBillWriteOffHelper.isAutoRedWriteOffParam(orgId);
   }

   /**
    * settleInfoStr is a JSON map from bill number to a boolean. A blank string gives an empty map,
    * and a missing or empty entry counts as false. The result is also true when the loan bill's
    * notrepayamount is empty by EmptyUtil's test.
    */
   private static boolean hasSettled(DynamicObject loanBill, DynamicObject intBill, String settleInfoStr) {
      Map<Object, Boolean> settleInfo = EmptyUtil.isEmpty(settleInfoStr) ? Collections.emptyMap() : SerializationUtils.fromJsonString(settleInfoStr, Map.class);
      boolean settleInfoFlag = EmptyUtil.isEmpty(settleInfo.get(intBill.getString("billno"))) ? false : settleInfo.get(intBill.getString("billno"));
      return settleInfoFlag || EmptyUtil.isEmpty(loanBill.getBigDecimal("notrepayamount"));
   }

   /**
    * Walks the interest plan from the last row backwards. At the first row with intstate 1 that is
    * not the last row, it returns the intaccount of the row after it. For example, states 1,1,0,0
    * stop at index 1 and return row 2's account. If the last row has intstate 1, that row is
    * skipped by the i < size test. When no earlier row matches, the first row's account is
    * returned.
    */
   public static DynamicObject getPayIntAccountFromPlan(DynamicObject loanbill) {
      DynamicObjectCollection intPlanEntrys = loanbill.getDynamicObjectCollection("interest_entry");
      // An empty or missing plan gives null.
      if (EmptyUtil.isEmpty(intPlanEntrys)) {
         return null;
      } else {
         int size = intPlanEntrys.size() - 1;

         for(int i = size; i >= 0; --i) {
            if (intPlanEntrys.get(i).getInt("intstate") == 1 && i < size) {
               return intPlanEntrys.get(i + 1).getDynamicObject("intaccount");
            }

            if (i == 0) {
               return intPlanEntrys.get(0).getDynamicObject("intaccount");
            }
         }

         return null;
      }
   }

   /**
    * The enum value is on the left of equals, so a null settleintmode simply gives false.
    */
   public static boolean isYkx(DynamicObject loanBill) {
      return SettleIntModeEnum.ykx.getValue().equals(loanBill.getString("settleintmode"));
   }

   public static boolean isPrePayint(String payIntType) {
      return InterestbillctgEnum.isPrePayint(payIntType);
   }

   /**
    * A bill counts as a correction when its operation type is supplementary interest or write-off
    * interest.
    */
   public static boolean isCorrectPreIntBill(DynamicObject preIntBill) {
      String operateType = preIntBill.getString("operatetype");
      return PreIntOperateTypeEnum.isSupInt(operateType) || PreIntOperateTypeEnum.isWriteOffInt(operateType);
   }

   /**
    * Finds the pre-interest bills that point at the given bill through writeoffpreintbillid. A
    * non-empty correctType narrows the search to that type; otherwise both correction types are
    * included. Only the amount fields and operatetype are loaded.
    */
   public static DynamicObject[] getCorrectBills(Object preIntBillId, String correctType) {
      QFilter filter = new QFilter("writeoffpreintbillid", "=", preIntBillId);
      if (EmptyUtil.isNoEmpty(correctType)) {
         filter.and("operatetype", "=", correctType);
      } else {
         filter.and("operatetype", "in", Arrays.asList(PreIntOperateTypeEnum.SUPINT.getValue(), PreIntOperateTypeEnum.WRITEOFFINT.getValue()));
      }

      return TmcDataServiceHelper.load("cfm_preinterestbill", "id,supintamt,writeoffamt,nowriteoffamt,operatetype", filter.toArray());
   }

   public static boolean existCorrectBill(Object preIntBillId) {
      return EmptyUtil.isNoEmpty(getCorrectBills(preIntBillId, null));
   }

   /**
    * Returns an error message only when neither date is null, the bill does not use the ykx settle
    * mode, and the repay date falls before the loan's endinstdate. In every other case it returns
    * null. The message template comes from the resource chosen by the bill's datasource, with the
    * end date formatted as year-month-day.
    */
   public static String verifyLastEntIntDate(DynamicObject loanBill, Date repayDate) {
      Date loanEndInstDate = loanBill.getDate("endinstdate");
      if (repayDate != null && loanEndInstDate != null) {
         if (!isYkx(loanBill) && repayDate.compareTo(loanEndInstDate) < 0) {
            AbstractBizResource bizResource = new BizResourceFactory().getBizResource(loanBill.getString("datasource"));
            return String.format(bizResource.getRbEndinstdateMin(), DateUtils.formatString(loanEndInstDate, "yyyy-MM-dd"));
         }
      } else {
         return null;
      }

      return null;
   }

   /**
    * Returns one bank-to-undrawn-amount map per contract. Contracts that are not bank syndicate
    * loans, or that have no non-saved loan bills, get no entry at all.
    */
   public static Map<Long, Map<Long, BigDecimal>> getSlBankNotdrawamount(Collection<Long> contractIds) {
      Map<Long, Map<Long, BigDecimal>> contractDrawAmountMap = new HashMap<>(contractIds.size());
      String selectProps = "loantype,iscycleloan,,banksyndicate_entry.e_bank,banksyndicate_entry.e_shareamount";
      QFilter qFilter = new QFilter("id", "in", contractIds).and("loantype", "=", LoanTypeEnum.BANKSLOAN.getValue());
      DynamicObject[] contractBills = TmcDataServiceHelper.load("cfm_loancontractbill", selectProps, qFilter.toArray());
      if (EmptyUtil.isEmpty(contractBills)) {
         return contractDrawAmountMap;
      } else {
         Map<Long, DynamicObject> contractBillMap = Arrays.stream(contractBills).collect(Collectors.toMap(d -> d.getLong("id"), d -> d));
         // Loan bills are linked to contracts here through sourcebillid. Saved drafts are
         // excluded, so they do not use up a bank's share.
         QFilter filter = (new QFilter("sourcebillid", "in", contractBillMap.keySet())).and("billstatus", "!=", BillStatusEnum.SAVE.getValue());
         String selectProperties = "id,amount,drawamount,repayamount,sourcebillid,banksyndicate_entry.e_bank,banksyndicate_entry.e_shareamount,banksyndicate_entry.e_bankrole,currency";
         DynamicObject[] loanBills = TmcDataServiceHelper.load("cfm_loanbill", selectProperties, filter.toArray());
         if (EmptyUtil.isEmpty(loanBills)) {
            return contractDrawAmountMap;
         } else {
            Map<Long, List<DynamicObject>> loanBillGroupMap = Arrays.stream(loanBills).collect(Collectors.groupingBy(d -> d.getLong("sourcebillid")));

            for (Entry<Long, List<DynamicObject>> entry : loanBillGroupMap.entrySet()) {
               Long contractId = entry.getKey();
               DynamicObject contractBill = contractBillMap.get(contractId);
               boolean isCycleLoan = contractBill.getBoolean("iscycleloan");
               DynamicObjectCollection slBankEntrys = contractBill.getDynamicObjectCollection("banksyndicate_entry");
               // Entries without a bank are dropped. If a bank appears twice, the merge function
               // keeps the later share.
               Map<Long, BigDecimal> drawAmountMap = slBankEntrys.stream().filter(o1 -> EmptyUtil.isNoEmpty(o1.getDynamicObject("e_bank")))
                     .collect(Collectors.toMap(o1 -> o1.getDynamicObject("e_bank").getLong("id"), o1 -> o1.getBigDecimal("e_shareamount"), (v1, v2) -> v2));

               // The finished bank map is stored after all the contract's loan bills have been
               // applied.
               for (DynamicObject loanBill : entry.getValue()) {
                  // Only cycle loans return repaid principal to the banks. Non-cycle loans pass
                  // zero, so nothing is added back.
                  BigDecimal repayAmount = isCycleLoan ? loanBill.getBigDecimal("repayamount") : BigDecimal.ZERO;
                  DynamicObjectCollection loanBankEntrys = loanBill.getDynamicObjectCollection("banksyndicate_entry");
                  DynamicObject currency = loanBill.getDynamicObject("currency");
                  // Repayment shares are rounded to the currency's amtprecision, or to 2 places
                  // when the bill has no currency.
                  int scale = currency != null ? currency.getInt("amtprecision") : 2;
                  Map<Long, BigDecimal> loanBankRepayMap = getLoanBankRepayMap(loanBankEntrys, loanBill.getBigDecimal("drawamount"), repayAmount, scale);

                  for (DynamicObject loanBankEntry : loanBankEntrys) {
                     DynamicObject bank = loanBankEntry.getDynamicObject("e_bank");
                     // Banks on the loan bill that are absent from the contract's share map are
                     // ignored.
                     if (!EmptyUtil.isEmpty(bank) && drawAmountMap.containsKey(bank.getLong("id"))) {
                        long bankId = bank.getLong("id");
                        BigDecimal repayAmt = loanBankRepayMap.getOrDefault(bankId, BigDecimal.ZERO);
                        // Remaining equals current remaining minus this loan's share plus its
                        // prorated repayment. For example, a contract share of 1000 with a loan
                        // share of 400 and a prorated repayment of 100 leaves 700. A negative
                        // result is stored as zero.
                        BigDecimal notDrawAmount = drawAmountMap.get(bankId).subtract(loanBankEntry.getBigDecimal("e_shareamount")).add(repayAmt);
                        drawAmountMap.put(bankId, BigDecimal.ZERO.compareTo(notDrawAmount) > 0 ? BigDecimal.ZERO : notDrawAmount);
                     }
                  }
               }

               contractDrawAmountMap.put(contractId, drawAmountMap);
            }

            return contractDrawAmountMap;
         }
      }
   }

   /**
    * Single-contract form of the same calculation. Loan bills are matched on the loancontractbill
    * field rather than sourcebillid. The contract's type is checked after loading, and an empty
    * map is returned when the contract is missing or not a bank syndicate loan.
    */
   public static Map<Long, BigDecimal> getSlBankNotdrawamount(long loanConId, long loanId) {
      Map<Long, BigDecimal> drawAmountMap = new HashMap<>();
      DynamicObject loanConBill = TmcDataServiceHelper.loadSingle("cfm_loancontractbill", "loantype,iscycleloan,,banksyndicate_entry.e_bank,banksyndicate_entry.e_shareamount", new QFilter[]{new QFilter("id", "=", loanConId)});
      if (!EmptyUtil.isEmpty(loanConBill) && LoanTypeEnum.isBanksLoan(loanConBill.getString("loantype"))) {
         boolean isCycleLoan = loanConBill.getBoolean("iscycleloan");
         DynamicObjectCollection slBankEntrys = loanConBill.getDynamicObjectCollection("banksyndicate_entry");
         drawAmountMap = slBankEntrys.stream().filter(o1 -> EmptyUtil.isNoEmpty(o1.getDynamicObject("e_bank")))
               .collect(Collectors.toMap(o1 -> o1.getDynamicObject("e_bank").getLong("id"), o1 -> o1.getBigDecimal("e_shareamount"), (v1, v2) -> v2));
         QFilter filter = new QFilter("loancontractbill", "=", loanConId).and("billstatus", "!=", BillStatusEnum.SAVE.getValue());
         // A non-empty loanId lets the caller leave one loan bill out of the deduction.
         if (EmptyUtil.isNoEmpty(loanId)) {
            filter.and(new QFilter("id", "!=", loanId));
         }

         DynamicObject[] loanBills = TmcDataServiceHelper.load("cfm_loanbill", "id,amount,drawamount,repayamount,banksyndicate_entry.e_bank,banksyndicate_entry.e_shareamount,banksyndicate_entry.e_bankrole,currency", new QFilter[]{filter});

         for (DynamicObject loanBill : loanBills) {
            BigDecimal repayAmount = isCycleLoan ? loanBill.getBigDecimal("repayamount") : BigDecimal.ZERO;
            DynamicObjectCollection loanBankEntrys = loanBill.getDynamicObjectCollection("banksyndicate_entry");
            DynamicObject currency = loanBill.getDynamicObject("currency");
            int scale = currency != null ? currency.getInt("amtprecision") : 2;
            Map<Long, BigDecimal> loanBankRepayMap = getLoanBankRepayMap(loanBankEntrys, loanBill.getBigDecimal("drawamount"), repayAmount, scale);

            for (DynamicObject loanBankEntry : loanBankEntrys) {
               DynamicObject bank = loanBankEntry.getDynamicObject("e_bank");
               if (!EmptyUtil.isEmpty(bank) && drawAmountMap.containsKey(bank.getLong("id"))) {
                  long bankId = bank.getLong("id");
                  BigDecimal repayAmt = loanBankRepayMap.getOrDefault(bankId, BigDecimal.ZERO);
                  BigDecimal notDrawAmount = drawAmountMap.get(bankId).subtract(loanBankEntry.getBigDecimal("e_shareamount")).add(repayAmt);
                  drawAmountMap.put(bankId, BigDecimal.ZERO.compareTo(notDrawAmount) > 0 ? BigDecimal.ZERO : notDrawAmount);
               }
            }
         }

         return drawAmountMap;
      } else {
         return drawAmountMap;
      }
   }

   /**
    * Splits repayAmount across the banks in proportion to each share over loanAmount, rounding
    * half-up to scale. For example, a repayment of 100 on a loan of 300 with three shares of 100
    * gives 33.33 each, a total of 99.99, and the mb bank then gets 33.34. An empty repayAmount
    * gives an empty map.
    */
   private static Map<Long, BigDecimal> getLoanBankRepayMap(DynamicObjectCollection loanBankEntrys, BigDecimal loanAmount, BigDecimal repayAmount, int scale) {
      Map<Long, BigDecimal> loanBankMap = new HashMap<>();
      if (EmptyUtil.isEmpty(repayAmount)) {
         return loanBankMap;
      } else {
         BigDecimal totalRepamount = BigDecimal.ZERO;
         // Zero means no entry with role mb was seen. If several entries have that role, the last
         // one wins.
         long mbRoleId = 0L;

         for (DynamicObject loanBankEntry : loanBankEntrys) {
            BigDecimal shareAmount = loanBankEntry.getBigDecimal("e_shareamount");
            DynamicObject bank = loanBankEntry.getDynamicObject("e_bank");
            if (!EmptyUtil.isEmpty(bank)) {
               if ("mb".equals(loanBankEntry.getString("e_bankrole"))) {
                  mbRoleId = bank.getLong("id");
               }

               // loanAmount must be non-zero, since BigDecimal.divide throws ArithmeticException
               // on a zero divisor.
               BigDecimal repAmount = shareAmount.multiply(repayAmount).divide(loanAmount, scale, RoundingMode.HALF_UP);
               loanBankMap.put(bank.getLong("id"), repAmount);
               totalRepamount = totalRepamount.add(repAmount);
            }
         }

         // the rounding difference goes to the lead bank
         if (totalRepamount.compareTo(repayAmount) != 0 && EmptyUtil.isNoEmpty(mbRoleId) && loanBankMap.containsKey(mbRoleId)) {
            BigDecimal subAmount = repayAmount.subtract(totalRepamount);
            loanBankMap.put(mbRoleId, loanBankMap.get(mbRoleId).add(subAmount));
         }

         return loanBankMap;
      }
   }

   /**
    * Returns zero for a null bill, or when the fund organisation field picked from datasource and
    * creditortype is empty. Otherwise the organisation's red-write-off setting chooses which
    * repository difference is returned.
    */
   public static BigDecimal getNoWriteOffPreInstAmt(DynamicObject bill, boolean fromContract) {
      if (null == bill) {
         return BigDecimal.ZERO;
      } else {
         String dataSource = bill.getString("datasource");
         String creditorType = bill.getString("creditortype");
         String mainOrgField = CfmBillCommonHelper.getFundOrgFieldName(dataSource, true, creditorType);
         DynamicObject org = bill.getDynamicObject(mainOrgField);
         if (null == org) {
            return BigDecimal.ZERO;
         } else {
            boolean isRedWriteOffParam = IntBillWriteOffHelper.isRedWriteOffParam(org.getLong("id"));
            if (isRedWriteOffParam) {
               return PreInterestBillRepository.getPreInstDifferAmt(bill, fromContract);
            } else {
               return PreInterestBillRepository.getInstDifferAmt(bill, fromContract);
            }
         }
      }
   }

   /**
    * Acts only on bills whose operation type is pre-interest, and only when the organisation has
    * both the red-write-off and the automatic red write-off parameters set. The linked loan bill
    * must be closed out per DrawTypeEnum. The bill's bizdate must also be on or after
    * DateUtils.getLastDay of the loan's cleardate. Every branch that stops early logs why.
    */
   public static void autoRedWriteOffOneSelf(DynamicObject preInterestBill) {
      if (PreIntOperateTypeEnum.PREINT.getValue().equals(preInterestBill.getString("operatetype"))) {
         String billNo = preInterestBill.getString("billno");
         logger.info("预提单开始自动冲销，预提单编号{}", billNo);
         String dataSource = preInterestBill.getString("datasource");
         String creditorType = preInterestBill.getString("creditortype");
         String orgFieldName = CfmBillCommonHelper.getFundOrgFieldName(dataSource, true, creditorType);
         DynamicObject org = preInterestBill.getDynamicObject(orgFieldName);
         boolean isRedWriteOffParam = IntBillWriteOffHelper.isRedWriteOffParam(org.getLong("id"));
         boolean needAutoRedWriteOff = IntBillWriteOffHelper.isAutoRedWriteOffParam(org.getLong("id"));
         if (isRedWriteOffParam && needAutoRedWriteOff) {
            String loanBillNo = preInterestBill.getString("loanbillno");
            // The loan bill is looked up by the bill number stored on the pre-interest bill,
            // reading only the draw type and clear date.
            DynamicObject loanBill = QueryServiceHelper.queryOne("cfm_loanbill", "drawtype,cleardate", new QFilter[]{new QFilter("billno", "=", loanBillNo)});
            String drawType = loanBill.getString("drawtype");
            if (!DrawTypeEnum.isCloseout(drawType)) {
               logger.info("最后一笔预提单自动红冲，提款单结清状态：{}", drawType);
            } else {
               Date clearDate = loanBill.getDate("cleardate");
               Date bizDate = preInterestBill.getDate("bizdate");
               if (!EmptyUtil.isEmpty(clearDate) && !EmptyUtil.isEmpty(bizDate) && bizDate.compareTo(DateUtils.getLastDay(clearDate, 1)) >= 0) {
                  OperateOption operateOption = OperateOption.create();
                  operateOption.setVariableValue("autoRedWriteOffOneSelf", "true");
                  // Investment-sourced bills are red-written-off on the cim form, and all others
                  // on the cfm form.
                  String entityName = DataSourceEnum.isInvest(dataSource) ? "cim_preinterestbill" : "cfm_preinterestbill";
                  TmcOperateServiceHelper.execOperate("redwriteoff", entityName, new Object[]{preInterestBill.getPkValue()}, operateOption);
                  logger.info("最后一笔预提单自动红冲成功，预提单编号{}", billNo);
               } else {
                  logger.info("最后一笔预提单自动红冲，提款单还清日期：{}，预提单预提结束日：{}", clearDate, bizDate);
               }
            }
         } else {
            logger.info("最后一笔预提单自动红冲，获取参数：预提方法设置：{}，自动红冲：{}", isRedWriteOffParam, needAutoRedWriteOff);
         }

      }
   }

   /**
    * An exact match on the entity type name, so any other form name, including related loan bill
    * forms, gives false.
    */
   public static boolean isBond(DynamicObject loanBill) {
      return loanBill.getDataEntityType().getName().equals("cfm_loanbill_bond");
   }

   /**
    * A zero or negative rate is replaced by one, so amounts converted with the result stay
    * unchanged rather than being divided by zero.
    */
   public static BigDecimal getConvertRate(DynamicObject loanBill) {
      BigDecimal convertRate = loanBill.getBigDecimal("convertrate");
      return convertRate.compareTo(BigDecimal.ZERO) > 0 ? convertRate : BigDecimal.ONE;
   }
}

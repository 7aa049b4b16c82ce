/*
 * Builds and maintains the repayment-plan rows ("repayplan_entry") of loan bills. The write-back
 * entry points hand the bill and its repayment bills to one shared UpdateRepayPlanService. The
 * repayment bills are either queried by the bill's id or supplied by the caller. The generation
 * paths first clear or trim the plan rows and then call createRepayPlan. That method builds a
 * RepayPlanCallRequest from the bill's dates, amounts, repayment way, stage plan, rounding rule
 * and currency precision, gets results from the plan-call strategy, adjusts their dates by the
 * work calendar and appends one row per result. The batch generator rebuilds a bill's plan only
 * when a plan-driving field differs from the stored value or the bill is not stored yet.
 */
package kd.tmc.cfm.common.helper;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cfm.common.bean.LoanWriteParam;
import kd.tmc.cfm.common.enums.RepayStateEnum;
import kd.tmc.cfm.common.repository.RepaymentBillRepository;
import kd.tmc.cfm.common.service.UpdateRepayPlanService;
import kd.tmc.fbp.common.enums.RepaySchemeEnum;
import kd.tmc.fbp.common.enums.RepaymentWayEnum;
import kd.tmc.fbp.common.enums.RoundRuleEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.model.interest.PlanCallResult;
import kd.tmc.fbp.common.model.interest.RepayPlanCallRequest;
import kd.tmc.fbp.common.model.interest.RepaySchemeInfo;
import kd.tmc.fbp.common.model.interest.WorkCalendarAdjustParam;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.common.util.ListUtils;
import kd.tmc.fbp.service.factory.PlanCallStragetyFactory;

public class LoanBillRepayPlanHelper {

    /**
     * One service instance is shared by every static call in this class, and both write-back
     * overloads delegate to it.
     */
    private static final UpdateRepayPlanService updateRepayPlanService = new UpdateRepayPlanService();

    /**
     *  按已有还款单回写还款计划
     * @param loanBill
     */
    public static void updateLoanBillRepayPlanList(DynamicObject loanBill){
        DynamicObjectCollection repayPlanColls = loanBill.getDynamicObjectCollection("repayplan_entry");
        // A bill with no plan rows has nothing to write back, so the repayment-bill query is
        // skipped.
        if(repayPlanColls.isEmpty()){
            return;
        }

        // Repayment bills are read from storage by the loan bill's id rather than taken from the
        // caller.
        DynamicObjectCollection repaymentBills = RepaymentBillRepository.queryRepaymentByLoanBillId(loanBill.getLong("id"));
        updateRepayPlanService.updateLoanBillRepayPlanList(loanBill, repaymentBills);
    }

    /**
     *  还款反写还款计划
     * @param loanBill
     */
    public static void updateLoanBillRepayPlanList(DynamicObject loanBill, List<DynamicObject> repaymentBills){
        DynamicObjectCollection repayPlanColls = loanBill.getDynamicObjectCollection("repayplan_entry");
        if(repayPlanColls.isEmpty()){
            return;
        }

        // The caller's list is copied into a new collection because the service takes a
        // DynamicObjectCollection; a null list becomes an empty collection instead of failing.
        DynamicObjectCollection colls = new DynamicObjectCollection();
        if (repaymentBills != null) {
            colls.addAll(repaymentBills);
        }

        updateRepayPlanService.updateLoanBillRepayPlanList(loanBill, colls);
    }

    /**
     *  还款回写还款计划
     * @param loanBill
     */
    public static void repaymentScWriteBack(DynamicObject loanBill){
        // Goes through the single-argument path, so repayment bills are re-queried by id.
        updateLoanBillRepayPlanList(loanBill);
    }

    /**
     *  修改提前还款回写还款计划入口
     * @param loanBill
     */
    public static void updateLoanBillRepayPlanByPayment(DynamicObject loanBill, LoanWriteParam param){
        // param is not read; the plan is written back only from the repayment bills queried by the
        // bill's id.
        updateLoanBillRepayPlanList(loanBill);
    }

    /**
     *  自动生成还款计划(批量)
     * @param loanBills
     */
    public static void autoGenRepayPlan(DynamicObject[] loanBills){
        // One query loads the stored values of every plan-driving field for the whole batch,
        // instead of one query per bill.
        Object[] ids = Arrays.stream(loanBills).map(o -> o.getLong("id")).toArray();
        DynamicObjectCollection loanInfos = QueryServiceHelper.query("cfm_loanbill",
                "id,drawamount,bizdate,startintdate,expiredate,repaymentway,stageplan,accountbank,currency,productfactory,fixedrepayamount",
                new QFilter[]{new QFilter("id", "in", ids)});

        // Keyed by id; an "in" query on the id field returns each id once, so toMap meets no
        // duplicate keys even if the array repeats a bill.
        Map<Long, DynamicObject> idLoanMap = loanInfos.stream().collect(Collectors.toMap(o -> o.getLong("id"), o -> o));

        for(DynamicObject loanBill : loanBills){

            // Null when the bill is not stored yet; the else branch below treats that as a new
            // bill.
            DynamicObject loanInfoFromDB = idLoanMap.get(loanBill.getLong("id"));

            //先判断影响生成还款计划的字段是否修改过
            boolean isReCalPlan = false;
            if(EmptyUtil.isNoEmpty(loanInfoFromDB)){
                BigDecimal drawAmountDB = loanInfoFromDB.getBigDecimal("drawamount");
                BigDecimal drawAmountNow = loanBill.getBigDecimal("drawamount");

                BigDecimal fixedRepayAmountDB = loanInfoFromDB.getBigDecimal("fixedRepayAmount");
                BigDecimal fixedRepayAmountNow = loanBill.getBigDecimal("fixedRepayAmount");

                Date bizDateDB = loanInfoFromDB.getDate("bizdate");
                Date bizDateNow = loanBill.getDate("bizdate");
                Date startIntDateDB = loanInfoFromDB.getDate("startintdate");
                Date startIntDateNow = loanBill.getDate("startintdate");
                Date expireDateDB = loanInfoFromDB.getDate("expiredate");
                Date expireDateNow = loanBill.getDate("expiredate");

                String repaymentWayDB = loanInfoFromDB.getString("repaymentway");
                String repaymentWayNow = loanBill.getString("repaymentway");

                Long productFactoryIdDB = loanInfoFromDB.getLong("productfactory");
                // Current base-data values are read through their ".id" path, while stored ones
                // come back as raw ids; the long is boxed for equals, so a stored 5 and a current
                // 5 compare equal.
                long productFactoryIdNow = loanBill.getLong("productfactory.id");

                Long stagePlanDb = loanInfoFromDB.getLong("stageplan");
                long stagePlanNow = loanBill.getLong("stageplan.id");

                Long currencyDB = loanInfoFromDB.getLong("currency");
                long currencyNow = loanBill.getLong("currency.id");

                // A single difference forces regeneration. Amounts use compareTo, which ignores
                // scale, so 100000.00 stored and 100000 now count as equal. Dates are compared by
                // day only, so moving expiredate to the next day triggers a rebuild.
                if(!((drawAmountDB.compareTo(drawAmountNow) == 0)
                        && (fixedRepayAmountDB.compareTo(fixedRepayAmountNow) == 0)
                        && DateUtils.isSameDay(bizDateDB, bizDateNow) && DateUtils.isSameDay(startIntDateDB, startIntDateNow)
                        && DateUtils.isSameDay(expireDateDB, expireDateNow) && repaymentWayDB.equals(repaymentWayNow)
                        && productFactoryIdDB.equals(productFactoryIdNow) && stagePlanDb.equals(stagePlanNow)
                        && currencyDB.equals(currencyNow)
                )){//一个影响计算的字段修改则重新生成还款计划
                    isReCalPlan = true;
                }
            }else{//DB查询不到数据, 为新增单据, 需要生成还款计划
                isReCalPlan = true;
            }

            if(isReCalPlan){//重新生成还款计划
                DynamicObjectCollection planEntrys = loanBill.getDynamicObjectCollection("repayplan_entry");
                // All rows are cleared, including paid ones, so the new plan restarts from bizdate
                // with the full draw amount.
                planEntrys.clear();
                createRepayPlan(loanBill, loanBill.getDate("bizdate"), loanBill.getBigDecimal("drawamount"));
            }
        }
    }

    /**
     *  自动生成还款计划(单个)
     * @param loanBill
     */
    public static void autoGenRepayPlan(DynamicObject loanBill) {
        // Unlike the batch path, this overload rebuilds without comparing against stored values.
        DynamicObjectCollection planEntrys = loanBill.getDynamicObjectCollection("repayplan_entry");
        planEntrys.clear();
        createRepayPlan(loanBill, loanBill.getDate("bizdate"), loanBill.getBigDecimal("drawamount"));
    }

    /**
     *  自动生成还款计划
     * @param dataEntities
     */
    public static void autoGenRepayPlan(List<ExtendedDataEntity> dataEntities) {
        // Unwraps the operation's data entities and reuses the batch path, so the change check
        // still applies.
        DynamicObject[] loanBills = dataEntities.stream().map(ExtendedDataEntity::getDataEntity).toArray(DynamicObject[]::new);
        autoGenRepayPlan(loanBills);
    }

    /**
     *  生成还款计划
     * @param loanBill
     * @param beginDate
     * @param balance
     */
    private static void createRepayPlan(DynamicObject loanBill, Date beginDate, BigDecimal balance) {
        // The bill's account bank becomes the repayment account of every generated row.
        DynamicObject accountBank = loanBill.getDynamicObject("accountbank");

        DynamicObjectCollection planEntrys = loanBill.getDynamicObjectCollection("repayplan_entry");
        RepayPlanCallRequest request = genRepayPlanRequest(loanBill, beginDate, balance);
        // The strategy produces the period dates and principal amounts; a null or empty result
        // leaves the plan rows as they are.
        List<PlanCallResult> repayPlanList = PlanCallStragetyFactory.createRepayPlanCallStragety().createPlan(request);
        if (EmptyUtil.isNoEmpty(repayPlanList) ) {

            //根据工作日历、付息日期调整规则修正预计还款日
            updateRepayPlanByAdjustRule(loanBill, repayPlanList);

            // Rows are numbered in result order, after the rows the plan already holds.
            int seq = planEntrys.size() + 1;
            // Each result becomes one row. For example, when updateLoanBillRepayPlan keeps two
            // paid rows, three results become rows 3, 4 and 5.
            for (PlanCallResult repayPlan : repayPlanList) {
                DynamicObject planEntry = planEntrys.addNew();
                planEntry.set("seq", seq++);
                planEntry.set("exrepaymentdate", repayPlan.getBizDate());
                planEntry.set("exdrawamount", repayPlan.getPrinciple());
                // A new row has nothing repaid yet, so its unpaid amount equals its planned
                // principal and its state is unpaid.
                planEntry.set("erepayamount", BigDecimal.ZERO);
                planEntry.set("enotrepayamount", repayPlan.getPrinciple());// note: 未还金额=计划还款金额-已还款金额
                planEntry.set("repayaccount", accountBank);
                // Stamps the current user and time as the row's last modification.
                planEntry.set("repaymentmodifier", RequestContext.get().getCurrUserId());
                planEntry.set("repaymentmodifytime", DateUtils.getCurrentTime());
                planEntry.set("repaystate", RepayStateEnum.UNPAY.getValue());
            }
        }
    }

    /**
     *  根据工作日历、付息日期调整规则修正预计还款日
     * @param loanBill
     * @param repayPlanList
     */
    private static void updateRepayPlanByAdjustRule(DynamicObject loanBill, List<PlanCallResult> repayPlanList) {
        // adjustRule stays null when the bill has no product factory; the rule is still passed
        // along with the bill's work calendars.
        String adjustRule = null;
        DynamicObject productFactory = loanBill.getDynamicObject("productfactory");
        if(productFactory != null){
            adjustRule = productFactory.getString("loanexpireadjustrule");
        }
        DynamicObjectCollection workCalendars = loanBill.getDynamicObjectCollection("workcalendar");
        // InterestCalcHelper applies the rule to the results before createRepayPlan builds rows
        // from them, which is why this call comes first.
        InterestCalcHelper.updatePlanListByAdjustRule(repayPlanList, WorkCalendarAdjustParam.build(workCalendars, adjustRule));
    }

    /**
     *  生成还款计划入参
     * @param loanBill
     * @param beginDate
     * @param balance
     * @return
     */
    private static RepayPlanCallRequest genRepayPlanRequest(DynamicObject loanBill, Date beginDate, BigDecimal balance) {
        RepayPlanCallRequest request = new RepayPlanCallRequest();
        // A null beginDate falls back to bizdate and a null balance to drawamount, so a rebuild on
        // a bill without lastrepaydate or notrepayamount starts like a fresh plan.
        request.setBeginDate(beginDate != null ? beginDate : loanBill.getDate("bizdate"))
                .setEndDate(loanBill.getDate("expiredate"))
                .setRepayWay(RepaymentWayEnum.getByValue(loanBill.getString("repaymentway")))
                .setBalance(balance != null ? balance : loanBill.getBigDecimal("drawamount"))
                .setFixedRepayAmount(loanBill.getBigDecimal("fixedRepayAmount"));
        // Null when the bill has no stage plan.
        RepaySchemeInfo schemeInfo = trans2RepaySchemeInfo(loanBill.getDynamicObject("stageplan"));
        request.setSchemeInfo(schemeInfo);
        DynamicObject productFactory = loanBill.getDynamicObject("productfactory");
        if (EmptyUtil.isNoEmpty(productFactory)) {
            // introundrule must name a RoundRuleEnum constant; Enum.valueOf throws
            // IllegalArgumentException for any other text and NullPointerException for null.
            request.setAmountRound(RoundRuleEnum.valueOf(productFactory.getString("introundrule")).getRound());
        }
        DynamicObject currency = loanBill.getDynamicObject("currency");
        if (currency != null) {
            // Without a currency the amount scale is left unset on the request.
            request.setAmountScale(currency.getInt("amtprecision"));
        }
        return request;
    }

    private static RepaySchemeInfo trans2RepaySchemeInfo(DynamicObject schemeObj) {
        if (schemeObj == null) {
            return null;
        }
        // Reloads the full scheme record by id from the cache, because its period, month, day,
        // offset and month-settle fields are read below.
        schemeObj = TmcDataServiceHelper.loadSingleFromCache(schemeObj.get("id"), "cfm_repayagingcheme");
        String period = schemeObj.getString("period");
        RepaySchemeEnum repaySchemeEnum = RepaySchemeEnum.trans2RepaySchemeEnum(period);
        RepaySchemeInfo schemeInfo = new RepaySchemeInfo();
        schemeInfo.setRepayScheme(repaySchemeEnum);
        // The month text is turned into an integer list by ListUtils.strToIntList.
        schemeInfo.setRepayMonths(ListUtils.strToIntList(schemeObj.getString("month")));
        String day = schemeObj.getString("day");
        // A blank day or offset leaves that field unset; non-numeric text makes Integer.parseInt
        // throw NumberFormatException.
        if (EmptyUtil.isNotBlank(day)) {
            schemeInfo.setRepayDay(Integer.parseInt(day));
        }
        String offetDay = schemeObj.getString("offetday");
        if (EmptyUtil.isNotBlank(offetDay)) {
            schemeInfo.setOffetDay(Integer.parseInt(offetDay));
        }
        schemeInfo.setRepayMonthSettle(schemeObj.getBoolean("drawmonthsettle"));
        return schemeInfo;
    }

    /**
     * 保留已还的计划，按上次还款日和未还金额重新生成还款计划
     *
     * @param loanBill
     * @param isChangeApply
     */
    public static void updateLoanBillRepayPlan(DynamicObject loanBill, boolean isChangeApply) {
        String repayment = loanBill.getString("repaymentway");
        // For repayment ways accepted by isHbfx, the plan is rebuilt only when isChangeApply is
        // true.
        if (RepaymentWayEnum.isHbfx(repayment) && !isChangeApply) {
            return;
        }

        boolean isDqhb = RepaymentWayEnum.isDqhblsbq(repayment) || RepaymentWayEnum.isDqhbdqhx(repayment);
        // Ways accepted by isDqhblsbq or isDqhbdqhx need a stage plan; without one the existing
        // rows are left untouched.
        if (isDqhb && EmptyUtil.isEmpty(loanBill.getDynamicObject("stageplan"))) {
            return;
        }

        DynamicObjectCollection planEntrys = loanBill.getDynamicObjectCollection("repayplan_entry");
        // Walks backwards so that removing a row does not shift indexes still to be visited. For
        // example, states paid, unpaid, unpaid remove index 2 and then index 1, keeping the paid
        // row.
        for (int i = planEntrys.size() - 1; i >= 0; i--) {
            if (!RepayStateEnum.isPayed(planEntrys.get(i).getString("repaystate"))) {
                planEntrys.remove(i);
            }
        }
        // The remaining schedule starts at the last repayment date with the unpaid amount as its
        // balance, and new rows are numbered after the kept paid rows.
        createRepayPlan(loanBill, loanBill.getDate("lastrepaydate"), loanBill.getBigDecimal("notrepayamount"));
    }
}

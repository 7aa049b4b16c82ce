/*
 * Computes interest for loan bills, sending each bill either to a normal handler or, when the bill
 * is flagged as SOFR, to a SOFR handler. Requests go through getInterestCalcParam, which puts
 * together the rate list, repayment records, head/tail rule, clamped start date and principal, and
 * then into callLoanBillInt, which sets the precision and dispatches. Equal-installment (debx)
 * bills are computed once per matching repayment-plan period and the amounts are summed. The
 * callInt overloads clamp the begin and end dates to the bill's own dates before calculating. Both
 * handler instances are fields shared by every call on one service instance.
 */
package kd.tmc.cfm.common.service.calcint;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.cfm.common.bean.BatchInterestCalcRequest;
import kd.tmc.cfm.common.bean.CalcInterestSegmRequest;
import kd.tmc.cfm.common.bean.InterestCalcParam;
import kd.tmc.cfm.common.bean.InterestCalcRequest;
import kd.tmc.cfm.common.helper.InterestCalcHelper;
import kd.tmc.fbp.common.enums.IntHTRuleEnum;
import kd.tmc.fbp.common.enums.RepaymentWayEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.model.interest.IntBillExtInfo;
import kd.tmc.fbp.common.model.interest.PlanCallResult;
import kd.tmc.fbp.common.model.interest.RateExtInfo;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 借款单计息Service
 */
public class LoanBillCalcIntService {

	private static final Log logger = LogFactory.getLog(LoanBillCalcIntService.class);

	/**
	 * Used by callLoanBillInt for every bill whose issofrrate flag is false, at currency
	 * precision.
	 */
	private LoanBillCalcNormalIntHandle calcNormalIntHandle = new LoanBillCalcNormalIntHandle();

	/**
	 * Used only for bills with issofrrate set; it always runs at 10 decimal places.
	 */
	private LoanBillCalcSofrIntHandle calcSofrIntHandle = new LoanBillCalcSofrIntHandle();
	
	/**
	 * 批量计息
	 * 
	 * @param request 批量计息的参数对象
	 */
	@SuppressWarnings("unchecked")
	public <T> Map<Long, T> batchCalcLoanBillInt(BatchInterestCalcRequest request) {
		List<InterestCalcRequest> requests = request.getRequests();
		Map<Long, T> map = new HashMap<>();
		if (EmptyUtil.isEmpty(requests)) {
			return map;
		}
		// All ids are gathered first so repayment records for the whole batch are loaded in one
		// helper call rather than once per bill.
		List<Long> loanBillIds = requests.stream().map(r -> r.getLoanBill().getLong("id")).collect(Collectors.toList());
		// 查询出每张借款单的还款记录
		Map<Long, List<PlanCallResult>> repayListMap = LoanBillRepaymentPlanHelper.getAllRepayListMap(loanBillIds);
		// 遍历请求参数进行计息
		for (InterestCalcRequest calcRequest : requests) {
			DynamicObject loanBill = calcRequest.getLoanBill();
			long loanBillId = loanBill.getLong("id");
			// A preloaded list stops getInterestCalcParam from querying again; if the map has no
			// entry for this id, null is set and that method queries for the bill itself.
			calcRequest.setRepayList(repayListMap.get(loanBillId));
			try {
				IntBillExtInfo intBillInfo;
				if (RepaymentWayEnum.isDebx(loanBill.getString("repaymentway"))) {
					intBillInfo = calcIntForDebx(calcRequest);
				} else {
					intBillInfo = callLoanBillInt(calcRequest);
				}
				// Bills whose result is null or has an empty amount are left out of the map, so
				// callers see them as absent rather than mapped to null.
				if (intBillInfo != null && EmptyUtil.isNoEmpty(intBillInfo.getAmount())) {
					map.put(loanBillId, (T) intBillInfo);
				}
			} catch (Exception e) {
				// With skipException the failure is logged and the loop moves to the next bill,
				// keeping earlier results; otherwise the exception propagates and the partial map
				// is discarded.
				if (request.isSkipException()) {
					logger.error("batchCalcLoanBillInt error, loanBillId = " + loanBillId, e);
				} else {
					throw e;
				}
			}
		}
		return map;
	}

	/**
	 * 调用利息计算
	 * @param loanBillIds  借款单id集合
	 * @param beginDate    开始计息日期(可为空)
	 * @param endDate      结束计息日期
	 * @param isPreInt     预提计息
	 */
	public <T> Map<Long, T> batchCallInt(List<Long> loanBillIds, Date beginDate, Date endDate, boolean isPreInt) {
		Map<Long, T> intBillMap = new HashMap<>();
		List<DynamicObject> loanBills = InterestCalcHelper.getLoanBills(loanBillIds);
		if (loanBills.isEmpty()) {
			return intBillMap;
		}
		List<InterestCalcRequest> requests = new ArrayList<>(loanBills.size());
		for (DynamicObject loanBill : loanBills) {
			// The rate check is skipped for these requests, and the batch below runs with
			// skipException, so a failing bill is logged and omitted instead of aborting the rest.
			requests.add(InterestCalcRequest.build(loanBill, beginDate, endDate, isPreInt).setSkipRateCheck(true));
		}
		logger.info("LoanBillCalcIntService batchCallInt requests:{}", requests.toString());
		// 批量计息
		Map<Long, T> intBillExtMap = batchCalcLoanBillInt(new BatchInterestCalcRequest(requests).setSkipException(true));
		intBillMap.putAll(intBillExtMap);
		return intBillMap;
	}

	/**
	 * For each repayment record, scans the plan for entries with the same business date and
	 * computes that period's interest, using the 1-based index as the period. For example, records
	 * on the dates of plan entries 2 and 3 run periods 2 and 3 and add their amounts. The same
	 * param object is reused, with only period and plan list reset. Returns null when no record
	 * date matches a plan date.
	 */
	private IntBillExtInfo calcIntForDebx(InterestCalcRequest calcRequest) {
		IntBillExtInfo intBill = null;
		InterestCalcParam param = getInterestCalcParam(calcRequest);
		List<PlanCallResult> repayList = calcRequest.getRepayList();
		DynamicObject loanBill = calcRequest.getLoanBill();
		List<PlanCallResult> repayPlanList = LoanBillRepaymentPlanHelper.getRepayPlanList(loanBill);
		// 遍历还款记录，按日期匹配的还款计划期次计息并累加
		for (PlanCallResult repayInfo : repayList) {
			Date repayDate = repayInfo.getBizDate();
			int size = repayPlanList.size();
			for (int i = 0; i < size; i++) {
				if (repayDate.equals(repayPlanList.get(i).getBizDate())) {
					param.setPeriod(i + 1).setRepayPlanList(repayPlanList);
					IntBillExtInfo extInfo = callLoanBillInt(loanBill, param);
					if (extInfo != null) {
						if (intBill == null) {
							intBill = extInfo;
						} else {
							// Only the amount is accumulated; the benchmark and float interest
							// stay as returned for the first matched period.
							intBill.setAmount(intBill.getAmount().add(extInfo.getAmount()));
						}
					}
				}
			}
		}
		return intBill;
	}

	private IntBillExtInfo callLoanBillInt(DynamicObject loanBill, InterestCalcParam calcParam) {
		return callLoanBillInt(loanBill, calcParam, false);
	}

	/**
	 * 释义： 利息计算
	 * @param loanBill   借款单
	 * @param calcParam  利息计算相关参数对象
	 * @return IntBillExtInfo
	 */
	public IntBillExtInfo callLoanBillInt(DynamicObject loanBill, InterestCalcParam calcParam, boolean isPlan) {
		// The currency precision is read first because the normal path uses it directly and the
		// SOFR path needs it afterwards for rounding.
		int currencyScale = getLoanBillScale(loanBill);
		calcParam.setScale(currencyScale);

		// sofr按小数点后10位精度计算
		if (!loanBill.getBoolean("issofrrate")) {
			return calcNormalIntHandle.callLoanInt(loanBill, calcParam);
		}
		// When isPlan is false, the 10-place SOFR results are rounded half-up to the currency
		// precision, e.g. precision 2 turns 123.4567890123 into 123.46; plan calculations keep all
		// 10 places.
		calcParam.setScale(10);
		IntBillExtInfo intBillExtInfo= calcSofrIntHandle.callLoanInt(loanBill, calcParam);
		// 非还款计划计息时，结果按币种精度舍入
		if(!isPlan && EmptyUtil.isNoEmpty(intBillExtInfo)){
			intBillExtInfo.setAmount(setScale(intBillExtInfo.getAmount(),  currencyScale));
			intBillExtInfo.setBenchmarkInt(setScale(intBillExtInfo.getBenchmarkInt(),  currencyScale));
			intBillExtInfo.setFloatInt(setScale(intBillExtInfo.getFloatInt(),  currencyScale));
		}
		return intBillExtInfo;
	}

	private BigDecimal setScale(BigDecimal amount,int scale) {
		// A null amount passes through unchanged, so absent benchmark or float interest does not
		// throw.
		return amount != null ? amount.setScale(scale, RoundingMode.HALF_UP) : amount;
	}

	/**
	 * 获取借款单币种精度
	 * @param loanBill 借款单
	 * @return int
	 */
	public int getLoanBillScale(DynamicObject loanBill) {
		DynamicObject currency = loanBill.getDynamicObject("currency");
		int currencyScale;
		// If reading amtprecision from the currency attached to the bill throws, the currency is
		// reloaded from cache by its id with just that field and read again.
		try {
			currencyScale = currency.getInt("amtprecision");
		} catch (Exception e) {
			currency = TmcDataServiceHelper.loadSingleFromCache(currency.getLong("id"), "bd_currency", "amtprecision");
			currencyScale = currency.getInt("amtprecision");
		}
		return currencyScale;
	}

	/**
	 * 计算借款单利息
	 * @param request 计息参数
	 */
	public IntBillExtInfo callLoanBillInt(InterestCalcRequest request){
		logger.info("callLoanBillInt request: {}", request.toString());
		return callLoanBillInt(request.getLoanBill(), getInterestCalcParam(request));
	}

	private InterestCalcParam getInterestCalcParam(InterestCalcRequest request){
		DynamicObject loanBill = request.getLoanBill();
		IntHTRuleEnum intHTRule = getIntHTRule(loanBill);
		// A requested begin date earlier than the bill's startintdate is replaced by startintdate.
		Date beginDate = getBeginIntDate(loanBill, request.getBeginDate());
		BigDecimal principle = loanBill.getBigDecimal("drawamount");
		RepaymentWayEnum repayWay = RepaymentWayEnum.valueOf(loanBill.getString("repaymentway"));
		long loanBillId = loanBill.getLong("id");

		// 未传入还款记录时查询借款单的还款记录
		List<PlanCallResult> repayList = request.getRepayList() == null ? LoanBillRepaymentPlanHelper.getAllRepayList(loanBillId) : request.getRepayList();
		List<RateExtInfo> rateList = LoanBillRateHelper.getRateList(loanBill);
		// Period is fixed at 1 here; calcIntForDebx overwrites it with the matched plan period.
		return InterestCalcParam.build(repayList, rateList, beginDate, request.getEndDate(), principle, 1, repayWay, intHTRule, request.isPreInt()).setCalcOverInt(request.isCalcOverInt());
	}

	/**
	 * 释义： 获取贷款产品的算头不算尾规则
	 * @param loanBill 借款单
	 * @return IntHTRuleEnum
	 */
	private IntHTRuleEnum getIntHTRule(DynamicObject loanBill){
		DynamicObject factory = loanBill.getDynamicObject("productfactory");
		// A bill without a product factory falls back to the headnotail rule.
		return EmptyUtil.isNoEmpty(factory) ? IntHTRuleEnum.valueOf(factory.getString("intheadtailrule")) : IntHTRuleEnum.headnotail;
	}

	/**
	 * 释义： 获取借款单允许开始计息日期
	 * @param loanBill 借款单
	 * @param beginDate 传入的计息开始时间
	 * @return Date
	 */
	private Date getBeginIntDate(DynamicObject loanBill, Date beginDate){
		Date startIntDate = loanBill.getDate("startintdate");
		if(EmptyUtil.isEmpty(beginDate)){
			return startIntDate;
		}
		// For example, a requested begin date three days before startintdate returns startintdate;
		// a later one is returned unchanged.
		return beginDate.compareTo(startIntDate) < 0 ? startIntDate : beginDate;
	}

	public IntBillExtInfo callInt(Long loanBillid, Date endDate, BigDecimal repayAmt) {
		DynamicObject loanBill = InterestCalcHelper.getLoanBill(loanBillid);
		return callInt(loanBill, endDate, repayAmt);
	}

	public IntBillExtInfo callInt(DynamicObject loanBill, Date endDate, BigDecimal repayAmt) {
		// A bill with no endinstdate starts from startintdate. In either case repayAmt becomes the
		// principal and isRpt is false, so no repayment plan is attached and period stays 0.
		Date beginDate = loanBill.getDate("endinstdate");
		if(EmptyUtil.isEmpty(beginDate)) {
			beginDate = loanBill.getDate("startintdate");
		}else {
			beginDate = DateUtils.getNextDay(beginDate, 1);//第二天开始进行计息
		}
		return callInt(loanBill, beginDate, endDate, repayAmt, false);
	}
	
	private IntBillExtInfo callInt(DynamicObject loanBill, Date beginDate, Date endDate, BigDecimal principle, boolean isRpt) {
		IntHTRuleEnum intHTRule = getIntHTRule(loanBill);
		List<RateExtInfo> rateList = LoanBillRateHelper.getRateList(loanBill);
		// Rates of zero or below are dropped; if none remain, or the bill has no repayment way,
		// null is returned without calculating.
		rateList = rateList.stream().filter(r -> r.getRate().compareTo(BigDecimal.ZERO) > 0).collect(Collectors.toList());
		if (rateList.size() == 0 || EmptyUtil.isEmpty(loanBill.getString("repaymentway"))) {
			return null;
		}
		
		RepaymentWayEnum repayWay = RepaymentWayEnum.valueOf(loanBill.getString("repaymentway"));
		List<PlanCallResult> repayPlanList = new ArrayList<>(16);
		int period = 0;
		// With isRpt, repayment records dated within beginDate to endDate, both ends inclusive,
		// are attached with payInt cleared. For debx their principal is zeroed and period becomes
		// their count, returning null if none fall in range; other ways keep period 0.
		if(isRpt) {
			List<PlanCallResult> repayPlans = LoanBillRepaymentPlanHelper.getAllRepayList(loanBill.getLong("id"));
			for(PlanCallResult rp : repayPlans) {
				if(rp.getBizDate().compareTo(beginDate) >= 0 && rp.getBizDate().compareTo(endDate) <= 0) {
					rp.setPayInt(false);
					repayPlanList.add(rp);
				}
			}
			if(RepaymentWayEnum.debx.getValue().equals(loanBill.getString("repaymentway"))) {//等额本息
				repayPlanList = initDebxPrinciple(repayPlanList);
				period = repayPlanList.size();
				if(period == 0) {
					return null;
				}
			}
		} 
		
		// Pre-interest is always false on this path.
		InterestCalcParam param = InterestCalcParam.build(repayPlanList, rateList, beginDate, endDate, principle, period, repayWay, intHTRule, false);
		return callLoanBillInt(loanBill, param);

	}
	
	private List<PlanCallResult> initDebxPrinciple(List<PlanCallResult> repayList){
		for(PlanCallResult repayPlan : repayList) {
			// 等额本息的还款本金置为0
			repayPlan.setPrinciple(BigDecimal.ZERO);
		}
		return repayList;
	}

	/**
	 * 释义： 调用计息服务接口
	 * @param loanBill 借款单
	 * @param beginDate 指定开始日期
	 * @param endDate 指定结束日期
	 * @param principle 计息本金
	 * @return IntBillExtInfo
	 */
	public IntBillExtInfo callInt(DynamicObject loanBill, Date beginDate, Date endDate, BigDecimal principle){
		Date startIntDate = loanBill.getDate("startintdate");
		Date expireDate = loanBill.getDate("expiredate");
		Date renewalExpireDate = loanBill.getDate("renewalexpiredate");
		Date clearDate = loanBill.getDate("cleardate");
		// A renewal expiry date takes the place of the original expiry date when present.
		if(EmptyUtil.isNoEmpty(renewalExpireDate)){
			expireDate = renewalExpireDate;
		}

		//开始时间处理
		if(EmptyUtil.isEmpty(beginDate)){
			beginDate = startIntDate;
		}else {
			beginDate = beginDate.compareTo(startIntDate) >= 0 ? beginDate : startIntDate;
		}

		//结束时间处理
		endDate = endDate.compareTo(expireDate) >= 0 ? expireDate : endDate;
		if(EmptyUtil.isNoEmpty(clearDate)){
			endDate = endDate.compareTo(clearDate) >= 0 ? clearDate : endDate;
		}
		return callInt(loanBill, beginDate, endDate, principle, true);
	}

	/**
	 * 分区间批量查询利息
	 * @param requests 多笔借款单+区间的数据
	 * @return 按借款单id 分组，每组是这笔借款单多个区间的利息数据
	 */
	public Map<Long, List<IntBillExtInfo>> batchCalcLoanBillSegmInt(List<CalcInterestSegmRequest> requests){
		Map<Long, List<IntBillExtInfo>> intBillInfoMap = new HashMap<>(requests.size());
		if(EmptyUtil.isEmpty(requests)){
			return intBillInfoMap;
		}
		List<Long> loanBillIds = requests.stream().map(CalcInterestSegmRequest::getLoanBillId).collect(Collectors.toList());
		List<DynamicObject> loanBills = InterestCalcHelper.getLoanBills(loanBillIds);
		// Bills are indexed by id so each request finds its bill; a request whose bill was not
		// loaded passes null down.
		Map<Long, DynamicObject> loanBillMap = loanBills.stream().collect(Collectors.toMap(d -> d.getLong("id"), d -> d));
		for(CalcInterestSegmRequest request: requests){
			List<IntBillExtInfo> intBillInfos = calcLoanBillSegmInt(request, loanBillMap.get(request.getLoanBillId()));
			// If two requests share a loan bill id, the later request's list replaces the earlier
			// one.
			intBillInfoMap.put(request.getLoanBillId(), intBillInfos);
		}
		return intBillInfoMap;
	}

	/**
	 * 分区间查询利息
	 * @param request 一笔借款单+多个区间的数据
	 * @return 多个区间的利息数据
	 */
	public List<IntBillExtInfo> calcLoanBillSegmInt(CalcInterestSegmRequest request){
		DynamicObject loanBill = InterestCalcHelper.getLoanBill(request.getLoanBillId());
		return calcLoanBillSegmInt(request, loanBill);
	}

	private List<IntBillExtInfo> calcLoanBillSegmInt(CalcInterestSegmRequest request, DynamicObject loanBill){
		List<CalcInterestSegmRequest.DateParam> dateParams = request.getDateParams();
		List<IntBillExtInfo> intBillInfos = new ArrayList<>(dateParams.size());
		// Sorts the caller's date list in place by begin date, so results come out in date order.
		// Segments yielding null are skipped, so result positions may not line up with the ranges.
		dateParams.sort(Comparator.comparing(CalcInterestSegmRequest.DateParam::getBeginDate));
		for(CalcInterestSegmRequest.DateParam dateParam: dateParams){
			// Each segment builds a request without a repayment list, so repayment records are
			// queried again for every segment.
			InterestCalcRequest calcRequest = InterestCalcRequest.build(loanBill, dateParam.getBeginDate(), dateParam.getEndDate());
			IntBillExtInfo intBillInfo = callLoanBillInt(calcRequest);
			if(intBillInfo != null){
				intBillInfos.add(intBillInfo);
			}
		}
		return intBillInfos;
	}
}

/*
 * Rebuilds the interest-plan entries ("interest_entry") of loan bills, then rolls the paid and
 * unpaid interest up to each bill's loan contract. doWrite loads the confirmed interest bills for
 * every bill in one query. It then splits the bills into hand-entered plans and auto-calculated
 * plans, and rebuilds each plan from that shared map. Settled interest bills become rows with
 * state 1, and calculated periods become rows with state 0 unless their date falls on a settled
 * row. updateIntPlansReq then sorts every plan by date and renumbers it. doFiter decides whether a
 * bill takes part at all.
 */
package kd.tmc.cfm.common.service.writeback;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.cfm.common.bean.LoanWriteParam;
import kd.tmc.cfm.common.enums.LoanTypeEnum;
import kd.tmc.cfm.common.enums.LoanWBTypeEnum;
import kd.tmc.cfm.common.enums.RepayStateEnum;
import kd.tmc.cfm.common.helper.InterestCalcHelper;
import kd.tmc.cfm.common.helper.LoanBillHelper;
import kd.tmc.cfm.common.repository.InterestBillRepository;
import kd.tmc.cfm.common.repository.LoanBillRepository;
import kd.tmc.cfm.common.repository.bean.ContractBillAmountSumDTO;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.enums.InterestbillctgEnum;
import kd.tmc.fbp.common.enums.RepaymentWayEnum;
import kd.tmc.fbp.common.enums.SettleIntModeEnum;
import kd.tmc.fbp.common.model.interest.IntBillDetailExtInfo;
import kd.tmc.fbp.common.model.interest.IntBillExtInfo;
import kd.tmc.fbp.common.model.interest.IntBillInfo;
import kd.tmc.fbp.common.util.EmptyUtil;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 贷款单写入--利息计划写入
 */
public class LoanBillIntPlanWriteService extends AbstractLoanBillWriteService{
	
    private static final Log logger = LogFactory.getLog(LoanBillIntPlanWriteService.class);

    /**
     * The settled-bill map is loaded once and shared by both paths. Contract write-back runs over
     * every incoming bill, including those that neither filter selects, such as finance leases.
     */
    @Override
    public void doWrite(List<DynamicObject> loanBills, LoanWriteParam param) {
    	List<Long> loanBillIds = loanBills.stream().map(l -> l.getLong("id")).collect(Collectors.toList());
    	Map<Long, List<DynamicObject>> interestBillMap = InterestBillRepository.loadComfirmInterestBills(loanBillIds,
				Boolean.FALSE, Boolean.TRUE);
    	List<DynamicObject> handLoanBills = loanBills.stream().filter(l -> l.getBoolean("handinstplan")).collect(Collectors.toList());
		// Hand-entered bills never reach the auto path. Finance-lease bills are excluded, as are
		// bond bills for which isIntPlanEmpty returns true.
		List<DynamicObject> autoLoanBills = loanBills.stream().filter(l -> !l.getBoolean("handinstplan")
				&& !LoanTypeEnum.isFinLease(l.getString("loantype")) && !isIntPlanEmpty(l)).collect(Collectors.toList());
		
		//写入时按手工录入写入
		doWriteByHand(handLoanBills, interestBillMap);
		
		//写入时按自动生成写入
		doWriteByAuto(autoLoanBills, interestBillMap, param.getLoanWBType());
		
		//写回贷款合同
		doWriteLoanContractBill(loanBills);
    }
    
    @Override
    public void doWrite(DynamicObject loanBill, LoanWriteParam param) {
    	// Wraps the single bill in a one-element list, so single and batch calls follow the same
    	// path.
    	doWrite(Collections.singletonList(loanBill), param);
    }

    /**
     * The checks run in order. A re-save always passes. A pre-interest write type never passes,
     * and neither does a free-rate bill.
     */
    @Override
    public boolean doFiter(DynamicObject loanBill, LoanWriteParam param) {
    	//重新保存提款单时，不作判断
    	if (param.isReSaveLoan()) {
    		return Boolean.TRUE;
    	}
    	//写预计利息时不写入
    	if (!LoanWBTypeEnum.isNotPreInterest(param.getLoanWBType())) {
    		return Boolean.FALSE;
    	}
    	//利率标准为免息的，不写入利息计划
    	if (isFreeRate(loanBill)) {
    		return Boolean.FALSE;
    	}
    	DynamicObject productFactory = loanBill.getDynamicObject("productfactory");
    	// A bill with no product factory passes; otherwise the factory's iscallint flag decides.
    	return EmptyUtil.isEmpty(productFactory) || productFactory.getBoolean("iscallint");
    }
    
    
    /**
     * 按手工录入写入
     * @param loanBills
     * @param interestBillMap 已结息的计息数据
     */
    private void doWriteByHand(List<DynamicObject> loanBills, Map<Long, List<DynamicObject>> interestBillMap) {
    	// interestBillMap holds only bills that have confirmed interest bills, so a bill without
    	// any gets null here.
    	for (DynamicObject loanBill : loanBills) {
    		List<DynamicObject> interestBills = interestBillMap.get(loanBill.getLong("id"));
    		updateIntPlanByHand(loanBill, interestBills);
    		//更新计息总金额、更新结息金额
    		updateLoanBillIntAmt(loanBill, interestBills);
		}
    }
    
    /**
     * 更新计息总金额、更新结息金额
     * @param loanBill
     * @param interestBills
     */
    private void updateLoanBillIntAmt(DynamicObject loanBill, List<DynamicObject> interestBills) {
    	DynamicObjectCollection intPlans = loanBill.getDynamicObjectCollection("interest_entry");
    	BigDecimal totalIntPlanAmts = intPlans.stream().map(o -> o.getBigDecimal("interestcalamount"))
    			.reduce(BigDecimal.ZERO, BigDecimal::add);
    	BigDecimal payedIntAmt = BigDecimal.ZERO;
    	
    	if(EmptyUtil.isNoEmpty(interestBills)) {
    		//已结息金额
        	payedIntAmt = interestBills.stream().map(o -> o.getBigDecimal("convertintamt"))
					.reduce(BigDecimal.ZERO, BigDecimal::add);
    	}
    	
		BigDecimal afterTotalIntPlanAmts = totalIntPlanAmts.subtract(payedIntAmt);
    	//更新计息总金额、更新结息金额
    	loanBill.set("calculaterateamount", afterTotalIntPlanAmts);
    	loanBill.set("payinterestamount", payedIntAmt);
    }

    /**
     * Groups bills by contract id and asks the repository for per-contract interest sums, passing
     * the ids of the current bills as well. It then adds the amounts computed from this batch's
     * in-memory plans.
     */
    private void doWriteLoanContractBill(List<DynamicObject> loanBills) {
    	//按贷款合同分组放款单
    	Map<Long, List<DynamicObject>> contractMap = loanBills.stream().collect(
    			Collectors.groupingBy(d -> d.getLong("loancontractbill.id")));
    	//带入利息计划的数据，主要是已付利息、未付利息
    	Map<Long, ContractBillAmountSumDTO> intPlanMap = LoanBillRepository.getLoanIntPlanAmountByContractId(
    			contractMap.keySet(), getBillIds(loanBills));
    	for (Map.Entry<Long, List<DynamicObject>> entry : contractMap.entrySet()) {
			ContractBillAmountSumDTO amountSumDTO = intPlanMap.get(entry.getKey());
			List<DynamicObject> loanBillList = entry.getValue();
			
			//获得本次放款单的已付利息和待付利息
			ContractBillAmountSumDTO intAmtSum = getLoanBillIntAmt(loanBillList);
			// For example, a repository paid total of 200 plus 50 paid in this batch gives 250 on
			// the contract; the unpaid total is combined the same way.
			amountSumDTO.setPayedIntAmt(amountSumDTO.getPayedIntAmt().add(intAmtSum.getPayedIntAmt()));
			amountSumDTO.setUnpayIntAmt(amountSumDTO.getUnpayIntAmt().add(intAmtSum.getUnpayIntAmt()));
			
			// Every bill of the same contract writes the same two totals to its contract object.
			for (DynamicObject loanBill : loanBillList) {
				DynamicObject contractBill = getContractBill(loanBill);
				//该贷款合同本币已付利息 
				contractBill.set("payinterestamount", amountSumDTO.getPayedIntAmt());
				//该贷款合同本币未付利息
				contractBill.set("notpayinterestamount", amountSumDTO.getUnpayIntAmt());
			}
		}
    }
    
    /**
     * 获得放款单本币已付利息和未付利息
     * @param loanBills
     * @return
     */
    private ContractBillAmountSumDTO getLoanBillIntAmt(List<DynamicObject> loanBills) {
    	ContractBillAmountSumDTO statAmtInfo = new ContractBillAmountSumDTO();
    	for (DynamicObject loanBill : loanBills) {
    		BigDecimal payedIntAmt = BigDecimal.ZERO;
            BigDecimal unpayIntAmt = BigDecimal.ZERO;
            BigDecimal convertRate = LoanBillHelper.getConvertRate(loanBill);
            DynamicObjectCollection interestEntrys = loanBill.getDynamicObjectCollection("interest_entry");
            for (DynamicObject intPlan : interestEntrys) {
                BigDecimal intAmt = intPlan.getBigDecimal("interestcalamount");
                if (RepayStateEnum.isPayed(intPlan.getString("intstate"))) {
                	payedIntAmt = payedIntAmt.add(intAmt);
                } else {
                	unpayIntAmt = unpayIntAmt.add(intAmt);
                }
            }
            //已还金额本币
            payedIntAmt = payedIntAmt.multiply(convertRate);
            //未还金额本币
            unpayIntAmt = unpayIntAmt.multiply(convertRate);
			
            statAmtInfo.setPayedIntAmt(statAmtInfo.getPayedIntAmt().add(payedIntAmt));
            statAmtInfo.setUnpayIntAmt(statAmtInfo.getUnpayIntAmt().add(unpayIntAmt));
    	}
    	return statAmtInfo;
    }

	/**
	 * 按自动计算生成
     * @param loanBills
     */
    private void doWriteByAuto(List<DynamicObject> loanBills, Map<Long, List<DynamicObject>> interestBillMap,
			LoanWBTypeEnum loanWBTypeEnum) {
		for (DynamicObject loanBill : loanBills) {
			String repayWay = loanBill.getString("repaymentway");
			Pair<BigDecimal, List<IntBillExtInfo>> intBills = InterestCalcHelper.callIntPlan(loanBill);
			if (LoanWBTypeEnum.REPAYPLAN == loanWBTypeEnum
					&& RepaymentWayEnum.isDebx(repayWay)) {
				DEBXRepayPlanWriteBack(loanBill, intBills.getValue());
			}
			// 更新计息金额
			loanBillWriteBack(intBills, loanBill, interestBillMap, Boolean.TRUE);
		}
	}

	/**
	 * 等额本息利息计划=>等额本息还款计划写回
	 * @param loanBill
	 * @param intBills
	 */
	private void DEBXRepayPlanWriteBack(DynamicObject loanBill, List<IntBillExtInfo> intBills) {
		for (DynamicObject repayPlan : loanBill.getDynamicObjectCollection("repayplan_entry")) {
			for (IntBillInfo intBill : intBills) {
				if (intBill.getBizDate().equals(repayPlan.getDate("exrepaymentdate"))) {
					BigDecimal principle = intBill.getDetails().get(0).getPrinciple();
					repayPlan.set("exdrawamount", principle);
					repayPlan.set("enotrepayamount", principle);
				}
			}
		}
	}
    
    /**
     * 计算完利息计划后回写贷款单
     * 更新利息计划
     *     开始时间、结束时间、状态
     * @param interestCals
     * @param loanBill
     */
    public void loanBillWriteBack(Pair<BigDecimal, List<IntBillExtInfo>> interestCals, DynamicObject loanBill, boolean isUpdateCalInstAmt) {
    	List<Long> loanBillIds = Collections.singletonList(loanBill.getLong("id"));
    	Map<Long, List<DynamicObject>> payedIntBillMap = InterestBillRepository.loadComfirmInterestBills(loanBillIds,
				Boolean.FALSE, Boolean.TRUE);
    	loanBillWriteBack(interestCals, loanBill, payedIntBillMap, isUpdateCalInstAmt);
    }
    
    /**
     * Rebuilds the plan in a fixed order: settled rows first, then calculated rows, then sorting
     * and renumbering. The calculated step relies on the date map already holding the settled
     * rows.
     */
    private void loanBillWriteBack(Pair<BigDecimal, List<IntBillExtInfo>> interestCals, DynamicObject loanBill,
			Map<Long, List<DynamicObject>> payedIntBillMap, boolean isUpdateCalInstAmt) {
    	DynamicObjectCollection interestEntryDC = loanBill.getDynamicObjectCollection("interest_entry");
    	
    	//已结息和待结息的计息记录按日期
    	Map<Date, DynamicObject> intDateEntryDMap = interestEntryDC.stream().collect(
				Collectors.toMap(i -> i.getDate("interesdate"), i -> i, (i1, i2) -> i1));
    	//默认都是待结息
    	intDateEntryDMap.values().forEach( e -> e.set("intstate", 0));
    	
    	// The date map above keeps the first entry on duplicate dates and still references the old
    	// rows after this clear, so their receiving account can be reused by
    	// addIntBillEntryByCalculate. Every old row was reset to 0, so only settled rows re-added by
    	// addIntBillEntryByPayedIntBill can block a calculated row.
    	interestEntryDC.clear();
    	
    	//1、已结息的利息处理
		addIntBillEntryByPayedIntBill(loanBill, interestEntryDC, intDateEntryDMap, payedIntBillMap);
    	//2、待结息的利息处理
        addIntBillEntryByCalculate(interestCals.getValue(), loanBill, intDateEntryDMap);
        //3、更新seq
        updateIntPlansReq(interestEntryDC);
        //更新本币利息总额和已结息金额
        if(isUpdateCalInstAmt) {
        	updateLoanBillIntAmt(loanBill, payedIntBillMap.get(loanBill.getLong("id")));
        }
	}
    
    /**
     * 根据已结息的数据生成利息计划
     * @param loanBill
     * @param interestEntryDC
     * @param intDateEntryDMap
     * @param payedIntBillMap
     */
    private void addIntBillEntryByPayedIntBill(DynamicObject loanBill, DynamicObjectCollection interestEntryDC, 
    		Map<Date, DynamicObject> intDateEntryDMap, Map<Long, List<DynamicObject>> payedIntBillMap) {
    	List<DynamicObject> payedIntBills = payedIntBillMap.get(loanBill.getLong("id"));
    	logger.info("提款单[{}]已付利息记录数:{}", loanBill.getString("billno"),
    			payedIntBills == null ? 0 : payedIntBills.size());
    	if(EmptyUtil.isEmpty(payedIntBills)) {
    		return;
    	}
    	int size = payedIntBills.size() - 1;
    	for(int i = 0; i <= size; i++) {
    		DynamicObject payedIntBill = payedIntBills.get(i);
    		//已付利息
    		DynamicObject intEntry = addLoanBillIntPlanByPayedInt(loanBill, interestEntryDC, payedIntBill, i + 1);
    		// Settled rows overwrite the old row for the same date with state 1, which makes the
    		// intstate check of addIntBillEntryByCalculate skip any calculated period that falls on
    		// a settled date.
    		intDateEntryDMap.put(intEntry.getDate("interesdate"), intEntry);
    	}
    }
    
    /**
     * 根据待结息的数据生成利息计划
     * @param intBills
     * @param loanBill
     * @param intDateEntryDMap
     */
    private void addIntBillEntryByCalculate(List<IntBillExtInfo> intBills, DynamicObject loanBill,
			Map<Date, DynamicObject> intDateEntryDMap) {
		DynamicObjectCollection interestEntryDC = loanBill.getDynamicObjectCollection("interest_entry");
		DynamicObject accountBank = loanBill.getDynamicObject("accountbank");
		String intWay = getIntWay(loanBill);
		boolean isYkx = LoanBillHelper.isYkx(loanBill);
		// For the Hbfx repayment way, numbering starts at 1 even after settled rows. Skipped
		// periods leave gaps. Both are corrected by updateIntPlansReq.
		int startSeq = isHkfx(loanBill) ? 1 : interestEntryDC.size() + 1;
		// Sorting changes the caller's list in place. Periods are then visited in begin-date
		// order, which the Ykx check below depends on.
		intBills.sort(Comparator.comparing(IntBillInfo::getBeginDate));
		int size = intBills.size();
		for (int i = 0; i < size; i++) {
			IntBillExtInfo intBill = intBills.get(i);
			Date interestDate = intBill.getBizDate();
			DynamicObject exsitEntry = intDateEntryDMap.get(interestDate);
			if (exsitEntry != null && exsitEntry.getInt("intstate") == 1) {
				// 计息日与已结息冲突的则不生成
				continue;
			}
			Date beginDate = intBill.getBeginDate();
			if (isYkx) {
				// When the plan is still empty, the first written period takes the loan's biz date
				// and the prepaid-interest way. Because intWay is not reset, later rows of this
				// bill also carry that way.
				if (interestEntryDC.isEmpty()) {
					// 若利息计划为空
					interestDate = loanBill.getDate("bizdate");
					intWay = InterestbillctgEnum.PREPAYINT.getValue();
				} else {
					// 开始日期与最后一条利息计划的计息日期相同，则不生成
					Date intDate = interestEntryDC.get(interestEntryDC.size() - 1).getDate("interesdate");
					// Compares against the row just appended, which has the latest begin date so
					// far because the periods were sorted.
					if (beginDate.equals(intDate)) {
						continue;
					}
				}
			}
			List<IntBillDetailExtInfo> details = intBill.getExtDetails();
			DynamicObject interestEntryDO = interestEntryDC.addNew();
			BigDecimal interestAmount = intBill.getAmount();
			// For example, with two settled rows and a non-Hbfx repayment way, startSeq is 3, so
			// period 0 gets 3 and period 2 gets 5.
			int seq = startSeq + i;
			interestEntryDO.set("seq", seq);
			interestEntryDO.set("interestseq", seq);
			interestEntryDO.set("interesdate", interestDate);
			interestEntryDO.set("interestcalamount", interestAmount);
			interestEntryDO.set("intway", intWay);
			interestEntryDO.set("intstartdate", beginDate);
			interestEntryDO.set("intenddate", intBill.getEndDate());
			interestEntryDO.set("intstate", 0);
			// 先取原利息计划中的收款账户，否则取主档中的收款账户
			DynamicObject intAccount = exsitEntry != null
					? exsitEntry.getDynamicObject("intaccount") != null ? exsitEntry.getDynamicObject("intaccount")
							: accountBank
					: accountBank;
			interestEntryDO.set("intaccount", intAccount);
			DynamicObjectCollection interestSubEntryDC = interestEntryDO
					.getDynamicObjectCollection("interest_subentry");
			interestSubEntryDC.clear();
			for (IntBillDetailExtInfo detail : details) {
				DynamicObject interestSubEntryDO = interestSubEntryDC.addNew();
				interestSubEntryDO.set("seq", detail.getSeq());
				interestSubEntryDO.set("intereststartdate", detail.getBeginDate());
				interestSubEntryDO.set("interestenddate", detail.getEndDate());
				interestSubEntryDO.set("interestdate", detail.getDays());
				interestSubEntryDO.set("interestbalance", detail.getPrinciple());
				interestSubEntryDO.set("interestrate", detail.getRate());
				interestSubEntryDO.set("interestdays", detail.getBasisDay());
				interestSubEntryDO.set("interestamount", detail.getAmount());
				interestSubEntryDO.set("interestway", detail.getIntType().getValue());
				interestSubEntryDO.set("floatrate", detail.getFloatRate());
				// The benchmark rate is the rate minus the float rate; for example, 4.35 minus 0.5
				// gives 3.85.
				interestSubEntryDO.set("benchmarkrate", detail.getRate().subtract(detail.getFloatRate()));
				interestSubEntryDO.set("floatint", detail.getFloatInt());
				interestSubEntryDO.set("benchmarkint", detail.getBenchmarkInt());
				interestSubEntryDO.set("lasttotalint", detail.getLastTotalInt());
				interestSubEntryDO.set("curtotalint", detail.getCurTotalInt());
				interestSubEntryDO.set("confirmratedate", detail.getBeginConfirmDate());
				interestSubEntryDO.set("lookdays", detail.getConfirmDays());
			}

		}
	}
    
    /**
     * The Hbfx repayment way maps to the principal-and-interest category; every other way maps to
     * the interest-only category.
     */
    private String getIntWay(DynamicObject loanBill) {
    	return isHkfx(loanBill) ? InterestbillctgEnum.PAYPRINANDINTE.getValue() : InterestbillctgEnum.PAYINTERST.getValue();
    }
    
    private boolean isHkfx(DynamicObject loanBill) {
    	String repayWay = loanBill.getString("repaymentway");
    	return RepaymentWayEnum.isHbfx(repayWay);
    }
    
    /**
     * 通过手工录入更新利息计划
     * @param loanBill
     * @param interestBills
     */
    private void updateIntPlanByHand(DynamicObject loanBill, List<DynamicObject> interestBills) {
    	DynamicObjectCollection intPlans = loanBill.getDynamicObjectCollection("interest_entry");
    	//利息 key-计息日期， value-利息
		TreeMap<Date, List<DynamicObject>> interestBillMap = new TreeMap<>(interestBills.stream()
				.collect(Collectors.groupingBy(p -> p.getDate("bizdate"))));
    	
    	//1. 移除已结息的利息计划
		for(int i = intPlans.size() - 1; i >= 0; i--) {
    		DynamicObject intPlan = intPlans.get(i);
    		if(RepayStateEnum.isPayed(intPlan.getString("intstate"))) {
    			intPlans.remove(i);
    		}
    	}
    	
		//2. 将交易记录中的利息都生成在利息计划中
    	for(DynamicObject interestBill : interestBills) {
    		// Seq 0 is a placeholder that updateIntPlansReq replaces at the end.
    		addLoanBillIntPlanByPayedInt(loanBill, intPlans, interestBill, 0);
    	}
    	
    	//已付利息最大的日期
		Date maxPayedIntDate = interestBillMap.isEmpty() ? null : interestBillMap.lastKey();
    	for(int i = intPlans.size() - 1; i >= 0; i--) {
    		DynamicObject intPlan = intPlans.get(i);
    		Date interesDate = intPlan.getDate("interesdate");
    		// intState is read before step 3 changes it, so a row demoted in step 3 is not also
    		// removed in step 4 during the same visit.
    		int intState = intPlan.getInt("intstate");
    		boolean isPayed = interestBillMap.containsKey(interesDate);
    		//3. 没有对应利息记录的已付利息计划改成未付
    		if(intState == 1 && !isPayed) {
    			intPlan.set("intstate", 0);
    		}
    		//4. 去除待付的利息计划：日期已付或不晚于已付利息的最大日期
    		boolean isAfter = maxPayedIntDate != null && maxPayedIntDate.compareTo(interesDate) >= 0;
    		if(intState == 0 && (isPayed || isAfter)) {
    			intPlans.remove(i);
    		}
    	}
    	//更新序号
    	updateIntPlansReq(intPlans);
    }

	/**
	 * 根据利息记录生成利息计划
	 * @param loanBill 贷款单
	 * @param interestEntryDC 利息计划
	 * @param payedIntBill 利息记录
	 */
	private DynamicObject addLoanBillIntPlanByPayedInt(DynamicObject loanBill, DynamicObjectCollection interestEntryDC, 
			DynamicObject payedIntBill, int entryReq) {
		DynamicObject intEntry = interestEntryDC.addNew();
		DynamicObjectCollection entrys = payedIntBill.getDynamicObjectCollection("entrys");
		//利息计划seq修改
		intEntry.set("seq", entryReq);
		intEntry.set("interestseq", entryReq);
		//计息日期改为交易日期
		intEntry.set("interesdate", payedIntBill.getDate("bizdate"));
		//计息金额取转换后的金额
		intEntry.set("interestcalamount", payedIntBill.getBigDecimal("convertintamt"));
		// 收款账号取空则用主档中的收款账户
		DynamicObject intAccount = payedIntBill.getDynamicObject("instbankacct");
		// A settled bill without a bank account falls back to the bill's receiving account.
		intAccount = intAccount == null ? loanBill.getDynamicObject("accountbank") : intAccount;
		intEntry.set("intaccount", intAccount);
		intEntry.set("intstartdate", payedIntBill.getDate("startinstdate"));
		intEntry.set("intenddate", payedIntBill.getDate("endinstdate"));
		intEntry.set("intway", payedIntBill.getString("instbillctg"));
		intEntry.set("intstate", 1);
		
		//利息计划分录
		DynamicObjectCollection interestSubEntryDC = intEntry.getDynamicObjectCollection("interest_subentry");
		interestSubEntryDC.clear();
		int req = 0;
		for(DynamicObject entry : entrys) {
			DynamicObject interestSubEntryDO = interestSubEntryDC.addNew();
			//利息分录seq
			req++;
			interestSubEntryDO.set("seq", req);
			interestSubEntryDO.set("intereststartdate", entry.getDate("inststartdate"));
			interestSubEntryDO.set("interestenddate", entry.getDate("instenddate"));
			interestSubEntryDO.set("interestdate", entry.getInt("instdays"));
			interestSubEntryDO.set("interestbalance", entry.getBigDecimal("instprincipalamt"));
			interestSubEntryDO.set("interestrate", entry.getBigDecimal("rate"));
			interestSubEntryDO.set("interestdays", entry.getInt("ratetrandays"));
			interestSubEntryDO.set("interestamount", entry.getBigDecimal("instamt"));
			interestSubEntryDO.set("interestway", entry.getString("instctg"));
			interestSubEntryDO.set("floatint", entry.getBigDecimal("floatint"));
			interestSubEntryDO.set("floatrate", entry.getBigDecimal("floatrate"));
			interestSubEntryDO.set("lasttotalint", entry.getBigDecimal("lasttotalint"));
			interestSubEntryDO.set("curtotalint", entry.getBigDecimal("curtotalint"));
			interestSubEntryDO.set("confirmratedate", entry.getDate("confirmratedate"));
			interestSubEntryDO.set("lookdays", entry.getInt("lookdays"));
		}
		
		return intEntry;
	}
	
    
    /**
     * 更新利息计划的序号
     * @param intPlans
     */
    private void updateIntPlansReq(DynamicObjectCollection intPlans) {
    	intPlans.sort((i1, i2) -> {
    		int compare = i1.getDate("interesdate").compareTo(i2.getDate("interesdate"));
    		if(compare == 0) {
    			compare = i2.getString("intstate").compareTo(i1.getString("intstate"));	
    		}
    		return compare;
    	});
    	int size = intPlans.size();
    	for( int i = 0; i < size; i++ ) {
    		DynamicObject intPlan = intPlans.get(i);
    		intPlan.set("seq", i + 1);
    		intPlan.set("interestseq", i + 1);
    	}
    }
    
    /**
     * 计算利息计划是否为空
     * @param loanBill
     * @return
     */
    private boolean isIntPlanEmpty(DynamicObject loanBill) {
    	boolean isBond = LoanTypeEnum.isBond(loanBill.getString("loantype"));
    	boolean isSave = BillStatusEnum.isSave(loanBill.getString("billstatus"));
    	boolean isGdpljx = SettleIntModeEnum.isGdpljx(loanBill.getString("settleintmode"));
    	boolean isEmpty = EmptyUtil.isEmpty(loanBill.getDynamicObject("interestsettledplan"));
    	return isBond && isSave && isGdpljx && isEmpty; 
    }
}

/*
 * Confirms contract apply bills by pushing their values onto the target contract and its loan
 * bills, and supports comparing two bill versions on screen. updateContractInfo drives the flow:
 * for each apply bill it loads the contract, rebuilds its guarantee rows from gm_guaranteeuse
 * records, records change history, overwrites head, guarantee and project values, marks the apply
 * bill done and confirmed, then rebuilds each loan bill's guarantee rows through
 * copyGuaranteeEntry and copies attachments. After the loop it saves guarantee use and contracts,
 * confirms guarantee use for submitted or audited loan bills and returns it for confirmed
 * repayment bills. The comparison helpers reduce bills to fixed field maps, diff them, and mark
 * changed fields or rows with a shared colour.
 */
package kd.tmc.cfm.common.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.report.CellStyle;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.cfm.common.enums.ApplyBizStatusEnum;
import kd.tmc.cfm.common.enums.ConfirmStatusEnum;
import kd.tmc.cfm.common.enums.ContractStatusEnum;
import kd.tmc.cfm.common.enums.LoanTypeEnum;
import kd.tmc.fbp.common.constant.Constants;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.BillChangeHistoryHelper;
import kd.tmc.fbp.common.helper.DynamicObjectCompareHelper;
import kd.tmc.fbp.common.helper.GuaranteeUseHelper;
import kd.tmc.fbp.common.helper.TmcAttachmentHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

public class ContractApplyHelper {
	
	// 配置变更分录的背景色
	public static final String COLOR_GRID_COLOR = "rgba(200, 100, 60, .2)";
	private static final Log logger = LogFactory.getLog(ContractApplyHelper.class);

	
	/**
	 * Head fields an apply bill may change: copyValue copies each of them onto the contract and
	 * getModifyProperties compares each of them, so adding a name here affects both.
	 */
	public static final List<String> MODIFIABLE_HEAD_PROPS = new ArrayList<>(8);
	static {
		MODIFIABLE_HEAD_PROPS.add("contractno");
		MODIFIABLE_HEAD_PROPS.add("contractname");
		MODIFIABLE_HEAD_PROPS.add("accountbank");
		MODIFIABLE_HEAD_PROPS.add("loaneracctbank");
		MODIFIABLE_HEAD_PROPS.add("guarantee");
		MODIFIABLE_HEAD_PROPS.add("region");
		MODIFIABLE_HEAD_PROPS.add("confirmdescription");
		MODIFIABLE_HEAD_PROPS.add("description");
		MODIFIABLE_HEAD_PROPS.add("interestsettledplan");
		MODIFIABLE_HEAD_PROPS.add("repaymentway");
		MODIFIABLE_HEAD_PROPS.add("stageplan");
		MODIFIABLE_HEAD_PROPS.add("settleintmode");
	}

	/**
	 * Joined with commas to form the select list in queryRepaymentBills.
	 */
	public static final String[] REPAYMENT_BILL_PROPS = new String[] {"datasource", "amount", "e_loanbill",
			"e_repayamount", "slentryentity", "slentryentity.s_bankrole", "slentryentity.s_bank", "slentryentity.s_repayamount", "slentryentity.s_loanbillno"};

	public static final String[] LOAN_BILL_PROPS = new String[] {"drawamount", "billstatus", "loancontractbill", "billno", "currency", 
			"bizdate","textcreditor", "expiredate", "creditlimit", "org", "gcontract", "gratio", "gamount", "gcontractamount", 
			"gcontractcurrency", "gexchrate", "gcomment"};

	/**
	 * Select list for gm_guaranteeuse reads in assembleGuaranteeEntry and copyGuaranteeEntry; the
	 * creditor fields are copied only for multi-creditor entities.
	 */
	public static final String[] GUARANTEE_USE_PROPS = new String[] {"gcontract", "gamount", "gratio", "gexchrate", 
			"gcomment", "gsrcbillid", "gsrcbilltype", "gcreditortype", "gcreditor", "gcreditortext"};

	/**
	 * Loads only the listed props of one cfm_loancontractbill, matched by id.
	 */
	public static DynamicObject queryLoanContractBill(Object loanContractId, String props) {
		return BusinessDataServiceHelper.loadSingle("cfm_loancontractbill", props,
				new QFilter[] {new QFilter("id", "=", loanContractId)});
	}

	public static DynamicObject queryLoanContractBill(Object loanContractId) {
		// The entity name is passed first, so this resolves to the (String, Object) overload and
		// loads the full bill by primary key.
		return queryLoanContractBill("cfm_loancontractbill", loanContractId);
	}

	public static DynamicObject queryLoanContractBill(String entityName, Object loanContractId) {
		return BusinessDataServiceHelper.loadSingle(loanContractId, entityName);
	}

	public static DynamicObject[] queryRepaymentBills(List<Long> loanContractIds) {
		return queryRepaymentBills("cfm_repaymentbill", loanContractIds);
	}

	public static DynamicObject[] queryRepaymentBills(String entityName, List<Long> loanContractIds) {
		// Returns only repayment bills already confirmed (yetconfirm) that belong to the given
		// contracts.
		return BusinessDataServiceHelper.load(entityName, String.join(",", REPAYMENT_BILL_PROPS),
				new QFilter[] {new QFilter("loancontractbill", "in", loanContractIds),
						new QFilter("confirmstatus", "=", "yetconfirm")});
	}

	public static DynamicObject[] queryLoanBills(Object loanContractId) {
		return queryLoanBills("cfm_loanbill", loanContractId);
	}

	public static DynamicObject[] queryLoanBills(String entityName, Object loanContractId) {
		// loadFromCache returns a map keyed by primary key; only its values are returned.
		Map<Object, DynamicObject> map = BusinessDataServiceHelper.loadFromCache(entityName,
				new QFilter[] {new QFilter("loancontractbill", "=", loanContractId)});
		return map.values().toArray(new DynamicObject[0]);
	}

	public static void assembleGuaranteeEntry(DynamicObject loanContractBill) {
		// Guarantee-use records are matched by source bill id equal to the contract's primary key.
		QFilter idFilter = new QFilter("gsrcbillid", "=", loanContractBill.getPkValue());
		DynamicObject[] gcBills =
				BusinessDataServiceHelper.load("gm_guaranteeuse", String.join(",", GUARANTEE_USE_PROPS),
						new QFilter[] {idFilter});
		// With no records, the entry is left as it was.
		if (EmptyUtil.isEmpty(gcBills)) {
			return;
		}
		for (DynamicObject gcBIll : gcBills) {
			// Rows are appended, never cleared, so calling this twice duplicates rows; copyValue
			// clears the entry afterwards in updateContractInfo.
			DynamicObject row = loanContractBill.getDynamicObjectCollection("entry_gcontract").addNew();
			row.set("gcontract", gcBIll.get("gcontract"));
			row.set("gamount", gcBIll.get("gamount"));
			row.set("gratio", gcBIll.get("gratio"));
			row.set("gexchrate", gcBIll.get("gexchrate"));
			row.set("gcomment", gcBIll.get("gcomment"));
			row.set("gsrcbillid", gcBIll.get("gsrcbillid"));
			row.set("gsrcbilltype", gcBIll.get("gsrcbilltype"));
			if (GuaranteeUseHelper.getMultiCreditorFlag(loanContractBill.getDataEntityType().getName())) {
				row.set("gcreditortype", gcBIll.get("gcreditortype"));
				row.set("gcreditor", gcBIll.get("gcreditor"));
				row.set("gcreditortext", gcBIll.get("gcreditortext"));
			}
		}
	}

	/**
	 * 担保分录变化比较
	 * 
	 * @param leftObjMap
	 * @param rightObjMap
	 * @return diffMap 变更的属性及前后值 变更为过滤固定字段
	 */
	public static Map<String, List<Object>> guaranteeEntriesDiffering(Map<String, Object> leftObjMap,
			Map<String, Object> rightObjMap) {
		// Both sides are reduced to six fixed fields first, so differences in creditor fields or
		// contract amount never appear in the result.
		return DynamicObjectCompareHelper.entriesDiffering(getModifyGuaranteeUseMap(leftObjMap),
				getModifyGuaranteeUseMap(rightObjMap));
	}

	/**
	 * 项目分录变化比较
	 * 
	 * @param leftObjMap
	 * @param rightObjMap
	 */
	public static Map<String, List<Object>> projectEntriesDiffering(Map<String, Object> leftObjMap,
			Map<String, Object> rightObjMap) {
		// Only project id, name and description take part in the comparison; other project entry
		// fields are ignored.
		Map<String, Object> leftMap = getModifyProjectMap(leftObjMap);
		Map<String, Object> rightMap = getModifyProjectMap(rightObjMap);
		return DynamicObjectCompareHelper.entriesDiffering(leftMap, rightMap);
	}

	/**
	 * 固定字段间比较是否变更、属性固定校验，仅 gm_guaranteeuse 表字段
	 * @param guaranteeMap
	 */
	public static Map<String, Object> getModifyGuaranteeUseMap(Map<String, Object> guaranteeMap) {
		// Keys absent from the input map are stored with null values, so a missing key and a null
		// value compare equal.
		Map<String, Object> resultMap = new HashMap<>(16);
		resultMap.put("gcontract", guaranteeMap.get("gcontract"));
		resultMap.put("gamount", guaranteeMap.get("gamount"));
		resultMap.put("gratio", guaranteeMap.get("gratio"));
		resultMap.put("gexchrate", guaranteeMap.get("gexchrate"));
		resultMap.put("gcomment", guaranteeMap.get("gcomment"));
		resultMap.put("gsrcbillid", guaranteeMap.get("gsrcbillid"));
		return resultMap;
	}

	public static Map<String, Object> getModifyProjectMap(Map<String, Object> projectMap) {
		Map<String, Object> resultMap = new HashMap<>(8);
		resultMap.put("e_project", projectMap.get("e_project"));
		resultMap.put("e_projectname", projectMap.get("e_projectname"));
		resultMap.put("e_projdescription", projectMap.get("e_projdescription"));
		return resultMap;
	}

	/**
	 * 贷款合同确认-更新合同、贷款借据的担保及还款单的担保占用
	 * @param dataEntities 贷款申请单
	 */
	public static void updateContractInfo(DynamicObject[] dataEntities) {
		// 更新的贷款合同
		List<DynamicObject> loanContractBillList = new ArrayList<>(8);
		// 更新的贷款借据
		List<DynamicObject> loanBillList = new ArrayList<>(8);
		// Every apply bill must reference a contract in loancontractbill; a null reference fails
		// at getPkValue below.
		for (DynamicObject applyBill : dataEntities) {
			DynamicObject loanContractF7 = applyBill.getDynamicObject("loancontractbill");
			// 申请单的类型
			String entityName = applyBill.getDynamicObjectType().getName();
			String contractName;
			// The contract entity follows the apply bill type; any type other than the two lease
			// and investment applies falls back to cfm_loancontractbill.
			switch (entityName) {
				case "fl_contract_apply":
					contractName = "fl_leasecontractbill";
					break;
				case "cim_contract_apply":
					contractName = "cim_invest_contract";
					break;
				default:
					contractName = "cfm_loancontractbill";
			}
			DynamicObject loanContractBill = queryLoanContractBill(contractName, loanContractF7.getPkValue());
			loanContractBill.set("contractstatus", ContractStatusEnum.EXECUTING.getValue());
			// Guarantee rows are rebuilt and history recorded before copyValue runs, so the
			// history snapshot holds the contract as it stood before the apply bill's values
			// overwrite it.
			assembleGuaranteeEntry(loanContractBill);
			// 记录变更日志
			saveHistory(loanContractBill, applyBill);

			// 贷款合同赋值
			copyValue(applyBill, loanContractBill);
			// 申请单的状态变更
			applyBill.set("bizstatus", ApplyBizStatusEnum.DONE.getValue());
			// 确认状态
			applyBill.set("confirmstatus", ConfirmStatusEnum.YETCONFIRM.getValue());
			loanContractBillList.add(loanContractBill);

			// 更新担保信息
			String loanBillName = entityName.equals("fl_contract_apply")
					? "fl_receiptbill" : "cfm_loanbill";
			// Lease applies update fl_receiptbill loan bills, all others cfm_loanbill.
			DynamicObject[] loanBills = queryLoanBills(loanBillName, loanContractF7.getPkValue());
			for (DynamicObject loanBill : loanBills) {
				// Cleared first because copyGuaranteeEntry only appends rows.
				loanBill.getDynamicObjectCollection("entry_gcontract").clear();
				copyGuaranteeEntry(applyBill.getDynamicObjectCollection("entry_gcontract"), loanBill);
				loanBillList.add(loanBill);
			}
			addAttachment(applyBill, loanContractBill, contractName);
		}
		logger.info("loanContractBillList:size->" + loanContractBillList.size() + "  " + loanContractBillList.toString());
		// The list gets one contract per apply bill, so it is empty only when dataEntities is
		// empty; dataEntities[0] below relies on this return.
		if (EmptyUtil.isEmpty(loanContractBillList)) {
			return;
		}
		DynamicObject[] loanContractBills = loanContractBillList.toArray(new DynamicObject[loanContractBillList.size()]);
		// The extra entity argument is chosen from the first contract's loantype and applies to
		// the whole batch; guarantee use is written before the contracts are saved.
		GuaranteeUseHelper.saveGuaranteeUse(loanContractBills,
				new String[] {LoanTypeEnum.isBankLoan(loanContractBills[0].getString("loantype")) || LoanTypeEnum
						.isBanksLoan(loanContractBills[0].getString("loantype")) ? "cfm_loancontract_bl_l" : null});
		SaveServiceHelper.save(loanContractBills);

		// Loan bills take part with no extra entity names; the loan bills themselves are not saved
		// in this method.
		GuaranteeUseHelper.saveGuaranteeUse(loanBillList.toArray(new DynamicObject[0]), new String[0]);
		// 提交、审核状态的贷款借据确认担保占用
		List<Long> idList = loanBillList.stream().filter(
				o -> BillStatusEnum.SUBMIT.getValue().equals(o.getString("billstatus")) || BillStatusEnum.AUDIT.getValue()
						.equals(o.getString("billstatus"))).map(o -> o.getLong("id")).collect(Collectors.toList());
		// Only loan bills in submit or audit status have their guarantee use confirmed; saved or
		// other statuses keep it unconfirmed.
		GuaranteeUseHelper.confirmGuaranteeUse(idList);

		// 已确认的还款单释放担保占用
		String payBillName = dataEntities[0].getDynamicObjectType().getName().equals("fl_contract_apply")
				? "fl_rentpaybill" : "cfm_repaymentbill";
		// The repayment entity is chosen from the first apply bill's type for all contracts in the
		// batch.
		DynamicObject[] repaymentBills = queryRepaymentBills(payBillName,
				loanContractBillList.stream().map(o -> o.getLong("id")).collect(Collectors.toList()));
		if (EmptyUtil.isNoEmpty(repaymentBills)) {
			RepaymentbillHelper.returnGuaranteeUse(repaymentBills);
		}
	}

	/**
	 * 更新贷款借据的担保
	 *
	 * @param gcEntry 贷款合同的担保分录
	 * @param loanBill 贷款借据
	 */
	public static void copyGuaranteeEntry(DynamicObjectCollection gcEntry, DynamicObject loanBill) {
		// 授信担保比例合计
		BigDecimal ratio = BigDecimal.ZERO;
		// Credit-limit ids whose guarantees the loan bill inherits: its own creditlimit when set,
		// otherwise every non-empty bank credit limit on the syndicate entry.
		Set<Object> creditLimitIdSet = new HashSet<>(8);
		// 授信借款则需要把授信的担保描述赋值
		if (loanBill.get("creditlimit") != null) {
			creditLimitIdSet.add(loanBill.getDynamicObject("creditlimit").getPkValue());
		} else {
			// 银团借据取分录上的授信
			creditLimitIdSet = loanBill.getDynamicObjectCollection("banksyndicate_entry").stream()
					.filter(f -> EmptyUtil.isNoEmpty(f.getDynamicObject("e_bankcreditlimit")))
					.map(v -> v.getDynamicObject("e_bankcreditlimit").getPkValue()).collect(Collectors.toSet());
		}
		// Rows copied in this branch come from the loan bill's own guarantee-use records whose
		// guarantee contract also appears on the credit limits; they keep their stored amount and
		// ratio instead of being recomputed.
		if (!creditLimitIdSet.isEmpty()) {
			DynamicObjectCollection creditLimitGcBills =
					QueryServiceHelper.query("gm_guaranteeuse", String.join(",", GUARANTEE_USE_PROPS),
							new QFilter("gsrcbillid", "in", creditLimitIdSet).toArray());
			if (EmptyUtil.isNoEmpty(creditLimitGcBills)) {
				QFilter filter =
						new QFilter("gsrcbillid", "=", loanBill.getPkValue()).and("gcontract", "in",
								creditLimitGcBills.stream().map(o -> o.get("gcontract")).collect(Collectors.toSet()));
				DynamicObject[] loanBillGcBills =
						BusinessDataServiceHelper.load("gm_guaranteeuse", String.join(",", GUARANTEE_USE_PROPS),
								filter.toArray());
				for (DynamicObject sourceRow : loanBillGcBills) {
					DynamicObject targetRow = loanBill.getDynamicObjectCollection("entry_gcontract").addNew();
					targetRow.set("gcontract", sourceRow.get("gcontract"));
					targetRow.set("gratio", sourceRow.get("gratio"));
					targetRow.set("gamount", sourceRow.get("gamount"));
					targetRow.set("gexchrate", sourceRow.get("gexchrate"));
					targetRow.set("gcomment", sourceRow.get("gcomment"));
					if (GuaranteeUseHelper.getMultiCreditorFlag(loanBill.getDataEntityType().getName())) {
						targetRow.set("gcreditortype", sourceRow.get("gcreditortype"));
						targetRow.set("gcreditor", sourceRow.get("gcreditor"));
						targetRow.set("gcreditortext", sourceRow.get("gcreditortext"));
					}
					ratio = ratio.add(sourceRow.getBigDecimal("gratio"));
				}
			}
		}
		// 按债权人分组申请单的担保分录
		Map<String, List<DynamicObject>> sumGcMap = new TreeMap<>();
		// The group key defaults to the loan bill's creditor type plus creditor id as one string,
		// e.g. "A" and 100 give "A100"; for multi-creditor entities each row supplies its own.
		String creditorType = loanBill.getString("creditortype");
		Long creditor = loanBill.getLong("creditor");
		// The TreeMap orders groups by key text, so rows are appended group by group in that
		// order, not in the apply bill's row order.
		for (DynamicObject gc : gcEntry) {
			if (GuaranteeUseHelper.getMultiCreditorFlag(loanBill.getDataEntityType().getName())) {
				creditorType = gc.getString("gcreditortype");
				creditor = gc.getLong("gcreditor");
			}
			List<DynamicObject> gcTemp = sumGcMap.get(creditorType + creditor);
			if (gcTemp == null) {
				gcTemp = new ArrayList<>(gcEntry.size());
			}
			gcTemp.add(gc);
			sumGcMap.put(creditorType + creditor, gcTemp);
		}
		// getBankSyncMap can supply a base amount per creditor key; keys it lacks fall back to
		// drawamount.
		Map<String, BigDecimal> bizAmountMap = GuaranteeUseHelper.getBankSyncMap(loanBill.getDataEntityType().getName(), loanBill);
		// 父借据金额
		BigDecimal bizAmount = loanBill.getBigDecimal("drawamount");
		DynamicObject currency = loanBill.getDynamicObject("currency");
		for (Map.Entry<String, List<DynamicObject>> entry : sumGcMap.entrySet()) {
			List<DynamicObject> gcsList = entry.getValue();
			if (EmptyUtil.isEmpty(gcsList)) {
				continue;
			}
			bizAmount = bizAmountMap.containsKey(entry.getKey()) ? bizAmountMap.get(entry.getKey()) : loanBill.getBigDecimal("drawamount");
			// The ratio total decides whether the last row of the group absorbs the rounding
			// difference.
			BigDecimal sumRatio = gcsList.stream().map(g -> g.getBigDecimal("gratio")).reduce(BigDecimal.ZERO, BigDecimal::add);
			BigDecimal sumAmount = BigDecimal.ZERO;
			// 比例合计为100时，最后一行取差额
			for (int i = 0; i < gcsList.size(); i++) {
				DynamicObject sourceRow = gcsList.get(i);
				BigDecimal rowRatio = sourceRow.getBigDecimal("gratio");
				DynamicObject targetRow = loanBill.getDynamicObjectCollection("entry_gcontract").addNew();
				targetRow.set("gcontract", sourceRow.get("gcontract"));
				targetRow.set("gratio", rowRatio);
				BigDecimal gAmount;
				// When ratios total exactly 100, the last row takes the remainder so the group
				// sums to the base amount. Example: base 10.00, precision 2, ratios 33.33, 33.33,
				// 33.34 give 3.33, 3.33, then 10.00 - 6.66 = 3.34.
				if (Constants.ONE_HUNDRED.compareTo(sumRatio) == 0 && i == gcsList.size() - 1) {
					gAmount = bizAmount.subtract(sumAmount);
				} else {
					// 比例转化成金额
					gAmount = bizAmount.multiply(rowRatio).divide(Constants.ONE_HUNDRED, currency.getInt("amtprecision"),
							RoundingMode.HALF_UP);
					// Only computed rows accumulate here; precision comes from the loan bill
					// currency's amtprecision with HALF_UP rounding.
					sumAmount = sumAmount.add(gAmount);
				}
				targetRow.set("gamount", gAmount);
				// Contract amount and currency are copied from the apply row, unlike the
				// credit-limit branch above, which does not copy them.
				targetRow.set("gcontractamount", sourceRow.get("gcontractamount"));
				targetRow.set("gcontractcurrency", sourceRow.get("gcontractcurrency"));
				targetRow.set("gexchrate", sourceRow.get("gexchrate"));
				targetRow.set("gcomment", sourceRow.get("gcomment"));
				if (GuaranteeUseHelper.getMultiCreditorFlag(loanBill.getDataEntityType().getName())) {
					targetRow.set("gcreditortype", sourceRow.get("gcreditortype"));
					targetRow.set("gcreditor", sourceRow.get("gcreditor"));
					targetRow.set("gcreditortext", sourceRow.get("gcreditortext"));
				}
			}
		}
	}

	/**
	 * 申请单的表头、担保分录和项目分录赋值到合同
	 * 
	 * @param applyBill 贷款申请单
	 * @param loanContractBill 贷款合同
	 */
	public static void copyValue(DynamicObject applyBill, DynamicObject loanContractBill) {
		// Every listed head field is overwritten, including with null when the apply bill has no
		// value.
		for (String prop : MODIFIABLE_HEAD_PROPS) {
			loanContractBill.set(prop, applyBill.get(prop));
		}
		// The contract's guarantee rows, including those added by assembleGuaranteeEntry, are
		// replaced by the apply bill's rows; source bill id and type are not copied.
		loanContractBill.getDynamicObjectCollection("entry_gcontract").clear();
		for (DynamicObject sourceRow : applyBill.getDynamicObjectCollection("entry_gcontract")) {
			DynamicObject targetRow = loanContractBill.getDynamicObjectCollection("entry_gcontract").addNew();
			targetRow.set("gcontract", sourceRow.get("gcontract"));
			targetRow.set("gratio", sourceRow.get("gratio"));
			targetRow.set("gamount", sourceRow.get("gamount"));
			targetRow.set("gcontractamount", sourceRow.get("gcontractamount"));
			targetRow.set("gcontractcurrency", sourceRow.get("gcontractcurrency"));
			targetRow.set("gexchrate", sourceRow.get("gexchrate"));
			targetRow.set("gcomment", sourceRow.get("gcomment"));
			if (GuaranteeUseHelper.getMultiCreditorFlag(loanContractBill.getDataEntityType().getName())) {
				targetRow.set("gcreditortype", sourceRow.get("gcreditortype"));
				targetRow.set("gcreditor", sourceRow.get("gcreditor"));
				targetRow.set("gcreditortext", sourceRow.get("gcreditortext"));
			}
		}
		
		// Project rows are fully replaced; an apply bill with no project rows leaves the contract
		// with none.
		loanContractBill.getDynamicObjectCollection("project_entry").clear();
		for (DynamicObject sourceRow : applyBill.getDynamicObjectCollection("project_entry")) {
			DynamicObject targetRow = loanContractBill.getDynamicObjectCollection("project_entry").addNew();
			targetRow.set("e_project", sourceRow.get("e_project"));
			targetRow.set("e_projectname", sourceRow.get("e_projectname"));
			targetRow.set("e_projdescription", sourceRow.get("e_projdescription"));
		}
	}

	/**
	 * 记录变更日志
	 * @param loanContractBill
	 * @param applyBill
	 */
	public static void saveHistory(DynamicObject loanContractBill, DynamicObject applyBill) {
		// The apply bill's primary key must be a Long or the cast throws; the contract is recorded
		// under the apply bill's entity and bill number.
		BillChangeHistoryHelper.addChangeHistory((Long) applyBill.getPkValue(),
				applyBill.getDataEntityType().getName(), applyBill.getString("billno"), "",
				loanContractBill.getString("billno"), loanContractBill);
	}

	/**
	 * 比较两版单据的表头 - 变更字段高亮显示
	 * @param lastBill 上一版
	 * @param nextBill 下一版
	 * @param formView
	 */
	public static void showChangePropForFormView(DynamicObject lastBill, DynamicObject nextBill, IFormView formView) {
		// 比较表头变化 - 有变化的高亮显示
		Map<String, Object> lastDataMap = getModifyProperties(lastBill);
		Map<String, Object> nextDataMap = getModifyProperties(nextBill);
		// Both versions go through getModifyProperties, so only the modifiable head fields present
		// on the entity are compared.
		Map<String, List<Object>> entriesDiffering = DynamicObjectCompareHelper.entriesDiffering(lastDataMap, nextDataMap);
		// Nothing is marked when the two versions match.
		if (CollectionUtils.isEmpty(entriesDiffering)) {
			return;
		}
		for (Map.Entry<String, List<Object>> entry : entriesDiffering.entrySet()) {
			HashMap<String, Object> fieldMap = new HashMap<>();
			// Each changed field's control, keyed by the field name, gets an orange font colour.
			fieldMap.put("fc", "#ED9121");
			formView.updateControlMetadata(entry.getKey(), fieldMap);
		}
	}

	/**
	 * 获取可变更表头字段的比较值
	 * 
	 * @param dynamicObject
	 */
	public static Map<String, Object> getModifyProperties(DynamicObject dynamicObject) {
		Map<String, Object> modifyMap = new HashMap<>(8);
		// These base-data fields are compared by their id text only, so reloading the referenced
		// object does not count as a change.
		List<String> pros = Arrays.asList("accountbank", "loaneracctbank", "interestsettledplan");
		for (String pro : MODIFIABLE_HEAD_PROPS) {
			// Fields the entity lacks are left out of the map rather than stored as null.
			if (dynamicObject.containsProperty(pro)) {
				String value;
				if (pros.contains(pro)) {
					value = EmptyUtil.isEmpty(dynamicObject.get(pro)) ? null : dynamicObject.getDynamicObject(pro).getString("id");
				} else if (pro.equals("guarantee")) {
					// Commas are removed before comparison; a null value becomes the text "null"
					// through String.valueOf.
					value = String.valueOf(dynamicObject.get(pro)).replace(",", "");
				} else {
					// Empty values become null so an empty string and a missing value compare
					// equal.
					value = EmptyUtil.isEmpty(dynamicObject.get(pro)) ? null : String.valueOf(dynamicObject.get(pro));
				}
				modifyMap.put(pro, value);
			}
		}
		return modifyMap;
	}

	/**
	 * 网格背景色设置
	 * @param entryGrid
	 * @param row
	 */
	public static void setGridBackgroundColor(EntryGrid entryGrid, int[] row) {
		// Every given row gets the shared change colour.
		entryGrid.setRowBackcolor(COLOR_GRID_COLOR, row);
	}

	/**
	 * 网格背景色设置
	 * @param entryGrid
	 * @param row
	 */
	public static void setGridBackgroundColor(EntryGrid entryGrid, int row) {
		// Wraps the single row in a one-element array for the overload above.
		setGridBackgroundColor(entryGrid, new int[] {row});
	}

	/**
	 * 构建变化字段的单元格样式
	 *
	 * @param propertyName 变化的字段
	 * @param index 变化的字段所属行
	 */
	public static CellStyle buildCellStyle(String propertyName, int index) {
		// Marks one changed cell, identified by field key and row index, with the shared change
		// colour.
		CellStyle style = new CellStyle();
		style.setFieldKey(propertyName);
		style.setRow(index);
		style.setBackColor(COLOR_GRID_COLOR);
		return style;
	}

	/**
	 * 设置贷款合同附件面板
	 * @param applyBill 申请单
	 * @param loanContractBill 合同
	 * @param contractName 合同的类型
	 */
	private static void addAttachment(DynamicObject applyBill, DynamicObject loanContractBill, String contractName) {
		// Attachments on the apply bill's attachmentpanel are set on the contract's
		// attachmentpanel under contractName.
		TmcAttachmentHelper.setAttachments(applyBill, contractName, loanContractBill.getLong("id"),
				"attachmentpanel", "attachmentpanel");
		String appEntity = applyBill.getDynamicObjectType().getName();
		String oppositeEntity = TmcAttachmentHelper.getOppositeEntity(applyBill, appEntity);
		// A second copy goes to the opposite entity only when one exists and differs from
		// contractName, so the contract is never targeted twice.
		if(EmptyUtil.isNoEmpty(oppositeEntity) && !oppositeEntity.equals(contractName)) {
			TmcAttachmentHelper.setAttachments(applyBill, oppositeEntity, loanContractBill.getLong("id"),
					"attachmentpanel", "attachmentpanel");
		}
	}

}

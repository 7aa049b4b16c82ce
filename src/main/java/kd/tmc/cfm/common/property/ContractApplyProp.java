/*
 * String keys for credit agreement data that is used to load lease items and the rent execution
 * plan. The first group covers the agreement itself: bill number, id, business status, creditor
 * type, modify time, term and end date. A second group covers the leased asset and its rates, and
 * the last group starts with the rent plan entry key. Because the keys are looked up by exact
 * spelling, a renamed field needs its constant changed here to match.
 */
package kd.tmc.cfm.common.property;

/**
 * 授信协议 加载租赁物和执行计划
 */
public class ContractApplyProp {
    /**
     * Form key of the loan contract bill that the other keys are read against.
     */
    public static final String LOANCONTRACTBILL="loancontractbill";
    public static final String BILLNO="billno";
    public static final String HEAD_ID="id";
    public static final String BIZSTATUS="bizstatus";
    public static final String HEAD_CREDITORTYPE="creditortype";
    public static final String MODIFYTIME="modifytime";
    public static final String TERM="term";
    public static final String ENDDATE="enddate";
    /**
     * Both the lease item type and the lease item come in pairs, each with a second key ending in
     * "id".
     */
    public static final String LEASEHOLDTYPE="leaseholdtype";
    public static final String LEASEHOLDTYPEID="leaseholdtypeid";
    public static final String LEASEHOLD="leasehold";
    public static final String LEASEHOLDID="leaseholdid";
    public static final String ASSETCOUNT="assetcount";
    public static final String UNIT="unit";
    public static final String REPURCHASEAMT="repurchaseamt";
    public static final String REPURCHASE="repurchase";
    public static final String ADDRESS="address";
    /**
     * The reference rate, rate sign, float point, starting rate and interest rate are kept as
     * separate keys, so each one is read on its own.
     */
    public static final String REFERENCERATE="referencerate";
    public static final String RATESIGN="ratesign";
    public static final String RATEFLOATPOINT="ratefloatpoint";
    public static final String STARTINTERESTRATE="startinterestrate";
    public static final String INTERESTRATE="interestrate";
    /**
     * Key of the rent plan entry, followed by the per-period keys for dates, rent, principal,
     * interest, tax, residue and status.
     */
    public static final String ENTRY_RENTPLAN="entry_rentplan";
    public static final String PAYDATE="paydate";
    public static final String STARTREVDATE="startrevdate";
    public static final String ENDREVDATE="endrevdate";
    public static final String RENTAMT="rentamt";
    public static final String PRINCIPAL="principal";
    public static final String INTAMT="intamt";
    public static final String TAXRATE="taxrate";
    /**
     * Tax amount and the amount excluding tax are separate keys from taxrate, so each value is
     * read on its own.
     */
    public static final String TAXAMT="taxamt";
    public static final String EXCLUDETAXAMT="excludetaxamt";
    public static final String RESIDUEAMT="residueamt";
    public static final String PAYACCT="payacct";
    public static final String EXECUTESTATUS="executestatus";
    /**
     * Remarks key, the last of the rent plan keys.
     */
    public static final String NOTES="notes";

}

/*
 * String keys used for batch interest bills created from agreement entries. They cover head
 * fields, entry fields, an operation key, page parameter names, permission item ids and view
 * parameter values. Holding them in one class lets the forms and plugins that share these keys
 * read the same spellings.
 */
package kd.tmc.cfm.common.property;

/*
 * 批量按协议分录新增
 */
public class BatchIntAddNewProp {

    /**
     * head
     */
    public static final String HEAD_SETTLECENTER = "settlecenter";
    /**
     * The next constants are keys of the head fields. They must match the field keys on the form
     * exactly, or lookups by these names find nothing.
     */
    public static final String HEAD_SETTLECENTERLOAN = "settlecenterloan";
    public static final String HEAD_COMPANY = "company";
    public static final String HEAD_CURRENCY = "currency";
    public static final String HEAD_INTSOURCE = "intsource";
    public static final String HEAD_INTOBJECT = "intobject";
    public static final String HEAD_ENDINTDATE = "endintdate";

    /**
     * Operation key for the step that moves on from the head selection.
     */
    public static final String OPKEY_NEXT = "next";

    /**
     * entry
     */
    public static final String HEAD_CONTRACTBILL = "contractbill";
    /**
     * These keys are grouped under the entry comment above, although most of them keep the HEAD_
     * prefix.
     */
    public static final String HEAD_LOANBILL = "loanbill";
    public static final String HEAD_CONTRACTNUM = "contractnum";
    public static final String HEAD_INTERESTTYPE = "interesttype";
    public static final String HEAD_OPERATETYPE = "operatetype";
    public static final String HEAD_DEPOSITTYPE = "deposittype";
    public static final String HEAD_LOANNUM = "loannum";
    public static final String HEAD_PAYPLAN = "payplan";
    /**
     * The date range field is kept alongside the separate start and end date keys below.
     */
    public static final String HEAD_PAYINTDATERANGE = "payintdaterange";
    public static final String HEAD_STARTDATE = "startdate";
    public static final String HEAD_ENDDATE = "enddate";

    /**
     * Parameter names used when passing data to or between pages, such as the interest calculation
     * result and the target form id. They are case-sensitive, as written.
     */
    public static final String PARAM_CALCINTRESULT = "calcIntResult";
    public static final String PARAM_FORMID = "formid";
    public static final String PARAM_NAVPARAM = "navparam";
    public static final String PARAM_CALCOVERINT = "calcOverInt";

    /**
     * Permission item ids compared as exact strings, so they must not be altered or trimmed.
     */
    public static final String PERMISSION_LOAN_LOAN = "2ATRAHETECVS";
    public static final String PERMISSION_LOAN_PREINT = "2ATRHPK5ZL2O";
    public static final String PERMISSION_ENTRUST_LOAN = "2ATRFN3QLV/T";
    public static final String PERMISSION_ENTRUST_PREINT = "2ATRIP51WZ36";
    public static final String PERMISSION_EC_LOAN = "2ATRGL2DUW0L";

    /**
     * View parameter values, each written as two parts joined by "#".
     */
    public static final String VIEWPARAM_IFM_LOANPREINT = "ifm#loanpreint";
    public static final String VIEWPARAM_IFM_CURRPREINT = "ifm#currpreint";
}

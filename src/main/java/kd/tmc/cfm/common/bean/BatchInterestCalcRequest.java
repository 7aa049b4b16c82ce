/*
 * Groups single-loan interest requests with a flag that decides whether a failure is skipped. The
 * flag starts as false, and setSkipException returns this so it can be chained after the
 * constructor.
 */
package kd.tmc.cfm.common.bean;

import java.io.Serializable;
import java.util.List;

/**
 * 批量借款单计息请求
 */
public class BatchInterestCalcRequest implements Serializable {
    /**
     * 单笔计息请求
     */
    private List<InterestCalcRequest> requests;
    /**
     * 是否跳过异常；默认不跳过，首个失败即抛出
     */
    private boolean skipException = false;

    /**
     * The list is stored as given, not copied, so later changes by the caller show through
     * getRequests.
     */
    public BatchInterestCalcRequest(List<InterestCalcRequest> requests) {
        this.requests = requests;
    }

    public List<InterestCalcRequest> getRequests() {
        return requests;
    }

    public boolean isSkipException() {
        return skipException;
    }

    public BatchInterestCalcRequest setSkipException(boolean skipException) {
        this.skipException = skipException;
        return this;
    }
}

package kd.tmc.cfm.common.bean;

import java.io.Serializable;

/**
 * 校验结果：错误类型与提示信息。类型 "error" 阻断操作，"warn" 仅提示。
 */
public class ValidateBean implements Serializable {
    /**
     * 错误类型：error / warn
     */
    private String errorType;
    /**
     * 提示信息
     */
    private String errorInfo;

    /**
     * A blocking error: the type is "error".
     */
    public ValidateBean(String errorInfo) {
        this("error", errorInfo);
    }

    public ValidateBean(String errorType, String errorInfo) {
        this.errorType = errorType;
        this.errorInfo = errorInfo;
    }

    public String getErrorType() {
        return errorType;
    }

    public String getErrorInfo() {
        return errorInfo;
    }
}

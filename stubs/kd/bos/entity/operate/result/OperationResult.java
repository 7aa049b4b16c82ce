// Stand-in for the platform SDK (kd.bos): in-memory, written from the callers; not the real platform.
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

public class OperationResult {

    private boolean success = true;
    private final List<Object> successPkIds = new ArrayList<>();
    private final ValidateResultCollection validateResult = new ValidateResultCollection();

    public boolean isSuccess() {
        return success;
    }

    /** Live list: the operation stand-in adds the pks it handled. */
    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }

    public ValidateResultCollection getValidateResult() {
        return validateResult;
    }

    /** Stand-in only: records one validate error holding this message and marks the result failed. */
    public void addErrorMessage(String message) {
        ValidateResult vr = new ValidateResult();
        vr.getAllErrorInfo().add(new OperateErrorInfo(message));
        validateResult.getValidateErrors().add(vr);
        success = false;
    }

    /** All error messages joined by ";" ("" when none). */
    public String getMessage() {
        List<String> msgs = new ArrayList<>();
        for (ValidateResult vr : validateResult.getValidateErrors()) {
            for (OperateErrorInfo info : vr.getAllErrorInfo()) {
                msgs.add(info.getMessage());
            }
        }
        return String.join(";", msgs);
    }

    @Override
    public String toString() {
        return "OperationResult{success=" + success + ", pks=" + successPkIds + ", errors=" + getMessage() + "}";
    }
}

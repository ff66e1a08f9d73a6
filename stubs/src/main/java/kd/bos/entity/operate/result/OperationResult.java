// Stand-in for the platform's operation result: only the members this module calls.
package kd.bos.entity.operate.result;

import java.util.List;
import java.util.Map;

public class OperationResult {

    private final boolean success;
    private final Map<Object, String> billNos;
    private final List<Object> successPkIds;

    public OperationResult(boolean success, Map<Object, String> billNos, List<Object> successPkIds) {
        this.success = success;
        this.billNos = billNos;
        this.successPkIds = successPkIds;
    }

    public boolean isSuccess() {
        return success;
    }

    public Map<Object, String> getBillNos() {
        return billNos;
    }

    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }
}

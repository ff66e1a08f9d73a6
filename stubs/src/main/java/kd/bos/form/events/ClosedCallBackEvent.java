// Stand-in for the platform's closed call-back event: only the members this module calls.
package kd.bos.form.events;

public class ClosedCallBackEvent {

    private final String actionId;
    private final Object returnData;

    public ClosedCallBackEvent(String actionId, Object returnData) {
        this.actionId = actionId;
        this.returnData = returnData;
    }

    public String getActionId() {
        return actionId;
    }

    public Object getReturnData() {
        return returnData;
    }
}

// Stand-in for the platform's upgrade result: the setters this module calls, and getters for its caller.
package kd.bos.service.upgrade;

public class UpgradeResult {

    private String el;
    private String log;
    private boolean success;
    private String errorInfo;

    public void setEl(String el) {
        this.el = el;
    }

    public String getEl() {
        return el;
    }

    public void setLog(String log) {
        this.log = log;
    }

    public String getLog() {
        return log;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setErrorInfo(String errorInfo) {
        this.errorInfo = errorInfo;
    }

    public String getErrorInfo() {
        return errorInfo;
    }
}

// Stand-in for the platform's confirm call-back marker: the module's plug-ins implement it without methods.
package kd.bos.form;

public interface IConfirmCallBack {
}

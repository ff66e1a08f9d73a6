// Stand-in for the platform's form view: only the members this module calls.
package kd.bos.form;

import kd.bos.form.control.Control;

public interface IFormView {

    void setEnable(Boolean enable, String... keys);

    void setEnable(Boolean enable, int rowIndex, String... keys);

    void setVisible(Boolean visible, String... keys);

    FormShowParameter getFormShowParameter();

    <T extends Control> T getControl(String key);

    void showTipNotification(String message);

    void showTipNotification(String message, Integer delay);

    void showSuccessNotification(String message);

    void showSuccessNotification(String message, Integer delay);

    void showErrorNotification(String message);

    void returnDataToParent(Object data);

    void close();

    void showForm(FormShowParameter parameter);
}

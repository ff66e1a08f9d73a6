// Stand-in for the platform's form service: opens forms and lists by id, as a person would.
package kd.bos.standin;

import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.form.FormShowParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;

public final class Forms {

    private Forms() {
    }

    /** A new record of the form (status ADDNEW); params become the custom parameters (may be null). */
    public static FormView openNew(String formId, Map<String, Object> params) {
        return open(parameter(new FormShowParameter(), formId, params), null, null);
    }

    /** The stored row pk of the form's entity (status EDIT); the model holds a copy. */
    public static FormView openEdit(String formId, Object pk, Map<String, Object> params) {
        FormShowParameter p = parameter(new FormShowParameter(), formId, params);
        p.setStatus(OperationStatus.EDIT);
        return open(p, null, pk);
    }

    /** The list of the form's entity, with the form's list plug-ins. */
    public static ListView openList(String formId, Map<String, Object> params) {
        return (ListView) open(parameter(new ListShowParameter(), formId, params), null, null);
    }

    static FormView open(FormShowParameter p, FormView parent, Object pk) {
        FormView view = p instanceof ListShowParameter ? new ListView((ListShowParameter) p, parent) : new FormView(p, parent);
        view.open(pk);
        return view;
    }

    private static <T extends FormShowParameter> T parameter(T p, String formId, Map<String, Object> params) {
        p.setFormId(formId);
        if (params != null) {
            p.getCustomParams().putAll(params);
        }
        return p;
    }
}

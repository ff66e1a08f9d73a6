// Stand-in for the platform's multi-select combo field: a ComboEdit.
package kd.bos.form.field;

import kd.bos.standin.FormView;

public class MulComboEdit extends ComboEdit {

    public MulComboEdit(FormView view, String key) {
        super(view, key);
    }
}

// Stand-in for the platform's text field: only the members this module calls.
package kd.bos.form.field;

import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;
import kd.bos.standin.FormView;

public class TextEdit extends Control {

    public TextEdit(FormView view, String key) {
        super(view, key);
    }

    public void addButtonClickListener(ClickListener listener) {
        view.listen(ClickListener.class, getKey(), listener);
    }
}

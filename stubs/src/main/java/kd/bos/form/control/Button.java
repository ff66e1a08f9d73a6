// Stand-in for the platform's button: only the members this module calls.
package kd.bos.form.control;

import kd.bos.form.control.events.ClickListener;
import kd.bos.standin.FormView;

public class Button extends Control {

    public Button(FormView view, String key) {
        super(view, key);
    }

    public void addClickListener(ClickListener listener) {
        view.listen(ClickListener.class, getKey(), listener);
    }
}

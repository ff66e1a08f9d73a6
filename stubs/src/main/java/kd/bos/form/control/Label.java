// Stand-in for the platform's label: only the members this module calls (the view keeps the text).
package kd.bos.form.control;

import kd.bos.standin.FormView;

public class Label extends Control {

    public Label(FormView view, String key) {
        super(view, key);
    }

    public void setText(String text) {
        view.setState(getKey(), text);
    }
}

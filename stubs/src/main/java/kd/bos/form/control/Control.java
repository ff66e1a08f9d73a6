// Stand-in for the platform's control: a key on a view; the view keeps its state and listeners.
package kd.bos.form.control;

import kd.bos.standin.FormView;

public class Control {

    protected final FormView view;
    private final String key;

    public Control(FormView view, String key) {
        this.view = view;
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}

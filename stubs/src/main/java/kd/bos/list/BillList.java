// Stand-in for the platform's bill list control: only the members this module calls (the view keeps the multi flag).
package kd.bos.list;

import kd.bos.form.control.Control;
import kd.bos.standin.FormView;

public class BillList extends Control {

    public BillList(FormView view, String key) {
        super(view, key);
    }

    public void setMulti(boolean multi) {
        view.setState(getKey(), multi);
    }
}

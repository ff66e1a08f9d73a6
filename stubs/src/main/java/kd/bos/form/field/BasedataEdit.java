// Stand-in for the platform's base data field: only the members this module calls (the view keeps the F7 filters).
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.form.control.Control;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.FormView;

public class BasedataEdit extends Control {

    public BasedataEdit(FormView view, String key) {
        super(view, key);
    }

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        view.listen(BeforeF7SelectListener.class, getKey(), listener);
    }

    public void setQFilter(QFilter filter) {
        setQFilters(new ArrayList<>(Collections.singletonList(filter)));
    }

    public void setQFilters(List<QFilter> filters) {
        view.setState(getKey(), filters);
    }
}

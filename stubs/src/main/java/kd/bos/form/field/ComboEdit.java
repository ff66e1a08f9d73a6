// Stand-in for the platform's combo field: only the members this module calls (the view keeps the items).
package kd.bos.form.field;

import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.form.control.Control;
import kd.bos.standin.FormView;

public class ComboEdit extends Control {

    public ComboEdit(FormView view, String key) {
        super(view, key);
    }

    public void setComboItems(List<ComboItem> items) {
        view.setState(getKey(), items);
    }

    public IDataEntityProperty getProperty() {
        return view.field(getKey());
    }
}

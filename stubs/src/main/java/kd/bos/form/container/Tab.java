// Stand-in for the platform's tab container: only the members this module calls (the view keeps the active tab).
package kd.bos.form.container;

import kd.bos.form.control.Control;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.standin.FormView;

public class Tab extends Control {

    public Tab(FormView view, String key) {
        super(view, key);
    }

    public void addTabSelectListener(TabSelectListener listener) {
        view.listen(TabSelectListener.class, getKey(), listener);
    }

    public void activeTab(String tabKey) {
        view.setState(getKey(), tabKey);
    }
}

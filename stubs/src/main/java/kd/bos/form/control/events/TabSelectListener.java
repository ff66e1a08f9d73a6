// Stand-in for the platform's tab selection listener: only the members this module calls.
package kd.bos.form.control.events;

public interface TabSelectListener {

    void tabSelected(TabSelectEvent evt);
}

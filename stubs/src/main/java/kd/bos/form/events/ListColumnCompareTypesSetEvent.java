// Stand-in for the platform's list column filter event: only the members this module calls.
package kd.bos.form.events;

import java.util.List;

import kd.bos.entity.ValueMapItem;

public class ListColumnCompareTypesSetEvent {

    private final String listFieldKey;
    private final List<ValueMapItem> comboItems;

    public ListColumnCompareTypesSetEvent(String listFieldKey, List<ValueMapItem> comboItems) {
        this.listFieldKey = listFieldKey;
        this.comboItems = comboItems;
    }

    public String getListFieldKey() {
        return listFieldKey;
    }

    public List<ValueMapItem> getComboItems() {
        return comboItems;
    }
}

// Stand-in for the platform's list filter column: a field and its combo items.
package kd.bos.filter;

import java.util.List;

import kd.bos.form.field.ComboItem;

public abstract class FilterColumn {

    private final String fieldName;
    private final List<ComboItem> comboItems;

    protected FilterColumn(String fieldName, List<ComboItem> comboItems) {
        this.fieldName = fieldName;
        this.comboItems = comboItems;
    }

    public String getFieldName() {
        return fieldName;
    }

    public List<ComboItem> getComboItems() {
        return comboItems;
    }
}

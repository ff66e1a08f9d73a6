// Stand-in for the platform's CommonFilterColumn: a FilterColumn of the list's filter panel.
package kd.bos.filter;

import java.util.List;

import kd.bos.form.field.ComboItem;

public class CommonFilterColumn extends FilterColumn {

    public CommonFilterColumn(String fieldName, List<ComboItem> comboItems) {
        super(fieldName, comboItems);
    }
}

// Stand-in for the platform's SchemeFilterColumn: a FilterColumn of the list's filter panel.
package kd.bos.filter;

import java.util.List;

import kd.bos.form.field.ComboItem;

public class SchemeFilterColumn extends FilterColumn {

    public SchemeFilterColumn(String fieldName, List<ComboItem> comboItems) {
        super(fieldName, comboItems);
    }
}

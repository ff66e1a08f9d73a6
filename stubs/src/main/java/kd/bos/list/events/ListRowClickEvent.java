// Stand-in for the platform's list row click event: only the members this module calls.
package kd.bos.list.events;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;

public class ListRowClickEvent {

    private final ListSelectedRow currentListSelectedRow;
    private final ListSelectedRowCollection listSelectedRowCollection;

    public ListRowClickEvent(ListSelectedRow currentListSelectedRow, ListSelectedRowCollection listSelectedRowCollection) {
        this.currentListSelectedRow = currentListSelectedRow;
        this.listSelectedRowCollection = listSelectedRowCollection;
    }

    public ListSelectedRow getCurrentListSelectedRow() {
        return currentListSelectedRow;
    }

    public ListSelectedRowCollection getListSelectedRowCollection() {
        return listSelectedRowCollection;
    }
}

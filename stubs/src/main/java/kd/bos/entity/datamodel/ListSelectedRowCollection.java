// Stand-in for the platform's selected list rows: only the members this module calls.
package kd.bos.entity.datamodel;

import java.util.ArrayList;

public class ListSelectedRowCollection extends ArrayList<ListSelectedRow> {

    private static final long serialVersionUID = 1L;

    public ListSelectedRowCollection getBillListSelectedRowCollection() {
        return this;
    }
}

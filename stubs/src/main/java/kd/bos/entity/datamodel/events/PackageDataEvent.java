// Stand-in for the platform's list row packaging event: only the members this module calls.
package kd.bos.entity.datamodel.events;

import kd.bos.dataentity.entity.DynamicObject;

public class PackageDataEvent {

    private final DynamicObject rowData;

    public PackageDataEvent(DynamicObject rowData) {
        this.rowData = rowData;
    }

    public DynamicObject getRowData() {
        return rowData;
    }
}

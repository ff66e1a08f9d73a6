// Stand-in for the platform's list data provider: reads the list's rows from the store.
package kd.bos.mvc.list;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Store;

public class ListDataProvider {

    String entity;
    QFilter[] filters;

    /** Copies of the entity's stored rows that pass every filter, from start, at most limit. */
    public DynamicObjectCollection getData(int start, int limit) {
        DynamicObjectCollection rows = new DynamicObjectCollection();
        int skipped = 0;
        for (DynamicObject row : Store.rows(entity)) {
            if (rows.size() < limit && passes(row) && skipped++ >= start) {
                rows.add(row.copy());
            }
        }
        return rows;
    }

    private boolean passes(DynamicObject row) {
        for (QFilter filter : filters) {
            if (!filter.test(row)) {
                return false;
            }
        }
        return true;
    }
}

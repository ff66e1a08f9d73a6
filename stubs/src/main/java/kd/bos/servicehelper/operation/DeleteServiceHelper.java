// Stand-in for the platform's delete service: removes the matching rows from the stand-in's Store.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.standin.Store;

public class DeleteServiceHelper {

    /** Returns how many rows were deleted. */
    public static int delete(String entity, QFilter[] filters) {
        DynamicObject[] rows = BusinessDataServiceHelper.load(entity, "id", filters);
        for (DynamicObject row : rows) {
            Store.remove(entity, row.getPkValue());
        }
        return rows.length;
    }
}

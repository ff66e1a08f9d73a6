// Stand-in for the platform's data loading service: works on the stand-in's Store; loads return copies.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Metadata;
import kd.bos.standin.Store;

public class BusinessDataServiceHelper {

    /** The matching rows (all fields: selectFields is not applied). */
    public static DynamicObject[] load(String entity, String selectFields, QFilter[] filters) {
        return load(entity, selectFields, filters, null);
    }

    /** orderBy: "field asc" on a numeric field such as id; null keeps insertion order. */
    public static DynamicObject[] load(String entity, String selectFields, QFilter[] filters, String orderBy) {
        List<DynamicObject> result = new ArrayList<>();
        for (DynamicObject row : Store.rows(entity)) {
            if (matches(row, filters)) {
                result.add(row.copy());
            }
        }
        if (orderBy != null) {
            String[] parts = orderBy.trim().split("\\s+");
            // Only the first word is used, so "id desc" still sorts ascending here. The platform's
            // load orders as the clause says.
            result.sort(Comparator.comparingLong(o -> o.getLong(parts[0])));
        }
        return result.toArray(new DynamicObject[0]);
    }

    /** A copy of the row with that pk, or null. */
    public static DynamicObject loadSingle(Object pk, String entity) {
        DynamicObject row = Store.get(entity, pk);
        return row == null ? null : row.copy();
    }

    /** The first matching row, or null. */
    public static DynamicObject loadSingle(String entity, String selectFields, QFilter[] filters) {
        DynamicObject[] rows = load(entity, selectFields, filters);
        return rows.length == 0 ? null : rows[0];
    }

    public static DynamicObject newDynamicObject(String entity) {
        return new DynamicObject(entity, Metadata.fields(entity));
    }

    /** Filters are joined with AND; a null array matches every row. */
    static boolean matches(DynamicObject row, QFilter[] filters) {
        if (filters != null) {
            for (QFilter filter : filters) {
                if (filter != null && !filter.test(row)) {
                    return false;
                }
            }
        }
        return true;
    }
}

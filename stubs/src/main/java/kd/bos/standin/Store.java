// Stand-in for the platform's database: in-memory rows per entity, keyed by primary key.
package kd.bos.standin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public final class Store {

    private static final long FIRST_ID = 100001L;
    private static final Map<String, Map<Object, DynamicObject>> ROWS = new HashMap<>();
    private static long nextId = FIRST_ID;

    private Store() {
    }

    public static synchronized long newId() {
        return nextId++;
    }

    /** The stored objects of the entity (not copies), in insertion order. */
    public static List<DynamicObject> rows(String entity) {
        Map<Object, DynamicObject> rows = ROWS.get(entity);
        return rows == null ? new ArrayList<>() : new ArrayList<>(rows.values());
    }

    /** The stored object with that pk (not a copy), or null. */
    public static DynamicObject get(String entity, Object pk) {
        Map<Object, DynamicObject> rows = ROWS.get(entity);
        return rows == null ? null : rows.get(key(pk));
    }

    /** Gives o (and its entry rows) an id when it has none, then stores a deep copy of it. */
    public static void put(DynamicObject o) {
        String entity = o.getDataEntityType().getName();
        assignIds(o, Metadata.fields(entity));
        ROWS.computeIfAbsent(entity, k -> new LinkedHashMap<>()).put(key(o.getPkValue()), o.copy());
    }

    public static void remove(String entity, Object pk) {
        Map<Object, DynamicObject> rows = ROWS.get(entity);
        if (rows != null) {
            rows.remove(key(pk));
        }
    }

    public static void clear() {
        ROWS.clear();
        nextId = FIRST_ID;
    }

    private static void assignIds(DynamicObject o, Map<String, FieldProp> fields) {
        if (o.getLong("id") == 0L) {
            o.set("id", newId());
        }
        for (FieldProp field : fields.values()) {
            if ("entry".equals(field.getType())) {
                for (DynamicObject row : (DynamicObjectCollection) o.get(field.getName())) {
                    assignIds(row, field.getFields());
                }
            }
        }
    }

    /** A pk as a map key: numbers and numeric text become Long. */
    private static Object key(Object pk) {
        if (pk instanceof Number) {
            return ((Number) pk).longValue();
        }
        if (pk instanceof String && ((String) pk).matches("-?\\d+")) {
            return Long.valueOf((String) pk);
        }
        return pk;
    }
}

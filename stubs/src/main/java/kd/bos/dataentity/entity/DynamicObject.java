// Stand-in for the platform's data entity: an entity name and its field values (names match without case).
package kd.bos.dataentity.entity;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.lang.Lang;
import kd.bos.standin.FieldProp;
import kd.bos.standin.Store;

public class DynamicObject {

    private final String entityName;
    private final Map<String, FieldProp> fields;
    private final Map<String, Object> values = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    /** A new object with every field at its default and "id" 0; fields may be null for a free-form row. */
    public DynamicObject(String entityName, Map<String, FieldProp> fields) {
        this.entityName = entityName;
        this.fields = fields == null ? Collections.<String, FieldProp>emptyMap() : fields;
        for (FieldProp field : this.fields.values()) {
            values.put(field.getName(), field.defaultValue());
        }
        values.put("id", 0L);
    }

    private DynamicObject(DynamicObject source) {
        entityName = source.entityName;
        fields = source.fields;
        for (Map.Entry<String, Object> e : source.values.entrySet()) {
            values.put(e.getKey(), copyOf(e.getValue()));
        }
    }

    /** The value, or null for an unknown field. */
    public Object get(String name) {
        return values.get(name);
    }

    public void set(String name, Object value) {
        FieldProp field = field(name);
        String type = field == null ? "" : field.getType();
        switch (type) {
            case "mullang":
                values.put(name, toLocaleValue(name, value));
                break;
            case "basedata":
                values.put(name, toReference(field.getBaseEntity(), value));
                break;
            case "mulbasedata":
                values.put(name, toReferenceRows(field, value));
                break;
            default:
                // like a database column, a text or combo field keeps null as ""
                values.put(name, value == null && field != null && "".equals(field.defaultValue()) ? "" : value);
        }
    }

    public Object getPkValue() {
        return get("id");
    }

    public DynamicObjectType getDataEntityType() {
        // Builds a new type on each call from the names that hold a value, so any name passed to
        // set counts as a property; the platform's DynamicObject returns the type it was created
        // with.
        return new DynamicObjectType(entityName, values.keySet());
    }

    public String getString(String name) {
        Object value = get(name);
        return value == null ? null : value.toString();
    }

    public long getLong(String name) {
        Object value = get(name);
        if (value == null) {
            return 0L;
        }
        return value instanceof Number ? ((Number) value).longValue() : Long.parseLong(value.toString().trim());
    }

    public boolean getBoolean(String name) {
        Object value = get(name);
        return value instanceof Boolean ? (Boolean) value : value != null && Boolean.parseBoolean(value.toString());
    }

    public Date getDate(String name) {
        return (Date) get(name);
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    /** The multilingual value; a plain String value is wrapped as the current language's text. */
    public ILocaleString getLocaleString(String name) {
        Object value = get(name);
        if (value == null || value instanceof ILocaleString) {
            return (ILocaleString) value;
        }
        OrmLocaleValue text = new OrmLocaleValue();
        text.setItem(Lang.get().toString(), value.toString());
        return text;
    }

    /** A deep copy: nested objects, rows and multilingual values are copied too. */
    public DynamicObject copy() {
        return new DynamicObject(this);
    }

    private FieldProp field(String name) {
        FieldProp field = fields.get(name);
        if (field != null) {
            return field;
        }
        for (FieldProp f : fields.values()) {
            if (f.getName().equalsIgnoreCase(name)) {
                return f;
            }
        }
        return null;
    }

    private OrmLocaleValue toLocaleValue(String name, Object value) {
        OrmLocaleValue result = new OrmLocaleValue();
        if (value instanceof ILocaleString) {
            result.putAll((ILocaleString) value);
        } else if (value != null) {
            Object old = values.get(name);
            if (old instanceof ILocaleString) {
                result.putAll((ILocaleString) old);
            }
            result.setItem(Lang.get().toString(), value.toString());
        }
        return result;
    }

    /** A DynamicObject is kept; a pk becomes a copy of that stored row (the pk itself if there is none). */
    private static Object toReference(String baseEntity, Object value) {
        if (value == null || value instanceof DynamicObject) {
            return value;
        }
        if ("".equals(value)) {
            return null;
        }
        DynamicObject row = Store.get(baseEntity, value);
        return row == null ? value : row.copy();
    }

    private DynamicObjectCollection toReferenceRows(FieldProp field, Object value) {
        Collection<?> items = value instanceof Collection ? (Collection<?>) value
                : value instanceof Object[] ? Arrays.asList((Object[]) value)
                : value == null ? Collections.emptyList() : Collections.singletonList(value);
        DynamicObjectCollection rows = new DynamicObjectCollection();
        for (Object item : items) {
            Object ref = toReference(field.getBaseEntity(), item);
            DynamicObject row = new DynamicObject(field.getName(), null);
            row.set("fbasedataid", ref instanceof DynamicObject ? ref : null);
            row.set("fbasedataid_id", ref instanceof DynamicObject ? ((DynamicObject) ref).getPkValue() : ref);
            rows.add(row);
        }
        return rows;
    }

    private static Object copyOf(Object value) {
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).copy();
        }
        if (value instanceof DynamicObjectCollection) {
            DynamicObjectCollection rows = new DynamicObjectCollection();
            for (DynamicObject row : (DynamicObjectCollection) value) {
                rows.add(row.copy());
            }
            return rows;
        }
        if (value instanceof ILocaleString) {
            LocaleString text = value instanceof OrmLocaleValue ? new OrmLocaleValue() : new LocaleString();
            text.putAll((ILocaleString) value);
            return text;
        }
        if (value instanceof Date) {
            return new Date(((Date) value).getTime());
        }
        return value;
    }
}

// Stand-in for the platform's data model: one record whose field changes reach the view's plug-ins.
package kd.bos.standin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;

public class FormModel implements IDataModel {

    private final FormView view;
    private final DynamicObject data;
    private final Map<String, FieldProp> fields;
    private boolean dataChanged;

    public FormModel(FormView view, DynamicObject data, Map<String, FieldProp> fields) {
        this.view = view;
        this.data = data;
        this.fields = fields;
    }

    /** The record the form edits (saved as it is by the save operation). */
    public DynamicObject getDataEntity() {
        return data;
    }

    public boolean isDataChanged() {
        return dataChanged;
    }

    @Override
    public Object getValue(String name) {
        return data.get(name);
    }

    @Override
    public void setValue(String name, Object value) {
        set(data, name, value, 0);
    }

    /** Sets a field of an entry row. */
    @Override
    public void setValue(String name, Object value, int rowIndex) {
        for (FieldProp f : fields.values()) {
            if ("entry".equals(f.getType()) && prop(f.getFields(), name) != null) {
                set(getEntryEntity(f.getName()).get(rowIndex), name, value, rowIndex);
                return;
            }
        }
    }

    @Override
    public void deleteEntryData(String entryKey) {
        getEntryEntity(entryKey).clear();
    }

    @Override
    public int[] batchCreateNewEntryRow(String entryKey, int count) {
        FieldProp entry = prop(fields, entryKey);
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        int[] indexes = new int[count];
        for (int i = 0; i < count; i++) {
            rows.add(new DynamicObject(entry.getName(), entry.getFields()));
            indexes[i] = rows.size() - 1;
        }
        return indexes;
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        return (DynamicObjectCollection) data.get(entryKey);
    }

    @Override
    public void setDataChanged(boolean changed) {
        dataChanged = changed;
    }

    /** The field of that name (without case), also inside entries; null when there is none. */
    static FieldProp prop(Map<String, FieldProp> fields, String name) {
        for (FieldProp f : fields.values()) {
            FieldProp found = f.getName().equalsIgnoreCase(name) ? f : prop(f.getFields(), name);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Sets the value; when it differs from the old one, the plug-ins get propertyChanged. */
    private void set(DynamicObject row, String name, Object value, int rowIndex) {
        Object old = row.get(name);
        Object before = comparable(old);
        row.set(name, value);
        Object now = row.get(name);
        FieldProp prop = prop(fields, name);
        if (Objects.equals(before, comparable(now))) {
            return;
        }
        dataChanged = true;
        if (prop != null) {
            PropertyChangedArgs args = new PropertyChangedArgs(prop, new ChangeData[] {new ChangeData(rowIndex, old, now)});
            view.fire(p -> p.propertyChanged(args));
        }
    }

    /** What a value is compared by: a row by the pk it stands for, rows as a list, texts per language. */
    private static Object comparable(Object value) {
        if (value instanceof DynamicObject) {
            DynamicObject row = (DynamicObject) value;
            Object ref = row.get("fbasedataid_id");
            return String.valueOf(ref != null ? ref : row.getPkValue());
        }
        if (value instanceof Collection) {
            List<Object> list = new ArrayList<>();
            for (Object item : (Collection<?>) value) {
                list.add(comparable(item));
            }
            return list;
        }
        return value instanceof Map ? new HashMap<>((Map<?, ?>) value) : value;
    }
}

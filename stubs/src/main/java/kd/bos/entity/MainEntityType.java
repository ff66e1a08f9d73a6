// Stand-in for the platform's main entity type: only the members this module calls.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.standin.FieldProp;

public class MainEntityType extends DynamicObjectType {

    private final Map<String, IDataEntityProperty> allFields = new LinkedHashMap<>();

    public MainEntityType(String name, Map<String, FieldProp> fields) {
        super(name, fields.keySet());
        addAll(fields);
    }

    /** Every field of the entity: header fields, then the fields of its entries. */
    public Map<String, IDataEntityProperty> getAllFields() {
        return allFields;
    }

    private void addAll(Map<String, FieldProp> fields) {
        for (FieldProp field : fields.values()) {
            allFields.putIfAbsent(field.getName(), field);
        }
        for (FieldProp field : fields.values()) {
            addAll(field.getFields());
        }
    }
}

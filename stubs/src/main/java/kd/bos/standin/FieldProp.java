// Stand-in for the platform's field metadata: one field or entry of an entity, as forms/<id>.json
// declares it. Only fields (FieldProp.Field) are field handles; an entry is not.
package kd.bos.standin;

import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.IFieldHandle;

public class FieldProp implements IDataEntityProperty {

    private final String parent;
    private final String name;
    /** The field's JSON declaration: type, caption, entity, items, fields. */
    protected final JSONObject def;
    private final Map<String, FieldProp> siblings;
    private final Map<String, FieldProp> fields;

    public FieldProp(String parent, String name, JSONObject def, Map<String, FieldProp> siblings) {
        this.parent = parent;
        this.name = name;
        this.def = def;
        this.siblings = siblings;
        this.fields = parse(name, def.getJSONObject("fields"));
    }

    /** The fields declared in defs (in order); parent is the entity (or entry) that holds them. */
    static Map<String, FieldProp> parse(String parent, JSONObject defs) {
        Map<String, FieldProp> result = new LinkedHashMap<>();
        if (defs == null) {
            return result;
        }
        for (String key : defs.keySet()) {
            JSONObject def = defs.getJSONObject(key);
            String type = def.getString("type");
            FieldProp prop;
            if ("basedata".equals(type)) {
                prop = new BasedataProp(parent, key, def, result);
            } else if ("combo".equals(type) || "mulcombo".equals(type)) {
                prop = new ComboProp(parent, key, def, result);
            } else if ("entry".equals(type)) {
                prop = new FieldProp(parent, key, def, result);
            } else {
                prop = new Field(parent, key, def, result);
            }
            result.put(key, prop);
        }
        return result;
    }

    @Override
    public String getName() {
        return name;
    }

    public String getType() {
        return def.getString("type");
    }

    /** The referenced entity of a basedata or mulbasedata field. */
    public String getBaseEntity() {
        return def.getString("entity");
    }

    public LocaleString getDisplayName() {
        String caption = def.getString("caption");
        return ResManager.getLocaleString(caption == null ? name : caption, null, null);
    }

    @Override
    public IDataEntityType getParent() {
        return new DynamicObjectType(parent, siblings.keySet());
    }

    /** The fields of an entry; empty for other fields. */
    public Map<String, FieldProp> getFields() {
        return fields;
    }

    /** A fresh default value of the field's type. */
    public Object defaultValue() {
        switch (getType()) {
            case "text":
            case "combo":
            case "mulcombo":
                return "";
            case "mullang":
                return new OrmLocaleValue();
            case "checkbox":
                return Boolean.FALSE;
            case "integer":
                return 0;
            case "mulbasedata":
            case "entry":
                return new DynamicObjectCollection();
            default:
                return null;
        }
    }

    /** A field of an entity or entry, as opposed to an entry. */
    public static class Field extends FieldProp implements IFieldHandle {

        public Field(String parent, String name, JSONObject def, Map<String, FieldProp> siblings) {
            super(parent, name, def, siblings);
        }
    }
}

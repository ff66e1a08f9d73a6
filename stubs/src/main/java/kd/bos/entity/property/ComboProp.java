// Stand-in for the platform's combo field property: options from the field's "items".
package kd.bos.entity.property;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ValueMapItem;
import kd.bos.standin.FieldProp;

public class ComboProp extends FieldProp.Field {

    public ComboProp(String parent, String name, JSONObject def, Map<String, FieldProp> siblings) {
        super(parent, name, def, siblings);
    }

    public List<ValueMapItem> getComboItems() {
        List<ValueMapItem> result = new ArrayList<>();
        JSONArray items = def.getJSONArray("items");
        for (int i = 0; items != null && i < items.size(); i++) {
            JSONObject item = items.getJSONObject(i);
            String value = item.getString("value");
            String caption = item.getString("caption");
            result.add(new ValueMapItem(null, value, ResManager.getLocaleString(caption == null ? value : caption, null, null)));
        }
        return result;
    }
}

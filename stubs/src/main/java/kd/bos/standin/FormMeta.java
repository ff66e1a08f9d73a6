// Stand-in for the platform's form metadata: what forms/<id>.json says about one form.
package kd.bos.standin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

public final class FormMeta {

    public final String entity;
    public final List<String> plugins;
    public final List<String> listPlugins;
    public final List<String> listColumns;
    public final List<String> filterColumns;
    public final Map<String, FieldProp> fields;
    /** control key → kind (button, label, richtext, tab, billlist, item, control). */
    public final Map<String, String> controls;
    /** Keys of the controls and fields that the form hides until a plug-in shows them. */
    public final List<String> hidden;

    FormMeta(JSONObject json) {
        entity = json.getString("entity");
        plugins = strings(json.getJSONArray("plugins"));
        listPlugins = strings(json.getJSONArray("listPlugins"));
        listColumns = strings(json.getJSONArray("listColumns"));
        filterColumns = strings(json.getJSONArray("filterColumns"));
        fields = Collections.unmodifiableMap(FieldProp.parse(entity == null ? json.getString("id") : entity, json.getJSONObject("fields")));
        Map<String, String> kinds = new LinkedHashMap<>();
        JSONObject ctrls = json.getJSONObject("controls");
        if (ctrls != null) {
            for (String key : ctrls.keySet()) {
                kinds.put(key, ctrls.getString(key));
            }
        }
        controls = Collections.unmodifiableMap(kinds);
        hidden = strings(json.getJSONArray("hidden"));
    }

    private static List<String> strings(JSONArray array) {
        return array == null ? Collections.<String>emptyList()
                : Collections.unmodifiableList(new ArrayList<>(array.toJavaList(String.class)));
    }
}

package kd.bos.message.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;

/**
 * Small checks and control helpers shared by the form plug-ins.
 */
public class PluginUtil {

    private PluginUtil() {
    }

    /** True for null and for a value whose text is "". */
    public static boolean isEmptyString(Object value) {
        // The test uses toString, so any object with empty text counts as empty. A blank "  " does
        // not.
        return value == null || value.toString().isEmpty();
    }

    /** False for null, "" and an empty map. */
    public static boolean isNotEmpty(Object value) {
        // A map counts by its entries. Other collections fall through to toString, so an empty
        // list ("[]") counts as not empty.
        if (value instanceof Map) {
            return !((Map<?, ?>) value).isEmpty();
        }
        return !isEmptyString(value);
    }

    /** One combo item per entry, in map order: the key is the caption, the value the item value. */
    public static void setComboForControl(Map<String, Object> items, ComboEdit combo) {
        List<ComboItem> comboItems = new ArrayList<>(items.size());
        for (Map.Entry<String, Object> item : items.entrySet()) {
            // String.valueOf turns a null value into the item value "null".
            comboItems.add(new ComboItem(new LocaleString(item.getKey()), String.valueOf(item.getValue())));
        }
        combo.setComboItems(comboItems);
    }

    /** True when the whole value matches the pattern. */
    public static boolean matchPattern(String regex, String value) {
        // A null value gives false instead of throwing. An invalid regex still throws
        // PatternSyntaxException.
        return value != null && Pattern.matches(regex, value);
    }

    /** True when the value's text parses as a JSON object; never throws. */
    public static boolean isJSONObject(Object value) {
        if (value == null) {
            return false;
        }
        try {
            // A JSON array or a bare number parses but is not an object, so it gives false.
            return JSON.parse(value.toString()) instanceof JSONObject;
        } catch (RuntimeException e) {
            return false;
        }
    }
}

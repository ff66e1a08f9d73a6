package kd.bos.message.mutilLange;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;

/**
 * Multilingual helpers for names read from the ORM.
 */
public class MessageMultilangageUtils {

    private MessageMultilangageUtils() {
    }

    /**
     * Copies every language of an ORM value into a plain LocaleString.
     */
    public static LocaleString swithLocaleStringFromOrm(ILocaleString ormValue) {
        LocaleString value = new LocaleString();
        // A null ORM value gives an empty LocaleString, never null.
        if (ormValue != null) {
            value.putAll(ormValue);
        }
        return value;
    }

    /**
     * Merges the names per language, comma-joined in list order; a name without text in a
     * language adds nothing to that language.
     */
    public static ILocaleString getFormatMergeValue(List<ILocaleString> values) {
        // LinkedHashMap keeps languages in first-seen order. For example, {zh_CN:A} and {zh_CN:B,
        // en_US:C} give {zh_CN:"A,B", en_US:"C"}.
        Map<String, List<String>> texts = new LinkedHashMap<>();
        for (ILocaleString value : values) {
            for (Map.Entry<String, String> entry : value.entrySet()) {
                // Null and "" texts are skipped, so a language appears only if some name has text
                // in it.
                if (entry.getValue() != null && !entry.getValue().isEmpty()) {
                    texts.computeIfAbsent(entry.getKey(), k -> new ArrayList<>()).add(entry.getValue());
                }
            }
        }
        LocaleString merged = new LocaleString();
        for (Map.Entry<String, List<String>> entry : texts.entrySet()) {
            merged.setItem(entry.getKey(), String.join(",", entry.getValue()));
        }
        return merged;
    }
}

// Stand-in for the platform's multilingual text value: only the members this module calls.
package kd.bos.dataentity.entity;

import java.util.LinkedHashMap;

import kd.bos.lang.Lang;

public class LocaleString extends LinkedHashMap<String, String> implements ILocaleString {

    private static final long serialVersionUID = 1L;

    public LocaleString() {
    }

    /** Sets the text of the current language. */
    public LocaleString(String currentLangValue) {
        setItem(Lang.get().toString(), currentLangValue);
    }

    @Override
    public void setItem(String lang, String value) {
        put(lang, value);
    }

    @Override
    public String getItem(String lang) {
        return get(lang);
    }

    @Override
    public String getLocaleValue() {
        String value = get(Lang.get().toString());
        return value == null ? "" : value;
    }

    @Override
    public String getLocaleValue_zh_CN() {
        return get(Lang.zh_CN.toString());
    }

    @Override
    public String toString() {
        return getLocaleValue();
    }
}

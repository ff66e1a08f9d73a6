// Stand-in for the platform's multilingual text: language code → text.
package kd.bos.dataentity.entity;

import java.util.Map;

public interface ILocaleString extends Map<String, String> {

    void setItem(String lang, String value);

    String getItem(String lang);

    /** The text in the current language, "" when there is none. */
    String getLocaleValue();

    String getLocaleValue_zh_CN();
}

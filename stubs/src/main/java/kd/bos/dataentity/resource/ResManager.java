// Stand-in for the platform's resource texts: no resource bundles here, so the given default text is returned.
package kd.bos.dataentity.resource;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.lang.Lang;
import kd.bos.standin.Platform;

public class ResManager {

    public static String loadKDString(String text, String resKey, String resProject) {
        return text;
    }

    public static String loadKDString(String text, String resKey, String resProject, Object... args) {
        return text;
    }

    /** The text in every enabled language. */
    public static LocaleString getLocaleString(String text, String resKey, String resProject) {
        LocaleString result = new LocaleString();
        for (Lang lang : Platform.enabledLangs()) {
            result.setItem(lang.toString(), text);
        }
        return result;
    }
}

// Stand-in for the platform's internationalisation service: only the members this module calls.
package kd.bos.servicehelper.inte;

import java.util.ArrayList;
import java.util.List;

import kd.bos.inte.api.EnabledLang;
import kd.bos.lang.Lang;
import kd.bos.standin.Platform;

public class InteServiceHelper {

    public static List<EnabledLang> getMultiLangEnabledLang() {
        List<EnabledLang> result = new ArrayList<>();
        for (Lang lang : Platform.enabledLangs()) {
            // Every language but zh_CN is named English in this stub. The platform gives each
            // enabled language its own name.
            result.add(new EnabledLang(lang.toString(), lang == Lang.zh_CN ? "简体中文" : "English"));
        }
        return result;
    }
}

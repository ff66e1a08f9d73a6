// Stand-in for the platform's language: toString() is the locale code, e.g. "zh_CN".
package kd.bos.lang;

import kd.bos.standin.Platform;

public enum Lang {
    zh_CN, en_US;

    /** The current language. */
    public static Lang get() {
        return Platform.getLang();
    }
}

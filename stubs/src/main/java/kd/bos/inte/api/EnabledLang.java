// Stand-in for the platform's enabled language: only the members this module calls.
package kd.bos.inte.api;

public class EnabledLang {

    private final String number;
    private final String name;

    public EnabledLang(String number, String name) {
        this.number = number;
        this.name = name;
    }

    /** The language code, e.g. "zh_CN". */
    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }
}

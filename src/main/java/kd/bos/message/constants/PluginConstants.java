/*
 * Holds shared string constants: a tab key, patterns that accept only word characters for numbers,
 * and word characters, CJK, hyphen and parentheses for names, the resource project name, and two
 * app ids.
 */
package kd.bos.message.constants;

public final class PluginConstants {
    public static final String TABKEY = "_submaintab_";
    public static final String NUMBER_REGULAR_EXPRESSION = "^[\\w]+$";
    public static final String NAME_REGULAR_EXPRESSION = "^[\\w\\u4e00-\\u9fa5-()]+$";

    public static final String BOSMESSAGEFORMPLUGIN="bos-message-formplugin";
    //系统任务 appid
    public static final String SYSTASKAPPID="18XSXYEL8/"+"/U";
    //cts appid
    public static final String CTSAPPID="18XR"+"3MJ0W0ET";

    private PluginConstants() {
    }
}

// Stand-in for the platform's context and services: user, language, grants, message centre and attachment store.
package kd.bos.standin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.lang.Lang;

public final class Platform {

    private static final List<Map<String, Object>> SENT = new ArrayList<>();
    private static final Map<String, String> ATTACHMENTS = new LinkedHashMap<>();
    private static final Map<String, Set<String>> GRANTS = new LinkedHashMap<>();
    /**
     * The current user is fixed as "1" here and reset leaves it unchanged, unlike the platform,
     * where it is the signed-in user's id.
     */
    private static String userId = "1";
    private static Lang lang = Lang.zh_CN;

    private Platform() {
    }

    public static void reset() {
        Store.clear();
        SENT.clear();
        ATTACHMENTS.clear();
        GRANTS.clear();
        lang = Lang.zh_CN;
    }

    public static String getUserId() {
        return userId;
    }

    public static Lang getLang() {
        return lang;
    }

    public static void setLang(Lang l) {
        lang = l;
    }

    public static List<Lang> enabledLangs() {
        return new ArrayList<>(Arrays.asList(Lang.zh_CN, Lang.en_US));
    }

    /** holder: a user id as text, or "role:<id>". */
    public static void grant(String holder, String entity, String permItem) {
        GRANTS.computeIfAbsent(holder, k -> new LinkedHashSet<>()).add(entity + " " + permItem);
    }

    public static boolean hasGrant(String holder, String entity, String permItem) {
        Set<String> items = GRANTS.get(holder);
        return items != null && items.contains(entity + " " + permItem);
    }

    /** The holders that have the permission item on the entity. */
    public static List<String> holders(String entity, String permItem) {
        List<String> result = new ArrayList<>();
        for (Map.Entry<String, Set<String>> e : GRANTS.entrySet()) {
            if (e.getValue().contains(entity + " " + permItem)) {
                result.add(e.getKey());
            }
        }
        return result;
    }

    public static List<Map<String, Object>> sentMessages() {
        return SENT;
    }

    public static Map<String, String> attachments() {
        return ATTACHMENTS;
    }
}

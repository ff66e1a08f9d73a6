/*
 * Every cached entry of the module lives in one process-wide map, each under a string key with a
 * prefix built here, so entries of different kinds do not collide. Template JSON is stored under
 * two key shapes: the colon-joined type, channel, scene and entity, or the template number alone.
 * Channel entries hold MsgChannelInfo objects and channel-of-type entries hold lists of numbers,
 * so a reader must cast to the type that goes with the prefix. MsgServiceCache reads and drops
 * channel entries through the package-private key helpers.
 */
package kd.bos.message.channel.cache;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.message.channel.model.MsgChannelInfo;

/**
 * The message module's one in-process cache: templates (by type, channel, scene and entity, and
 * by template number), event-listener keys, the menu config, channels and the channels of a type.
 */
public class MsgServiceCacheHelper {

    /**
     * Values are String, MsgChannelInfo or List, depending on the key prefix. ConcurrentHashMap
     * rejects null values, so putting a null json, channel or list throws NullPointerException.
     */
    static final Map<String, Object> CACHE = new ConcurrentHashMap<>();
    static final String MENU_CONFIG_KEY = "msg_menuconfig";

    private MsgServiceCacheHelper() {
    }

    public static void removeMenuConfigCache() {
        CACHE.remove(MENU_CONFIG_KEY);
    }

    public static String getTemplateCache(String templateNumber) {
        return (String) CACHE.get(getTemplateCacheKey(templateNumber));
    }

    /**
     * Example: type "t", channel "email", scene "s", entity "e" gives "msg_template:t:email:s:e".
     * A null part becomes the text "null" in the key, so it does not fail.
     */
    public static String getTemplateCacheKey(String msgType, String msgChannel, String scene, String entityNumber) {
        return "msg_template:" + msgType + ":" + msgChannel + ":" + scene + ":" + entityNumber;
    }

    public static String getTemplateCacheKey(String templateNumber) {
        return "msg_template_number:" + templateNumber;
    }

    public static void putTemplateCache(String msgType, String msgChannel, String scene, String entityNumber, String json) {
        CACHE.put(getTemplateCacheKey(msgType, msgChannel, scene, entityNumber), json);
    }

    public static void putTemplateCache(String templateNumber, String json) {
        CACHE.put(getTemplateCacheKey(templateNumber), json);
    }

    /**
     * Keys must be full keys as the getters build them; a key that is not present is ignored.
     */
    public static void deleteCache(String... keys) {
        for (String key : keys) {
            CACHE.remove(key);
        }
    }

    /** The event-listener key of an entity and message type; it holds no comma. */
    public static String getMsgListenterKey(String entityNumber, String msgTypeNumber) {
        return "msg_listener:" + entityNumber + ":" + msgTypeNumber;
    }

    public static void putMsgChannelCache(String channelNumber, MsgChannelInfo channel) {
        CACHE.put(channelKey(channelNumber), channel);
    }

    public static void putChannelsOfTypeCache(String msgTypeNumber, List<String> channelNumbers) {
        CACHE.put(channelsOfTypeKey(msgTypeNumber), channelNumbers);
    }

    /**
     * Example: "email" gives "msg_channel:email".
     */
    static String channelKey(String channelNumber) {
        return "msg_channel:" + channelNumber;
    }

    static String channelsOfTypeKey(String msgTypeNumber) {
        return "msg_type_channels:" + msgTypeNumber;
    }
}

/*
 * Holds static helpers for the message settings: they write operation-log rows, test values for
 * emptiness, and keep the module cache in step with msg_channel and msg_type rows. setEnable saves
 * the flag first and then reloads the channel's cache entry, so an enabled channel is cached at
 * once and a disabled one leaves no entry. updateChannelsOfTypeInCache and wrapYunzhijiaChannel
 * write cache entries straight from a loaded row rather than through MsgServiceCache.
 */
package kd.bos.message.utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.message.channel.cache.MsgServiceCache;
import kd.bos.message.channel.cache.MsgServiceCacheHelper;
import kd.bos.message.channel.model.MsgChannelInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Checks, channel state and the operation log of the message settings.
 */
public class MessageUtils {

    private static final String MSG_CHANNEL = "msg_channel";
    private static final String LOG_ENTITY = "bos_log_operation";

    private MessageUtils() {
    }

    /** Saves one bos_log_operation row: entity, operation, description, current user, time. */
    public static void addOperateLog(String entityNumber, String operationName, String description) {
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject(LOG_ENTITY);
        log.set("entitynumber", entityNumber);
        log.set("opname", operationName);
        log.set("opdescription", description);
        // The user id comes from the request context of the current thread.
        log.set("userid", RequestContext.get().getUserId());
        log.set("time", new Date());
        SaveServiceHelper.save(new DynamicObject[]{log});
    }

    /** False for null, "" and an empty map. */
    public static boolean isNotEmpty(Object value) {
        // A Map is checked first, so an empty map counts as empty. Any other type goes by its
        // toString, so an empty list, whose text is "[]", counts as not empty.
        if (value instanceof Map) {
            return !((Map<?, ?>) value).isEmpty();
        }
        return isNotEmptyString(value);
    }

    public static boolean isEmpty(String value) {
        // Only null and "" count as empty; "  " does not.
        return value == null || value.isEmpty();
    }

    public static boolean isNotEmptyString(Object value) {
        return value != null && value.toString().length() > 0;
    }

    /** Caches the numbers of the enabled channels that the msg_type row names. */
    public static void updateChannelsOfTypeInCache(Object msgTypePk) {
        DynamicObject type = BusinessDataServiceHelper.loadSingle(msgTypePk, "msg_type");
        List<Long> ids = new ArrayList<>();
        // channels holds comma-separated ids. Example: "12, ,34" gives [12, 34]. A piece that is
        // not a number makes Long.valueOf throw NumberFormatException.
        for (String id : type.getString("channels").split(",")) {
            if (!id.trim().isEmpty()) {
                ids.add(Long.valueOf(id.trim()));
            }
        }
        List<String> numbers = new ArrayList<>();
        // Only enabled channels are kept, so the cached list leaves out disabled ones even though
        // the type names them.
        QFilter[] filters = {new QFilter("id", "in", ids), new QFilter("enable", "=", Boolean.TRUE)};
        for (DynamicObject channel : BusinessDataServiceHelper.load(MSG_CHANNEL, "number", filters)) {
            numbers.add(channel.getString("number"));
        }
        // Stored under the type's number, not its primary key, and it replaces any earlier list
        // for that type.
        MsgServiceCacheHelper.putChannelsOfTypeCache(type.getString("number"), numbers);
    }

    /** Sets msg_channel.enable; false when the row is missing or already in that state. */
    public static boolean setEnable(Object channelPk, boolean enable) {
        DynamicObject channel = BusinessDataServiceHelper.loadSingle(channelPk, MSG_CHANNEL);
        // A missing row or an unchanged flag returns false before anything is saved or the cache
        // is touched.
        if (channel == null || channel.getBoolean("enable") == enable) {
            return false;
        }
        channel.set("enable", enable);
        // Saving must come before the refresh, because the reload reads only enabled rows. After
        // disabling, the entry is dropped and not reloaded, so getMsgChannel returns null.
        SaveServiceHelper.save(new DynamicObject[]{channel});
        MsgServiceCache.refreshMsgChannelCacheInfo(channel.getString("number"), true);
        return true;
    }

    /**
     * Puts an enabled Yunzhijia channel into the channel cache with its configs: the given ones,
     * else the row's mobileappconfig.
     */
    public static void wrapYunzhijiaChannel(Object channelPk, String mobileAppConfig) {
        DynamicObject channel = BusinessDataServiceHelper.loadSingle(channelPk, MSG_CHANNEL);
        // Only enabled rows whose number starts with "yunzhijia" are cached, for example
        // "yunzhijiaup" and "yunzhijiaeco".
        if (channel == null || !channel.getBoolean("enable") || !channel.getString("number").startsWith("yunzhijia")) {
            return;
        }
        // Only null falls back to the row's config. An empty string that is passed in is used as
        // it is and gives empty configs.
        String configs = mobileAppConfig != null ? mobileAppConfig : channel.getString("mobileappconfig");
        // Overwrites any entry for that number directly; the enable check above takes the place of
        // the filter that getMsgChannel applies.
        MsgServiceCacheHelper.putMsgChannelCache(channel.getString("number"), new MsgChannelInfo(channel, configs));
    }
}

package kd.bos.message.channel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.message.channel.cache.MsgServiceCache;
import kd.bos.message.channel.model.MsgChannelInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Channel configs, read through the channel cache.
 */
public class MessageChannelUtils {

    private MessageChannelUtils() {
    }

    /** The config of an enabled channel, else null. */
    public static MsgChannelInfo getChannelConfig(String channelNumber) {
        return MsgServiceCache.getMsgChannel(channelNumber);
    }

    /** Reloads the cache entry of every msg_channel row. */
    public static void updateMsgChannelTagKeyInCache() {
        // Only the number field is loaded. Each entry is dropped and then reloaded, so disabled
        // channels end up with no cached entry.
        for (DynamicObject channel : BusinessDataServiceHelper.load("msg_channel", "number", null)) {
            MsgServiceCache.refreshMsgChannelCacheInfo(channel.getString("number"), true);
        }
    }
}

package kd.bos.message.channel.cache;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.message.channel.model.MsgChannelInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Channel entries of the message cache, loaded from msg_channel on demand.
 */
public class MsgServiceCache {

    private MsgServiceCache() {
    }

    /** Drops the channel's entry; with flag, loads it again at once (nothing for a deleted or disabled channel). */
    public static void refreshMsgChannelCacheInfo(String channelNumber, boolean flag) {
        // The entry is removed first so that the reload below reads msg_channel instead of
        // returning the old entry.
        MsgServiceCacheHelper.CACHE.remove(MsgServiceCacheHelper.channelKey(channelNumber));
        if (flag) {
            getMsgChannel(channelNumber);
        }
    }

    /** The enabled channel of that number, else null. */
    public static MsgChannelInfo getMsgChannel(String channelNumber) {
        String key = MsgServiceCacheHelper.channelKey(channelNumber);
        MsgChannelInfo channel = (MsgChannelInfo) MsgServiceCacheHelper.CACHE.get(key);
        if (channel == null) {
            DynamicObject row = BusinessDataServiceHelper.loadSingle("msg_channel",
                    "number, category, agentid, appkey, appsecret, mobileappconfig",
                    new QFilter[]{new QFilter("number", "=", channelNumber), new QFilter("enable", "=", Boolean.TRUE)});
            // A missing or disabled channel is never cached, so every call for it queries
            // msg_channel again.
            if (row == null) {
                return null;
            }
            channel = new MsgChannelInfo(row, row.getString("mobileappconfig"));
            // Two callers that miss at once may both load the row and put it; the later put
            // replaces the earlier one.
            MsgServiceCacheHelper.putMsgChannelCache(channelNumber, channel);
        }
        return channel;
    }
}

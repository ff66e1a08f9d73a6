package kd.bos.message.channel.cache;

import java.util.Map;

/** Lets the plug-in tests read and pre-fill the module's cache. */
public final class MsgCaches {

    private MsgCaches() {
    }

    public static Map<String, Object> cache() {
        // Returns the live map, so tests see and change exactly what the module reads.
        return MsgServiceCacheHelper.CACHE;
    }
}

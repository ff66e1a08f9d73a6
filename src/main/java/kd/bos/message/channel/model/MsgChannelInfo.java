/*
 * Holds a snapshot of one channel row: fields are copied in the constructor, so later changes to
 * the row do not show until a new instance is built and cached. The mobile-app config text is
 * parsed with fastjson into configs. An array's elements are copied in, any other parsed value is
 * appended as one element, and null or blank text leaves configs empty.
 */
package kd.bos.message.channel.model;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * A channel's settings, taken from its msg_channel row; configs are the mobile-app (Yunzhijia)
 * configs, a JSON array (a single object becomes a one-element array).
 */
public class MsgChannelInfo {

    private final String category;
    private final String agentid;
    private final String appkey;
    private final String appsecret;
    /**
     * Starts empty, so configs is never null, even without config text.
     */
    private final JSONArray configs = new JSONArray();

    public MsgChannelInfo(DynamicObject channel, String mobileAppConfig) {
        this.category = channel.getString("category");
        this.agentid = channel.getString("agentid");
        this.appkey = channel.getString("appkey");
        this.appsecret = channel.getString("appsecret");
        // Whitespace-only text counts as blank. Text that is not valid JSON makes JSON.parse
        // throw, so the constructor fails.
        if (mobileAppConfig != null && !mobileAppConfig.trim().isEmpty()) {
            Object parsed = JSON.parse(mobileAppConfig);
            if (parsed instanceof JSONArray) {
                configs.addAll((JSONArray) parsed);
            } else {
                // Example: "{\"a\":1}" becomes a one-element array holding that object.
                configs.add(parsed);
            }
        }
    }

    public String getCategory() {
        return category;
    }

    public Object getAgentid() {
        return agentid;
    }

    public Object getAppkey() {
        return appkey;
    }

    public Object getAppsecret() {
        return appsecret;
    }

    /**
     * Package-private, so only code in this package can read the configs.
     */
    JSONArray getConfigs() {
        return configs;
    }
}

package kd.bos.message.service.utils;

import com.alibaba.fastjson.JSONObject;

/**
 * Sets the status of a DingTalk process instance.
 */
public class DingdingProcessInstanceUtils {

    public static JSONObject updateProcessInstanceStatus(Long agentId, String accessToken,
            String dProcessInstanceId, String status, String result) {
        JSONObject body = new JSONObject().fluentPut("agentid", agentId)
                .fluentPut("process_instance_id", dProcessInstanceId).fluentPut("status", status)
                .fluentPut("result", result);
        return AccessTokenUtils.call("/processinstance/update", body, "access_token", accessToken);
    }
}

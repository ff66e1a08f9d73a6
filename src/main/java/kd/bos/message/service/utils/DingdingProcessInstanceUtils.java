/*
 * Posts a status and result for one DingTalk process instance to the workrecord update endpoint.
 * The fields are wrapped in a request object and the token goes as a query parameter through
 * AccessTokenUtils.call, so a failure comes back as errcode -1.
 */
package kd.bos.message.service.utils;

import com.alibaba.fastjson.JSONObject;

/**
 * Sets the status of a DingTalk process instance.
 */
public class DingdingProcessInstanceUtils {

    public static JSONObject updateProcessInstanceStatus(Long agentId, String accessToken,
            String dProcessInstanceId, String status, String result) {
        JSONObject request = new JSONObject().fluentPut("agentid", agentId)
                .fluentPut("process_instance_id", dProcessInstanceId).fluentPut("status", status)
                .fluentPut("result", result);
        return AccessTokenUtils.call("/topapi/process/workrecord/update",
                new JSONObject().fluentPut("request", request), "access_token", accessToken);
    }
}

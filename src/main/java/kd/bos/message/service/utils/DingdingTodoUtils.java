package kd.bos.message.service.utils;

import com.alibaba.fastjson.JSONObject;

/**
 * Sets the status of a DingTalk todo (a task of a process instance).
 */
public class DingdingTodoUtils {

    public static JSONObject updateTodoStatus(Long agentId, String accessToken, String dProcessInstanceId,
            Long dTodoId, String status, String result) {
        JSONObject body = new JSONObject().fluentPut("agentid", agentId)
                .fluentPut("process_instance_id", dProcessInstanceId).fluentPut("task_id", dTodoId)
                .fluentPut("status", status).fluentPut("result", result);
        return AccessTokenUtils.call("/todo/update", body, "access_token", accessToken);
    }
}

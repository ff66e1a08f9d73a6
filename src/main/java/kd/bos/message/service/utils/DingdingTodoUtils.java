/*
 * Updates one task of a DingTalk process instance. The task id, status and result go into a tasks
 * array inside the request object, which is posted with the access token through
 * AccessTokenUtils.call.
 */
package kd.bos.message.service.utils;

import com.alibaba.fastjson.JSONObject;

/**
 * Sets the status of a DingTalk todo (a task of a process instance).
 */
public class DingdingTodoUtils {

    public static JSONObject updateTodoStatus(Long agentId, String accessToken, String dProcessInstanceId,
            Long dTodoId, String status, String result) {
        JSONObject task = new JSONObject().fluentPut("task_id", dTodoId).fluentPut("status", status)
                .fluentPut("result", result);
        // fastjson writes the Java array as a JSON array, here holding exactly one task object.
        JSONObject request = new JSONObject().fluentPut("agentid", agentId)
                .fluentPut("process_instance_id", dProcessInstanceId).fluentPut("tasks", new JSONObject[] {task});
        return AccessTokenUtils.call("/topapi/process/workrecord/task/update",
                new JSONObject().fluentPut("request", request), "access_token", accessToken);
    }
}

package kd.bos.message.service.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.message.MessageCenterServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Failed messages (wf_msg_failmessage): detail and resend through the message centre.
 */
public class FailMessageUtil {

    private static final String FAILMESSAGE = "wf_msg_failmessage";
    private static final String[] MESSAGE_FIELDS = {"messageid", "sendername", "receiver", "entityname", "type",
            "channel", "tplscene", "tag", "title", "content", "runtimeconfig", "config", "msgurl", "tpl", "toall"};
    private static final String[] DETAIL_FIELDS = {"createdate", "failreason", "state"};

    private FailMessageUtil() {
    }

    /**
     * Hands each found message that has not succeeded yet to the message centre, marks its row
     * "success" and returns those ids. The second argument is not used here.
     */
    public static List<Long> batchResendFailMessage(List<Long> failMsgIds, Object options) {
        List<Long> resentIds = new ArrayList<>();
        List<DynamicObject> resent = new ArrayList<>();
        DynamicObject[] rows = BusinessDataServiceHelper.load(FAILMESSAGE,
                "id, state, " + String.join(", ", MESSAGE_FIELDS), new QFilter[]{new QFilter("id", "in", failMsgIds)});
        for (DynamicObject row : rows) {
            // The comparison ignores case, so "SUCCESS" also counts as done. A null state is
            // resent.
            if (!"success".equalsIgnoreCase(row.getString("state"))) {
                // The map holds only MESSAGE_FIELDS under their own names; id and state are not
                // sent.
                MessageCenterServiceHelper.sendMessage(toMap(row, MESSAGE_FIELDS, new HashMap<>()));
                // The state is set only after sendMessage returns. If it throws, nothing is saved,
                // including rows already sent in this call.
                row.set("state", "success");
                resent.add(row);
                resentIds.add(row.getLong("id"));
            }
        }
        // All resent rows are saved in one call, which is skipped when there are none.
        if (!resent.isEmpty()) {
            SaveServiceHelper.save(resent.toArray(new DynamicObject[0]));
        }
        return resentIds;
    }

    /** The record's fields under their own names; an empty map when there is no such record. */
    public static Map<String, Object> getFailMessageById(Long failMsgId) {
        Map<String, Object> detail = new HashMap<>();
        DynamicObject row = BusinessDataServiceHelper.loadSingle(failMsgId, FAILMESSAGE);
        if (row != null) {
            toMap(row, MESSAGE_FIELDS, detail);
            // The detail fields createdate, failreason and state are added after the message
            // fields.
            toMap(row, DETAIL_FIELDS, detail);
        }
        return detail;
    }

    private static Map<String, Object> toMap(DynamicObject row, String[] fields, Map<String, Object> map) {
        for (String field : fields) {
            map.put(field, row.get(field));
        }
        return map;
    }
}

/*
 * Fills a read-only detail form for one failed message: it reads failMsgId from the show
 * parameters, loads that record as a map through FailMessageUtil, and copies its fields into the
 * model. The runtimeconfig and config JSON strings are parsed into maps, and phone and
 * successSendUser are encoded. The URL shown prefers runtimeconfig, then config, then the stored
 * msgurl column. The two maps are then merged and written back as the config field.
 */
package kd.bos.message.config.formplugin;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.encrypt.Encrypters;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.message.service.utils.FailMessageUtil;
import kd.bos.message.utils.MessageUtils;

public class MessageDetailPlugin extends AbstractFormPlugin {

    private final static String CONTENT = "content";

    public MessageDetailPlugin() {
        super();
    }

    @Override
    public void registerListener(EventObject e) {

    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The custom parameter must be a Long, or the cast throws.
        Long failMsgId = (Long) this.getView().getFormShowParameter().getCustomParam("failMsgId");
        Map<String, Object> failMsgDetail = FailMessageUtil.getFailMessageById(failMsgId);
        IDataModel model = getModel();
        model.setValue("sendername", failMsgDetail.get("sendername"));
        model.setValue("receiver", failMsgDetail.get("receiver"));
        model.setValue("entityname", failMsgDetail.get("entityname"));
        model.setValue("type", failMsgDetail.get("type"));
        model.setValue("channel", failMsgDetail.get("channel"));
        model.setValue("tplscene", failMsgDetail.get("tplscene"));
        model.setValue("tag", failMsgDetail.get("tag"));
        model.setValue("createdate", failMsgDetail.get("createdate"));
        model.setValue("title", failMsgDetail.get("title"));
        // A blank or missing content value becomes an empty string, so the content field is never
        // set to null.
        String content = StringUtils.isNotBlank(failMsgDetail.get(CONTENT)) ? (String) failMsgDetail.get(CONTENT) : "";
        model.setValue(CONTENT, content);


        model.setValue("failreason", failMsgDetail.get("failreason"));

        Map<String, Object> runtimeParams;
        Object runtimeConfig = failMsgDetail.get("runtimeconfig");
        // An absent or empty JSON string gives an empty map, so the containsKey and putAll calls
        // below need no null checks.
        if (runtimeConfig != null && MessageUtils.isNotEmpty((String) runtimeConfig)) {
            runtimeParams = SerializationUtils.fromJsonString((String) runtimeConfig, Map.class);
        } else {
            runtimeParams = new HashMap<>();
        }

        Map<String, Object> params;
        Object config = failMsgDetail.get("config");
        if (config != null && MessageUtils.isNotEmpty((String) config)) {
            params = SerializationUtils.fromJsonString((String) config, Map.class);
        } else {
            params = new HashMap<>();
        }

        // phone is encoded only when bizDescprtion is also present; the value is serialized to
        // JSON first, then encoded, and replaces the raw entry before config is shown.
        if(params.containsKey("bizDescprtion") && params.containsKey("phone")){ // 加密手机号后再展示
            String phone = Encrypters.encode(SerializationUtils.toJsonString(params.get("phone")));
            params.put("phone",phone);
        }

        if(params.containsKey("successSendUser")){
            String successSendUser = Encrypters.encode(SerializationUtils.toJsonString(params.get("successSendUser")));
            params.put("successSendUser",successSendUser);
        }

        String msgUrl = null;
        // msgUrl优先: runtimeConfig > config
        if (runtimeParams.containsKey("msgUrl")) {
            msgUrl = (String) runtimeParams.get("msgUrl");
        }
        if (MessageUtils.isEmpty(msgUrl)){
            msgUrl = (String) params.get("msgUrl");
        }
        model.setValue("msgurl", msgUrl == null ? failMsgDetail.get("msgurl") : msgUrl);
        // Runtime entries overwrite config entries with the same key; when both maps are empty,
        // the config field keeps its prior value.
        params.putAll(runtimeParams);
        if (!params.isEmpty()) {
            model.setValue("config", SerializationUtils.toJsonString(params));
        }
        model.setValue("tpl", failMsgDetail.get("tpl"));
        model.setValue("state", failMsgDetail.get("state"));
        model.setValue("toall", failMsgDetail.get("toall"));
    }
}

/*
 * Tests the msg_detail form, opened with the id of a saved wf_msg_failmessage row as failMsgId.
 * They check that the record's fields reach the view and that keys in runtimeconfig override those
 * in config. The shown url comes from runtimeconfig, then config, then the record's msgurl. phone
 * and successSendUser are shown encoded when config has bizDescprtion, and phone stays plain
 * without it.
 */
package kd.bos.message.config.formplugin;

import static org.junit.Assert.assertEquals;

import java.util.Collections;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.encrypt.Encrypters;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.standin.FormView;
import kd.bos.standin.Forms;
import kd.bos.standin.Platform;
import org.junit.Before;
import org.junit.Test;

public class MessageDetailPluginTest {

    @Before
    public void setUp() {
        Platform.reset();
    }

    /**
     * Saves a failed message with a fixed sender and msgurl; only config and runtimeconfig vary
     * between cases.
     */
    private static FormView open(String config, String runtimeConfig) {
        DynamicObject msg = BusinessDataServiceHelper.newDynamicObject("wf_msg_failmessage");
        msg.set("sendername", "张三");
        msg.set("msgurl", "http://record");
        msg.set("config", config);
        msg.set("runtimeconfig", runtimeConfig);
        SaveServiceHelper.save(new DynamicObject[] {msg});
        return Forms.openNew("msg_detail", Collections.<String, Object>singletonMap("failMsgId", msg.getPkValue()));
    }

    @Test
    public void showsTheRecordWithEncodedPhoneAndRuntimeConfigOverConfig() {
        FormView view = open("{\"phone\":\"138\",\"bizDescprtion\":\"d\",\"successSendUser\":\"u1\",\"msgUrl\":\"http://config\",\"a\":1}",
                "{\"msgUrl\":\"http://runtime\",\"a\":2}");
        assertEquals("张三", view.getValue("sendername"));
        assertEquals("http://runtime", view.getValue("msgurl"));
        JSONObject config = JSON.parseObject((String) view.getValue("config"));
        // The encoded value is Encrypters.encode of the JSON text of the string, quotes included.
        assertEquals(Encrypters.encode("\"138\""), config.get("phone"));
        assertEquals(Encrypters.encode("\"u1\""), config.get("successSendUser"));
        // "a" is 2 from runtimeconfig rather than 1 from config.
        assertEquals(2, config.get("a"));
    }

    @Test
    public void msgUrlFallsBackToConfigThenRecordAndPhoneNeedsDescription() {
        // A blank runtimeconfig adds nothing, so the url comes from config.
        FormView view = open("{\"phone\":\"138\",\"msgUrl\":\"http://config\"}", "");
        assertEquals("http://config", view.getValue("msgurl"));
        assertEquals("138", JSON.parseObject((String) view.getValue("config")).get("phone"));
        // With an empty config and a null runtimeconfig, the url falls back to the record's
        // msgurl.
        assertEquals("http://record", open("", null).getValue("msgurl"));
    }
}

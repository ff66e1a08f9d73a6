/*
 * Tests the msg_yzjconfig dialog, which edits one public account entry for the yunzhijiaeco
 * channel. It opens filled from the JSON passed in the mobileappconfig parameter, checks the
 * required fields, and checks that pubaccnumber is not already used by the channel. On btnok it
 * closes and returns the edited entry as a JSON string. setUp saves the channel with an existing
 * list holding numbers N1 and N2, and params() builds open parameters in which each required key's
 * value is the key plus "1".
 */
package kd.bos.message.config.formplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.standin.FormView;
import kd.bos.standin.Forms;
import kd.bos.standin.Platform;

public class YzjConfigPluginTest {

    /**
     * Keys that params() fills with their own name plus 1 so that every required check passes; the
     * name and number are added separately.
     */
    private static final String[] REQUIRED = {"pubaccid", "pubacckey", "pubaccapiurl", "accrediturl", "maineid"};

    @Before
    public void setUp() {
        Platform.reset();
        DynamicObject c = BusinessDataServiceHelper.newDynamicObject("msg_channel");
        c.set("number", "yunzhijiaeco");
        c.set("mobileappconfig", "[{\"pubaccnumber\":\"N1\"},{\"pubaccnumber\":\"N2\"}]");
        SaveServiceHelper.save(new DynamicObject[]{c});
    }

    private static Map<String, Object> params(String name) {
        JSONObject config = new JSONObject();
        for (String key : REQUIRED) {
            config.put(key, key + "1");
        }
        // N1 is already in the channel's list, yet opening with it and pressing btnok is accepted
        // in the first test.
        config.put("pubaccnumber", "N1");
        config.put("pubaccname", name);
        Map<String, Object> p = new HashMap<>();
        p.put("channelNumber", "yunzhijiaeco");
        p.put("mobileappconfig", config.toJSONString());
        return p;
    }

    @Test
    public void editOpensFilledAndReturnsConfig() {
        FormView v = Forms.openEdit("msg_yzjconfig", null, params("流程助手"));
        assertTrue(v.isVisible("maineid"));
        assertFalse(v.isVisible("appname"));
        assertFalse(v.isEnabled("pubaccnumber"));
        assertEquals("maineid1", v.getValue("maineid"));
        // The name 流程助手 is expected under en_US, while the name 号 below lands only under zh_CN, so
        // which languages receive the name depends on the name itself.
        assertEquals("流程助手", ((ILocaleString) v.getValue("pubaccname")).getItem("en_US"));
        v.click("btnok");
        assertTrue(v.isClosed());
        JSONObject config = JSON.parseObject((String) v.returnedData());
        assertEquals("N1", config.getString("pubaccnumber"));
        // appname is hidden in this dialog but is still returned, as an empty string.
        assertEquals("", config.getString("appname"));
        // In the returned JSON pubaccname is an object, and the name is read from its GLang key.
        assertEquals("流程助手", config.getJSONObject("pubaccname").getString("GLang"));

        ILocaleString plain = (ILocaleString) Forms.openEdit("msg_yzjconfig", null, params("号")).getValue("pubaccname");
        assertEquals("号", plain.getItem("zh_CN"));
        assertNull(plain.getItem("en_US"));
    }

    @Test
    public void okChecksRequiredFieldsAndNumber() {
        FormView blank = Forms.openNew("msg_yzjconfig", Collections.<String, Object>singletonMap("channelNumber", "yunzhijiaeco"));
        blank.click("btnok");
        // A blank form lists every missing field in one tip, in the fixed order shown, and the
        // dialog stays open.
        assertEquals("tip: 请按要求填写“公众号名称，公众号标识，公众号ID，公众号Key，公众号接口，授权地址，主体工作圈ID”。",
                blank.lastNotification());
        assertFalse(blank.isClosed());

        FormView v = Forms.openNew("msg_yzjconfig", params("x"));
        // n2 differs from the stored N2 only in case and is still refused, so the duplicate check
        // ignores case.
        v.setValue("pubaccnumber", "n2");
        v.click("btnok");
        assertEquals("tip: 公众号编码重复，请重新录入。", v.lastNotification());
        v.setValue("pubaccnumber", "N3");
        v.click("btnok");
        assertTrue(v.isClosed());
        assertEquals("N3", JSON.parseObject((String) v.returnedData()).getString("pubaccnumber"));

        // Cancel closes the dialog and returns no data.
        blank.click("btncancle");
        assertTrue(blank.isClosed());
        assertNull(blank.returnedData());
    }
}

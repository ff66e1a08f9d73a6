/*
 * Tests the msg_quickagree dialog, which edits a quick-agree rule held as JSON. quickrule picks
 * the rule, and only the partdisable rule shows the billdisable multi-select of bills. On btnok
 * the dialog checks that a rule is chosen and that partdisable has bills. It then closes and
 * returns JSON with quickrule, a localized displayname and billdisable as comma-joined ids.
 */
package kd.bos.message.config.formplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.standin.FormView;
import kd.bos.standin.Forms;
import kd.bos.standin.Platform;

public class YzjQuickAgreePluginTest {

    @Before
    public void setUp() {
        Platform.reset();
    }

    @Test
    public void opensFromConfigAndReturnsRule() {
        FormView v = Forms.openNew("msg_quickagree", Collections.<String, Object>singletonMap("quicklyagreeconfig",
                "{\"quickrule\":\"partdisable\",\"billdisable\":\"b1,b2\"}"));
        assertTrue(v.isVisible("billdisable"));
        // The comma-separated billdisable string from the config becomes collection rows whose
        // fbasedataid_id holds each id, in order.
        DynamicObjectCollection bills = (DynamicObjectCollection) v.getValue("billdisable");
        assertEquals("b2", bills.get(1).getString("fbasedataid_id"));
        v.click("btnok");
        assertTrue(v.isClosed());
        JSONObject result = JSON.parseObject((String) v.returnedData());
        assertEquals("partdisable", result.getString("quickrule"));
        assertEquals("部分单据禁用", result.getJSONObject("displayname").getString("zh_CN"));
        assertEquals("b1,b2", result.getString("billdisable"));
    }

    @Test
    public void okNeedsRuleAndBills() {
        FormView v = Forms.openNew("msg_quickagree", null);
        assertFalse(v.isVisible("billdisable"));
        v.click("btnok");
        assertEquals("tip: 请设置禁用规则。", v.lastNotification());
        v.setValue("quickrule", "partdisable");
        assertTrue(v.isVisible("billdisable"));
        v.click("btnok");
        assertEquals("tip: 请选择不使用快捷同意的业务单据。", v.lastNotification());
        assertFalse(v.isClosed());
        List<String> ids = new ArrayList<>();
        // Sixty ids are set but only fifty come back, so the returned list is capped at 50.
        for (int i = 0; i < 60; i++) {
            ids.add("b" + i);
        }
        v.setValue("billdisable", ids);
        v.click("btnok");
        assertEquals(50, JSON.parseObject((String) v.returnedData()).getString("billdisable").split(",").length);

        FormView all = Forms.openNew("msg_quickagree", null);
        // Switching to partdisable and then to alldisable hides the bill field again, and the
        // returned JSON then has no billdisable key.
        all.setValue("quickrule", "partdisable");
        all.setValue("quickrule", "alldisable");
        assertFalse(all.isVisible("billdisable"));
        all.click("btnok");
        assertNull(JSON.parseObject((String) all.returnedData()).get("billdisable"));
    }
}

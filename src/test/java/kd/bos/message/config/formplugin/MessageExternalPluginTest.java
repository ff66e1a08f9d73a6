/*
 * Checks the plugin picker dialog: it shows the bizPlugin map passed in as a form parameter,
 * refuses to confirm a blank plugin name with a tip and stays open, and on a filled name closes
 * and returns a map of bizPlugin and pluginType.
 */
package kd.bos.message.config.formplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.standin.FormView;
import kd.bos.standin.Forms;
import kd.bos.standin.Platform;

public class MessageExternalPluginTest {

    @Before
    public void setUp() {
        Platform.reset();
    }

    @Test
    public void showsGivenPluginAndReturnsJavaPlugin() {
        Map<String, String> given = new HashMap<>();
        given.put("bizPlugin", "kd.a.Old");
        given.put("pluginType", "jsPlugin");
        Map<String, Object> params = new HashMap<>();
        params.put("bizPlugin", given);
        FormView view = Forms.openNew("msg_plugins", params);
        assertEquals("kd.a.Old", view.getValue("bizplugin"));
        assertEquals("jsPlugin", view.getValue("plugintype"));

        // A lone space counts as blank, so confirm shows the tip and the form stays open.
        view.setValue("bizplugin", " ");
        view.click("confirmbtn");
        assertEquals("tip: 请填写消息插件。", view.lastNotification());
        assertFalse(view.isClosed());

        view.setValue("bizplugin", "kd.a.New");
        view.click("confirmbtn");
        assertTrue(view.isClosed());
        // pluginType comes back as javaPlugin although jsPlugin was passed in, so the returned
        // type is not carried over from the input map.
        Map<String, String> expected = new HashMap<>();
        expected.put("bizPlugin", "kd.a.New");
        expected.put("pluginType", "javaPlugin");
        assertEquals(expected, view.returnedData());
    }
}

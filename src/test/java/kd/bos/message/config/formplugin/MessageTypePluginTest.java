/*
 * Tests the msg_type edit form end to end. On opening, the form fills the channels combo from
 * msg_channel rows and locks fields according to the record's state. On saving, it normalizes the
 * channel list, keeps modifydate at createdate, creates or renames the matching msg_menuconfig
 * row, caches the channel numbers for the type and writes a log row. setUp seeds four channels,
 * one of them disabled, and keeps three of their keys in fields used by row() and the tests. Other
 * tests cover the refusals for a blank name, a bad or taken number and a taken name, and the task
 * type that gets no menu config.
 */
package kd.bos.message.config.formplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.field.ComboItem;
import kd.bos.message.channel.cache.MsgCaches;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.standin.FormView;
import kd.bos.standin.Forms;
import kd.bos.standin.Platform;
import kd.bos.standin.Store;

public class MessageTypePluginTest {

    /**
     * Primary keys of the seeded email, sms and dingding channels; sms is saved disabled, and the
     * tests expect it to be dropped from the combo and from saved channel lists.
     */
    private Object email;
    private Object sms;
    private Object ding;

    @Before
    public void setUp() {
        Platform.reset();
        // The sysnotice channel is saved enabled, but the combo is expected to list only email and
        // dingding, so the form leaves it out as well.
        row("msg_channel", "sysnotice", "系统通知", true);
        email = row("msg_channel", "email", "邮件", true);
        sms = row("msg_channel", "sms", "短信", false);
        ding = row("msg_channel", "dingding", "钉钉", true);
    }

    /**
     * Saves a msg_channel row with enable taken from flag; any other entity (msg_type here) gets
     * ispreinsdata from flag and channels set to a leading comma plus the email and sms keys. The
     * msg_type branch relies on setUp having already filled email and sms.
     */
    private Object row(String entity, String number, String name, boolean flag) {
        DynamicObject o = BusinessDataServiceHelper.newDynamicObject(entity);
        o.set("number", number);
        o.set("name", name);
        if ("msg_channel".equals(entity)) {
            o.set("enable", flag);
        } else {
            o.set("ispreinsdata", flag);
            o.set("channels", "," + email + "," + sms);
        }
        SaveServiceHelper.save(new DynamicObject[] {o});
        return o.getPkValue();
    }

    private static FormView newType(String number, String name) {
        FormView view = Forms.openNew("msg_type", null);
        view.setValue("number", number);
        view.setValue("name", name);
        return view;
    }

    @Test
    public void openingOffersEnabledChannelsAndLocksPresetFields() {
        FormView view = Forms.openNew("msg_type", null);
        List<ComboItem> items = view.comboItems("channels");
        // Combo values are the channel primary keys as strings, in the order email then dingding.
        assertEquals(Arrays.asList(String.valueOf(email), String.valueOf(ding)),
                Arrays.asList(items.get(0).getValue(), items.get(1).getValue()));
        assertEquals(2, items.size());
        assertEquals(2, view.comboItems("category").size());
        assertTrue(view.isEnabled("number"));

        FormView edit = Forms.openEdit("msg_type", row("msg_type", "tp_c", "自定义", false), null);
        // The stored channels value lists email and sms, but on opening only the enabled email
        // remains, and channelname shows its display name.
        assertEquals(String.valueOf(email), edit.getValue("channels"));
        assertEquals("邮件", edit.getValue("channelname").toString());
        assertFalse(edit.isEnabled("number"));
        assertTrue(edit.isEnabled("category"));

        FormView preset = Forms.openEdit("msg_type", row("msg_type", "tp_p", "预置", true), null);
        // For a preset type the category combo has no items, and both category and desc are
        // locked.
        assertNull(preset.comboItems("category"));
        assertFalse(preset.isEnabled("category"));
        assertFalse(preset.isEnabled("desc"));
    }

    @Test
    public void saveStoresChannelsMenuConfigCacheAndLog() {
        FormView view = newType("tp_new", "新类型");
        // On save the leading and trailing commas and the disabled sms key are dropped, so the
        // stored value is just the email and dingding keys joined by one comma.
        view.setValue("channels", "," + email + "," + sms + "," + ding + ",");
        assertEquals("邮件,钉钉", view.getValue("channelname").toString());
        assertTrue(view.operate("save").isSuccess());
        DynamicObject type = Store.rows("msg_type").get(0);
        assertEquals(email + "," + ding, type.getString("channels"));
        assertEquals(type.getDate("createdate"), type.getDate("modifydate"));
        DynamicObject menu = Store.rows("msg_menuconfig").get(0);
        assertEquals(type.getPkValue(), menu.get("msgtypeid"));
        assertEquals("新类型", menu.getString("name"));
        assertTrue(menu.getBoolean("msgcentershow") && menu.getBoolean("personalcentershow"));
        assertEquals("message", menu.getString("category"));
        // The cache key is msg_type_channels: followed by the type number, and its value holds
        // channel numbers, not primary keys.
        assertEquals(Arrays.asList("email", "dingding"), MsgCaches.cache().get("msg_type_channels:tp_new"));

        FormView edit = Forms.openEdit("msg_type", type.getPkValue(), null);
        edit.setValue("name", "改名");
        assertTrue(edit.operate("save").isSuccess());
        assertEquals("改名", Store.rows("msg_menuconfig").get(0).getString("name"));
        // Editing renames the existing menu config instead of adding a second row.
        assertEquals(1, Store.rows("msg_menuconfig").size());
        List<DynamicObject> logs = Store.rows("bos_log_operation");
        assertEquals("tp_new保存成功", logs.get(0).getString("opdescription"));
        assertEquals("修改保存", logs.get(1).getString("opname"));
        assertEquals("tp_new修改成功", logs.get(1).getString("opdescription"));
    }

    @Test
    public void editSavesANameTheRecordLackedInThisLanguage() {
        // The record has only an en_US name, so setting a name in the edit form fills a language
        // the record lacked; the save must still succeed.
        DynamicObject type = BusinessDataServiceHelper.newDynamicObject("msg_type");
        type.set("number", "tp_en");
        type.getLocaleString("name").setItem("en_US", "English");
        SaveServiceHelper.save(new DynamicObject[] {type});
        FormView edit = Forms.openEdit("msg_type", type.getPkValue(), null);
        edit.setValue("name", "中文名");
        assertTrue(edit.operate("save").isSuccess());
    }

    @Test
    public void saveRefusesBadOrTakenValuesAndTaskGetsNoMenu() {
        row("msg_type", "tp_c", "自定义", false);
        // Each case pairs with the tip at the same index: an empty name, a number containing a
        // space, the number tp_c already taken by the seeded row, and the name 自定义 already taken.
        String[][] cases = {{"tp_x", ""}, {"tp x", "名"}, {"tp_c", "名"}, {"tp_x", "自定义"}};
        String[] tips = {"请输入当前语种的名称。", "“编码”应使用", "“编码”已存在", "“名称”已存在"};
        for (int i = 0; i < cases.length; i++) {
            FormView view = newType(cases[i][0], cases[i][1]);
            assertNull(view.operate("save"));
            // The notification is passed as the assertion message, so a failing case shows which
            // tip actually appeared.
            assertTrue(view.lastNotification(), view.lastNotification().startsWith("tip: " + tips[i]));
        }
        // The taken-name check also applies when editing a different record.
        FormView edit = Forms.openEdit("msg_type", row("msg_type", "tp_d", "其它", false), null);
        edit.setValue("name", "自定义");
        assertNull(edit.operate("save"));

        // A type numbered task saves normally but creates no menu config row.
        assertTrue(newType("task", "任务").operate("save").isSuccess());
        assertTrue(Store.rows("msg_menuconfig").isEmpty());
    }
}

/*
 * Tests the msg_channel list form: which rows it shows, which channels may be deleted, and
 * enabling and disabling. Each case is checked against the stored rows, the channel cache, the
 * operation log and the notification text. Every test starts from a reset platform. The channel
 * helper saves a row and then drops its cache entry, so the cache then reflects only what the form
 * code does.
 */
package kd.bos.message.config.formplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.message.channel.cache.MsgServiceCache;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.standin.Forms;
import kd.bos.standin.Platform;
import kd.bos.standin.Store;

public class MessageChannelListPluginTest {

    @Before
    public void setUp() {
        // Resets the platform so each test starts from a fresh state.
        Platform.reset();
    }

    /**
     * Saves a channel whose name is its number plus "名"; the log-description check relies on that
     * name. Refreshing with false drops any cached entry without loading it again.
     */
    private static Object channel(String number, boolean enable, String config) {
        DynamicObject c = BusinessDataServiceHelper.newDynamicObject("msg_channel");
        c.set("number", number);
        c.set("name", number + "名");
        c.set("enable", enable);
        c.set("mobileappconfig", config);
        SaveServiceHelper.save(new DynamicObject[]{c});
        MsgServiceCache.refreshMsgChannelCacheInfo(number, false);
        return c.getPkValue();
    }

    @Test
    public void listHidesSysnotice() {
        // sysnotice is saved enabled, yet the list shows only the email row.
        channel("sysnotice", true, "");
        Object email = channel("email", true, "");
        List<DynamicObject> rows = Forms.openList("msg_channel", null).rows();
        assertEquals(1, rows.size());
        assertEquals(email, rows.get(0).getPkValue());
    }

    @Test
    public void presetChannelsAreNotDeletedCustomOnesAre() {
        Object email = channel("email", true, "");
        Object c1 = channel("g1chan1", true, "");
        Object c2 = channel("g1chan2", false, "");
        // Loading the enabled custom channel into the cache here lets the later null check show
        // that deleting it also drops its entry.
        assertNotNull(MsgServiceCache.getMsgChannel("g1chan1"));
        ListView list = Forms.openList("msg_channel", null);
        list.clickRow(email);
        // email is a preset channel number, so its delete button is disabled; the custom channel's
        // button is enabled.
        assertFalse(list.isEnabled("baritedelete"));
        list.clickRow(c1);
        assertTrue(list.isEnabled("baritedelete"));
        // A refused delete returns null, and the count of three stored rows shows that nothing was
        // removed.
        assertNull(list.operate("delete"));
        assertEquals("tip: 预置渠道不能删除。", list.lastNotification());
        assertEquals(3, Store.rows("msg_channel").size());

        // Selecting only custom rows, one enabled and one disabled, deletes both and leaves email
        // in the list.
        list.selectRows(c1, c2);
        assertTrue(list.operate("delete").isSuccess());
        assertEquals(1, list.rows().size());
        assertNull(MsgServiceCache.getMsgChannel("g1chan1"));
        List<DynamicObject> logs = Store.rows("bos_log_operation");
        // One log row is written per deleted channel; the second one's description is the channel
        // name followed by the success text.
        assertEquals(2, logs.size());
        assertEquals("g1chan2名删除成功", logs.get(1).getString("opdescription"));
    }

    @Test
    public void enableAndDisable() {
        // kingdee_sky with an empty config cannot be enabled; the stored flag stays false.
        Object sky = channel("kingdee_sky", false, "");
        // A yunzhijiaup row with a non-empty mobile config can be enabled.
        Object yzj = channel("yunzhijiaup", false, "[{\"pubaccnumber\":\"n1\"}]");
        ListView list = Forms.openList("msg_channel", null);
        list.selectRows(sky);
        assertNull(list.operate("enable"));
        assertEquals("tip: 不能启用。公有云企业微信未完成配置，请联系企业微信管理员。", list.lastNotification());
        assertFalse(Store.get("msg_channel", sky).getBoolean("enable"));

        list.selectRows(yzj);
        list.operate("enable");
        assertEquals("success: 启用成功。", list.lastNotification());
        assertTrue(Store.get("msg_channel", yzj).getBoolean("enable"));
        // A successful enable clears the selection, so the row is selected again before the next
        // operation.
        assertTrue(list.getSelectedRows().isEmpty());
        assertNotNull(MsgServiceCache.getMsgChannel("yunzhijiaup"));
        list.selectRows(yzj);
        // Enabling a channel that is already enabled only shows a tip; disabling it afterwards
        // drops its cache entry.
        list.operate("enable");
        assertEquals("tip: 选中的渠道已启用。", list.lastNotification());
        list.operate("disable");
        assertEquals("success: 禁用成功。", list.lastNotification());
        assertNull(MsgServiceCache.getMsgChannel("yunzhijiaup"));
    }
}

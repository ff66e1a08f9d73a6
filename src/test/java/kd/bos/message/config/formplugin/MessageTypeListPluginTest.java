/*
 * Checks the msg_type list: preset types disable the delete bar item, and deleting types also
 * removes their msg_menuconfig rows, clears the menu config entry in MsgCaches and logs the
 * outcome. type() saves a type together with one menu config row that points at it through
 * msgtypeid, so the menu config counts show which types' configs were dropped. A delete that fails
 * because the row is already gone must leave menu configs in place and still log a failure.
 */
package kd.bos.message.config.formplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.message.channel.cache.MsgCaches;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.standin.Forms;
import kd.bos.standin.Platform;
import kd.bos.standin.Store;

public class MessageTypeListPluginTest {

    @Before
    public void setUp() {
        Platform.reset();
    }

    /**
     * The type is saved first so that its primary key exists before the menu config row refers to
     * it.
     */
    private static Object type(String number, boolean preset) {
        DynamicObject t = BusinessDataServiceHelper.newDynamicObject("msg_type");
        t.set("number", number);
        t.set("ispreinsdata", preset);
        SaveServiceHelper.save(new DynamicObject[] {t});
        DynamicObject menu = BusinessDataServiceHelper.newDynamicObject("msg_menuconfig");
        menu.set("msgtypeid", t.getPkValue());
        menu.set("number", number);
        SaveServiceHelper.save(new DynamicObject[] {menu});
        return t.getPkValue();
    }

    @Test
    public void presetTypeLocksDeleteAndDeleteDropsMenuConfigs() {
        Object preset = type("notice", true);
        Object a = type("tl_a", false);
        Object b = type("tl_b", false);
        Map<String, Object> cache = MsgCaches.cache();
        // Seeds a cache value under msg_menuconfig so that the later null check proves delete
        // cleared it, rather than that it was never set.
        cache.put("msg_menuconfig", "menus");

        ListView list = Forms.openList("msg_type", null);
        list.clickRow(preset);
        assertFalse(list.isEnabled("baritedelete"));
        list.clickRow(a);
        assertTrue(list.isEnabled("baritedelete"));

        // Two rows are deleted in one operation; afterwards only the preset type's row remains in
        // the list, and only its menu config, numbered notice, survives.
        list.selectRows(a, b);
        assertTrue(list.operate("delete").isSuccess());
        assertEquals(1, list.rows().size());
        assertEquals(1, Store.rows("msg_menuconfig").size());
        assertEquals("notice", Store.rows("msg_menuconfig").get(0).getString("number"));
        assertNull(cache.get("msg_menuconfig"));
        assertEquals("删除消息类型", Store.rows("bos_log_operation").get(0).getString("opname"));
        assertTrue(Store.rows("bos_log_operation").get(0).getString("opdescription").endsWith("删除成功"));
    }

    @Test
    public void failedDeleteIsLoggedAndKeepsMenuConfigs() {
        Object a = type("tl_a", false);
        ListView list = Forms.openList("msg_type", null);
        list.selectRows(a);
        // Removing the type before the operation makes the delete fail, so the test can check that
        // the failure path keeps tl_a's menu config and still writes a log row.
        Store.remove("msg_type", a);
        assertFalse(list.operate("delete").isSuccess());
        assertEquals(1, Store.rows("msg_menuconfig").size());
        assertEquals("tl_a删除失败", Store.rows("bos_log_operation").get(0).getString("opdescription"));
    }
}

/*
 * Exercises the list view of msg_tplscene rows. scene() seeds and saves rows directly through the
 * service helpers. Each test then opens the list through Forms and checks which toolbar items are
 * enabled, what delete removes and logs, and how an open parameter changes list state. setUp runs
 * before every test, so the positional reads of bos_log_operation rows assume that only this
 * test's operations were logged.
 */
package kd.bos.message.config.formplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Collections;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.standin.Forms;
import kd.bos.standin.Platform;
import kd.bos.standin.Store;

public class MessageTemplateSceneListPluginTest {

    @Before
    public void setUp() {
        Platform.reset();
    }

    /**
     * Saves one msg_tplscene row with the given number and preset flag and returns its primary
     * key, which the tests use to click, select and look up rows in the list.
     */
    private static Object scene(String number, boolean preset) {
        DynamicObject s = BusinessDataServiceHelper.newDynamicObject("msg_tplscene");
        s.set("number", number);
        s.set("ispreinsdata", preset);
        SaveServiceHelper.save(new DynamicObject[] {s});
        return s.getPkValue();
    }

    @Test
    public void presetSceneDisablesDeleteAndDeleteIsLogged() {
        Object preset = scene("audit", true);
        Object custom = scene("myscene", false);
        Object gone = scene("gone", false);
        ListView list = Forms.openList("msg_tplscene", null);
        // Clicking the preset row must disable the delete item, and clicking the custom row
        // afterwards must enable it again, so the state follows whichever row was clicked last.
        list.clickRow(preset);
        assertFalse(list.isEnabled("tplscenedelete"));
        list.selectRows(custom);
        list.clickRow(custom);
        assertTrue(list.isEnabled("tplscenedelete"));

        list.operate("delete");
        assertNull(Store.get("msg_tplscene", custom));
        list.selectRows(gone);
        // The selected row is removed from the store while the list is still open, so the second
        // delete fails; that failure produces the second log entry.
        Store.remove("msg_tplscene", gone);
        assertFalse(list.operate("delete").isSuccess());
        // Log rows are read in insertion order: index 0 is the successful delete of myscene and
        // index 1 the failed delete of gone, each description being the row number followed by the
        // outcome text.
        assertEquals("myscene删除成功", Store.rows("bos_log_operation").get(0).getString("opdescription"));
        assertEquals("gone删除失败", Store.rows("bos_log_operation").get(1).getString("opdescription"));
    }

    @Test
    public void sceneF7MultiSelectMakesListMultiSelect() {
        // Without the sceneF7MultiSelect parameter the billlistap state is null; with it set to
        // true the state becomes Boolean.TRUE.
        assertNull(Forms.openList("msg_tplscene", null).state("billlistap"));
        assertEquals(Boolean.TRUE, Forms.openList("msg_tplscene",
                Collections.<String, Object>singletonMap("sceneF7MultiSelect", true)).state("billlistap"));
    }
}

/*
 * Tests the msg_menusetting form, which loads the msg_menuconfig rows into the entryentity grid,
 * lets the user toggle the message center and personal center flags per row, and writes them back
 * on btnok. The personal flag depends on the message flag: it is editable only while msgshow is
 * on, and turning msgshow off also clears it. btnupdate reloads the grid from storage, so unsaved
 * edits are dropped.
 */
package kd.bos.message.config.formplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.standin.FormView;
import kd.bos.standin.Forms;
import kd.bos.standin.Platform;
import kd.bos.standin.Store;

public class WorkFlowMessageCenterMenuPluginTest {

    @Before
    public void setUp() {
        Platform.reset();
    }

    private static void menu(long id, String number, boolean msgShow, boolean personalShow) {
        DynamicObject m = BusinessDataServiceHelper.newDynamicObject("msg_menuconfig");
        // The id is set explicitly so that the test can load each row back by a known key.
        m.set("id", id);
        m.set("number", number);
        m.set("name", number + "名");
        m.set("msgcentershow", msgShow);
        m.set("personalcentershow", personalShow);
        SaveServiceHelper.save(new DynamicObject[]{m});
    }

    private static DynamicObjectCollection grid(FormView v) {
        return v.getModel().getEntryEntity("entryentity");
    }

    @Test
    public void editsAndSavesShowFlags() {
        // t2 is saved before t1, but the grid must list t1 first, so rows are not shown in save
        // order; t1 has both the lower id and the lower number.
        menu(2L, "t2", false, false);
        menu(1L, "t1", true, true);
        FormView v = Forms.openNew("msg_menusetting", null);
        assertEquals(2, grid(v).size());
        assertEquals("t1", grid(v).get(0).getString("typenumber"));
        assertEquals("t2名", grid(v).get(1).getString("typename"));
        assertTrue(v.isEnabled("personalshow", 0));
        assertFalse(v.isEnabled("personalshow", 1));

        // Turning msgshow off on row 0 must lock personalshow and also clear it, so the saved t1
        // ends with both flags false.
        v.setValue("msgshow", false, 0);
        assertFalse(v.isEnabled("personalshow", 0));
        assertFalse(grid(v).get(0).getBoolean("personalshow"));
        v.setValue("msgshow", true, 1);
        assertTrue(v.isEnabled("personalshow", 1));
        v.setValue("personalshow", true, 1);
        v.click("btnok");
        assertEquals("success: 修改成功", v.lastNotification());
        DynamicObject t1 = Store.get("msg_menuconfig", 1L);
        DynamicObject t2 = Store.get("msg_menuconfig", 2L);
        assertFalse(t1.getBoolean("msgcentershow") || t1.getBoolean("personalcentershow"));
        assertTrue(t2.getBoolean("msgcentershow") && t2.getBoolean("personalcentershow"));

        // This change is not saved; after btnupdate row 0 again shows msgshow off, as stored.
        v.setValue("msgshow", true, 0);
        v.click("btnupdate");
        assertEquals(2, grid(v).size());
        assertFalse(grid(v).get(0).getBoolean("msgshow"));
    }
}

/*
 * Drives the msg_tplscene edit form through Forms.openNew and openEdit to check its save rules:
 * name and number are required, the number is limited to word characters, and nothing is stored
 * while any rule fails. It also checks that modifydate stays equal to createdate across an edit.
 * Each save writes one bos_log_operation row whose name and description depend on whether the row
 * was new or edited.
 */
package kd.bos.message.config.formplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.standin.FormView;
import kd.bos.standin.Forms;
import kd.bos.standin.Platform;
import kd.bos.standin.Store;

public class MessageTemplateScenePluginTest {

    @Before
    public void setUp() {
        Platform.reset();
    }

    @Test
    public void saveKeepsModifyDateAtCreateDateAndLogs() throws Exception {
        FormView view = Forms.openNew("msg_tplscene", null);
        view.setValue("number", "approve_1");
        view.setValue("name", "审批");
        assertTrue(view.operate("save").isSuccess());
        DynamicObject row = Store.rows("msg_tplscene").get(0);
        Date created = row.getDate("createdate");
        assertEquals(created, row.getDate("modifydate"));

        // The short pause gives the edit a later clock time, so an equal modifydate afterwards
        // shows that the edit kept the creation date and that the two saves did not simply land in
        // the same millisecond.
        Thread.sleep(5);
        FormView edit = Forms.openEdit("msg_tplscene", row.getPkValue(), null);
        edit.setValue("name", "审批2");
        edit.operate("save");
        row = Store.get("msg_tplscene", row.getPkValue());
        assertEquals("审批2", row.getString("name"));
        assertEquals(created, row.getDate("modifydate"));
        List<DynamicObject> logs = Store.rows("bos_log_operation");
        assertEquals("新增保存", logs.get(0).getString("opname"));
        assertEquals("approve_1保存成功", logs.get(0).getString("opdescription"));
        assertEquals("修改保存", logs.get(1).getString("opname"));
        assertEquals("approve_1修改成功", logs.get(1).getString("opdescription"));
    }

    @Test
    public void saveNeedsNameNumberAndWordCharacters() {
        FormView view = Forms.openNew("msg_tplscene", null);
        // A refused save returns null from operate instead of a result, so the reason is read from
        // the last notification.
        assertNull(view.operate("save"));
        assertEquals("tip: 请录入“名称”。", view.lastNotification());
        view.setValue("name", "审批");
        // A number made only of spaces counts as missing and gets the same prompt as an empty
        // number.
        view.setValue("number", "  ");
        assertNull(view.operate("save"));
        assertEquals("tip: 请录入“编码”。", view.lastNotification());
        // The hyphen and the Chinese characters fall outside letters, digits and underscore, so
        // the character rule rejects this save.
        view.setValue("number", "审批-1");
        assertNull(view.operate("save"));
        assertTrue(view.lastNotification().contains("字母、数字、下划线"));
        assertTrue(Store.rows("msg_tplscene").isEmpty());
    }
}

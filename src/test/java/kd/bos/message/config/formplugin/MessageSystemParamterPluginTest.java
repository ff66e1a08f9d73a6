/*
 * Checks two field-change rules of the message parameter form: resendrange reverts to its previous
 * value when set to empty, zero or null, and each real change of msgsavedate writes an operation
 * log row describing the old and new values.
 */
package kd.bos.message.config.formplugin;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.standin.FormView;
import kd.bos.standin.Forms;
import kd.bos.standin.Platform;
import kd.bos.standin.Store;

public class MessageSystemParamterPluginTest {

    @Before
    public void setUp() {
        Platform.reset();
    }

    @Test
    public void emptyOrZeroResendRangeRevertsToOldValue() {
        FormView view = Forms.openNew("msg_paramconfig", null);
        // Starting from 5, each of the three invalid inputs leaves 5 in place; only a positive
        // value such as 7 replaces it.
        view.setValue("resendrange", 5);
        view.setValue("resendrange", "");
        assertEquals(5, view.getValue("resendrange"));
        view.setValue("resendrange", 0);
        assertEquals(5, view.getValue("resendrange"));
        view.setValue("resendrange", null);
        assertEquals(5, view.getValue("resendrange"));
        view.setValue("resendrange", 7);
        assertEquals(7, view.getValue("resendrange"));
    }

    @Test
    public void saveDateChangeIsLoggedWithOldAndNewValue() {
        FormView view = Forms.openNew("msg_paramconfig", null);
        // Four changes yield three logs, empty to 30, 30 to 90 and 90 to empty, while going from
        // empty to null is not logged as a change.
        view.setValue("msgsavedate", "30");
        view.setValue("msgsavedate", "90");
        view.setValue("msgsavedate", "");
        view.setValue("msgsavedate", null);
        List<DynamicObject> logs = Store.rows("bos_log_operation");
        assertEquals(3, logs.size());
        assertEquals("“消息保留时间”已从“”改为“30”。", logs.get(0).getString("opdescription"));
        assertEquals("“消息保留时间”已从“30”改为“90”。", logs.get(1).getString("opdescription"));
        assertEquals("“消息保留时间”已从“90”改为“”。", logs.get(2).getString("opdescription"));
        assertEquals("msg_paramconfig", logs.get(2).getString("entitynumber"));
    }
}

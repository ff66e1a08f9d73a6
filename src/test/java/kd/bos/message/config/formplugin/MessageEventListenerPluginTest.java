/*
 * Tests that saving a message event listener form removes cached listener keys for the saved
 * entity and message type and writes one operation log row, while a blank entity or a non-save
 * operation leaves the cache alone. setUp resets the platform, saves two message types and seeds
 * the shared message cache with a key for each entity and type pair. save() opens a new listener
 * form, fills entity and type and runs the save operation, and the tests then inspect the same
 * cache map and the log table.
 */
package kd.bos.message.config.formplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.message.channel.cache.MsgCaches;
import kd.bos.message.channel.cache.MsgServiceCacheHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.standin.FormView;
import kd.bos.standin.Forms;
import kd.bos.standin.Platform;
import kd.bos.standin.Store;

public class MessageEventListenerPluginTest {

    /**
     * Fetched after the reset in setUp, so each test starts from the four keys seeded there.
     */
    private Map<String, Object> cache;

    @Before
    public void setUp() {
        Platform.reset();
        cache = MsgCaches.cache();
        // Seeds four keys, el_bill and el_other each with notice and warn; the saved msg_type rows
        // are the types that the wildcard and empty-type saves below are checked against.
        for (String type : new String[] {"notice", "warn"}) {
            DynamicObject t = BusinessDataServiceHelper.newDynamicObject("msg_type");
            t.set("number", type);
            SaveServiceHelper.save(new DynamicObject[] {t});
            cache.put(key("el_bill", type), "x");
            cache.put(key("el_other", type), "x");
        }
    }

    /**
     * Builds keys through the same helper the cache entries are named by, so the assertions
     * address the plugin's own entries.
     */
    private static String key(String entity, String type) {
        return MsgServiceCacheHelper.getMsgListenterKey(entity, type);
    }

    private FormView save(String entity, String type) {
        FormView view = Forms.openNew("msg_eventlisteners", null);
        view.setValue("entitynumber", entity);
        view.setValue("msgtype", type);
        view.operate("save");
        return view;
    }

    @Test
    public void saveClearsListenerKeysOfEntityAndType() {
        // A concrete type clears only its own key: el_bill/warn goes, el_bill/notice stays, and
        // exactly one log row is written.
        save("el_bill", "warn");
        assertFalse(cache.containsKey(key("el_bill", "warn")));
        assertTrue(cache.containsKey(key("el_bill", "notice")));
        assertEquals(1, Store.rows("bos_log_operation").size());

        // Type "*" and an empty type both clear every seeded type for the entity; after three
        // saves the third log row, index 2, carries the listener form's entity number.
        save("el_bill", "*");
        assertFalse(cache.containsKey(key("el_bill", "notice")));
        save("el_other", "");
        assertFalse(cache.containsKey(key("el_other", "notice")));
        assertFalse(cache.containsKey(key("el_other", "warn")));
        assertEquals("msg_eventlisteners", Store.rows("bos_log_operation").get(2).getString("entitynumber"));
    }

    @Test
    public void blankEntityOrOtherOperationKeepsCache() {
        // A blank entity saves without evicting anything, and refresh is not a save, so
        // el_bill/warn survives and no log row is written.
        save("", "warn");
        FormView view = Forms.openNew("msg_eventlisteners", null);
        view.setValue("entitynumber", "el_bill");
        view.setValue("msgtype", "warn");
        view.operate("refresh");
        assertTrue(cache.containsKey(key("el_bill", "warn")));
        assertTrue(Store.rows("bos_log_operation").isEmpty());
    }
}

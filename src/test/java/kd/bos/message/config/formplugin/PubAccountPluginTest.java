/*
 * Tests the msc_pubacc form. Its channel combo offers only msc_channel rows of category mobileApp.
 * Saving enforces a unique pubaccid, compared after trimming, both for new records and for edits.
 * mscChannel writes channel rows straight into Store with a zh_CN name, and pubAcc opens a new
 * form with only pubaccid set.
 */
package kd.bos.message.config.formplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.form.field.ComboItem;
import kd.bos.standin.FormView;
import kd.bos.standin.Forms;
import kd.bos.standin.Platform;
import kd.bos.standin.Store;

public class PubAccountPluginTest {

    @Before
    public void setUp() {
        Platform.reset();
    }

    private static void mscChannel(String name, String category) {
        // The row is built with the DynamicObject constructor and put into Store directly; its
        // name is first set to an empty OrmLocaleValue, and the zh_CN item is then filled through
        // getLocaleString.
        DynamicObject c = new DynamicObject("msc_channel", null);
        c.set("name", new OrmLocaleValue());
        c.getLocaleString("name").setItem("zh_CN", name);
        c.set("category", category);
        Store.put(c);
    }

    private static FormView pubAcc(String pubaccid) {
        FormView v = Forms.openNew("msc_pubacc", null);
        v.setValue("pubaccid", pubaccid);
        return v;
    }

    @Test
    public void channelComboAndUniquePubaccid() {
        mscChannel("云之家", "mobileApp");
        mscChannel("邮件", "email");
        FormView v = pubAcc("p1");
        List<ComboItem> items = v.comboItems("channel");
        assertEquals(1, items.size());
        assertEquals("云之家", items.get(0).getCaption().getLocaleValue());
        // The item value is the channel's primary key as a string; the email channel, being of
        // another category, is not offered.
        assertEquals(String.valueOf(Store.rows("msc_channel").get(0).getPkValue()), items.get(0).getValue());
        assertTrue(v.operate("save").isSuccess());

        // Surrounding spaces do not make the id distinct, so " p1 " collides with the saved p1.
        FormView dup = pubAcc(" p1 ");
        assertNull(dup.operate("save"));
        assertEquals("error: 该公众号ID已存在", dup.lastNotification());
        assertTrue(pubAcc("p2").operate("save").isSuccess());
    }

    @Test
    public void editAcceptsUnchangedIdOnly() {
        FormView v = pubAcc("p1");
        v.operate("save");
        pubAcc("p2").operate("save");
        FormView edit = Forms.openEdit("msc_pubacc", v.getModel().getDataEntity().getPkValue(), null);
        // Saving an edit with its own unchanged id passes, so the uniqueness check leaves the
        // record itself out; changing the id to p2 is then refused.
        assertTrue(edit.operate("save").isSuccess());
        edit.setValue("pubaccid", "p2");
        assertNull(edit.operate("save"));
        assertEquals("error: 该公众号ID已存在", edit.lastNotification());
        // After the refused change, refresh and delete both succeed, leaving one msc_pubacc row,
        // the p2 record.
        assertTrue(edit.operate("refresh").isSuccess());
        assertTrue(edit.operate("delete").isSuccess());
        assertEquals(1, Store.rows("msc_pubacc").size());
    }
}

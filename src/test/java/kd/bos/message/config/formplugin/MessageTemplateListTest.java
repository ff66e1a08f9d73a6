/*
 * Tests the template list: each row resolves channel and type numbers to names in the current
 * language and takes its template text from the row's commonlang or from the template cache, the
 * filter and column offer set combo items, and deleting evicts one cache key per scene plus the
 * number key and logs the outcome. save() writes a row whose name exists in one language,
 * template() builds a notice template for wf_task, and lastLog() reads the newest operation log
 * description.
 */
package kd.bos.message.config.formplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.ValueMapItem;
import kd.bos.form.field.ComboItem;
import kd.bos.lang.Lang;
import kd.bos.message.channel.cache.MsgServiceCacheHelper;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.standin.Forms;
import kd.bos.standin.Platform;
import kd.bos.standin.Store;

public class MessageTemplateListTest {

    @Before
    public void setUp() {
        Platform.reset();
    }

    private static DynamicObject save(String entity, String number, String lang, String name) {
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject(entity);
        row.set("number", number);
        LocaleString text = new LocaleString();
        text.setItem(lang, name);
        row.set("name", text);
        SaveServiceHelper.save(new DynamicObject[] {row});
        return row;
    }

    /**
     * withEntity false leaves msgentity null, which the delete test uses to make building the
     * cache keys fail.
     */
    private static DynamicObject template(String number, String channel, String scene, boolean withEntity) {
        DynamicObject tpl = save("msg_template", number, "zh_CN", "模板" + number);
        DynamicObject entity = new DynamicObject("bos_entityobject", null);
        entity.set("id", "wf_task");
        entity.set("number", "wf_task");
        tpl.set("msgentity", withEntity ? entity : null);
        tpl.set("msgtype", "notice");
        tpl.set("msgchannel", channel);
        tpl.set("msgscene", scene);
        tpl.set("commonlang", "common " + number);
        SaveServiceHelper.save(new DynamicObject[] {tpl});
        return tpl;
    }

    private static String lastLog() {
        List<DynamicObject> logs = Store.rows("bos_log_operation");
        return logs.get(logs.size() - 1).getString("opdescription");
    }

    @Test
    public void rowsShowNamesTextsAndCombos() {
        // With en_US current, channel and type names saved in en_US are shown, while the template
        // name saved only in zh_CN is still shown.
        Platform.setLang(Lang.en_US);
        save("msg_channel", "sysnotice", "en_US", "Notice board");
        save("msg_channel", "g2l_a", "en_US", "Chan A");
        save("msg_type", "notice", "en_US", "Notice");
        template("lt1", "g2l_a", "default", true);
        template("lt2", "msgcenter", "default", true);
        // The cached tplContent for lt2 is itself a JSON string, and its commonlang value
        // overrides the row's own commonlang.
        MsgServiceCacheHelper.putTemplateCache("lt2", "{\"tplContent\":\"{\\\"commonlang\\\":\\\"cached\\\"}\",\"bizPlugin\":\"\"}");

        ListView list = Forms.openList("msg_template", null);
        DynamicObject row1 = list.rows().get(0);
        DynamicObject row2 = list.rows().get(1);
        assertEquals("Chan A", row1.getString("msgchannel"));
        assertEquals("Notice", row1.getString("msgtype"));
        assertEquals("common lt1", row1.getString("msgtemplate"));
        assertEquals("模板lt1", row1.getString("name"));
        // msgcenter has no msg_channel row, so its number is shown unchanged.
        assertEquals("msgcenter", row2.getString("msgchannel"));
        assertEquals("cached", row2.getString("msgtemplate"));

        List<String> values = new ArrayList<>();
        for (ComboItem item : list.filterComboItems("msgchannel")) {
            values.add(item.getValue());
        }
        for (ValueMapItem item : list.columnComboItems("msgtype")) {
            values.add(item.getValue());
        }
        // The filter offers g2l_a and msgcenter but not sysnotice, and msgcenter's caption is
        // fixed text rather than a row name, as the next line checks.
        assertEquals("[g2l_a, msgcenter, notice]", values.toString());
        assertEquals("消息中心", list.filterComboItems("msgchannel").get(1).getCaption().toString());
        // The billlistap state is set only when the list opens with tplF7MultiSelect.
        assertNull(list.state("billlistap"));
        ListView f7 = Forms.openList("msg_template", Collections.<String, Object>singletonMap("tplF7MultiSelect", true));
        assertEquals(Boolean.TRUE, f7.state("billlistap"));
    }

    @Test
    public void deleteEvictsEachSceneAndNumberKeyAndLogs() {
        // Scene "A,B" yields two keys of the form msg_template:type:channel:scene:entity, one for
        // A and one for B, plus msg_template_number:ld1, all named in the log.
        DynamicObject tpl = template("ld1", "g2l_b", "A,B", true);
        MsgServiceCacheHelper.putTemplateCache("ld1", "{}");
        ListView list = Forms.openList("msg_template", null);
        list.selectRows(tpl.getPkValue());
        assertTrue(list.operate("delete").isSuccess());
        assertNull(MsgServiceCacheHelper.getTemplateCache("ld1"));
        assertEquals("[msg_template:notice:g2l_b:A:wf_task, msg_template:notice:g2l_b:B:wf_task, "
                + "msg_template_number:ld1]删除成功", lastLog());
        assertTrue(list.rows().isEmpty());

        DynamicObject gone = template("ld2", "g2l_b", "default", true);
        list.refresh();
        list.selectRows(gone.getPkValue());
        // The row is removed from the store behind the open list, so the delete logs a failure.
        Store.remove("msg_template", gone.getPkValue());
        list.operate("delete");
        assertEquals("删除失败", lastLog());

        // Without an entity, building the keys throws before deletion, the operation returns null
        // and the row stays, leaving one row.
        DynamicObject noEntity = template("ld3", "g2l_b", "default", false);
        list.refresh();
        list.selectRows(noEntity.getPkValue());
        assertNull(list.operate("delete"));
        assertEquals("删除模板之前获取缓存key抛出异常", lastLog());
        assertEquals(1, list.rows().size());
    }
}

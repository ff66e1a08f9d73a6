/*
 * Tests the message template edit form end to end: combo items on open, the default scene and its
 * name, the snapshot of key fields kept in the page cache for edits, the scene F7 and how scenes
 * reset on channel changes, save validation including the rule of one template per entity, type,
 * channel and scene, cache stamping and eviction on save, and the content and plugin buttons that
 * open child forms and write back what they return. setUp seeds channels, types and four scenes,
 * three of them for wf_task, and the helpers build saved templates or a filled-in new form.
 */
package kd.bos.message.config.formplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.field.ComboItem;
import kd.bos.message.channel.cache.MsgCaches;
import kd.bos.message.channel.cache.MsgServiceCacheHelper;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.standin.FormView;
import kd.bos.standin.Forms;
import kd.bos.standin.Platform;
import kd.bos.standin.Store;

public class MessageTemplatePluginTest {

    /**
     * Entity object put into msgentity; it is never saved, only referenced by the form and
     * templates.
     */
    private DynamicObject wfTask;
    private DynamicObject sceneA;
    private DynamicObject sceneB;
    private DynamicObject sceneC;

    @Before
    public void setUp() {
        Platform.reset();
        // Three enabled channels and a disabled g2off; category is sysnotice, email or sms, and
        // the content button picks its child form from the channel.
        row("msg_channel", "sysnotice", true, "sysnotice");
        row("msg_channel", "g2mail", true, "email");
        row("msg_channel", "g2sms", true, "sms");
        row("msg_channel", "g2off", false, "sms");
        row("msg_type", "task", false, null);
        row("msg_type", "notice", false, null);
        // A, B and C belong to wf_task and D to bd_other, so the wf_task scene F7 never offers D.
        sceneA = scene("A", "同意", "Agree", "wf_task");
        sceneB = scene("B", "驳回", "Reject", "wf_task");
        sceneC = scene("C", "转交", "Transfer", "wf_task");
        scene("D", "其他", "Other", "bd_other");
        wfTask = new DynamicObject("bos_entityobject", null);
        wfTask.set("id", "wf_task");
        wfTask.set("number", "wf_task");
    }

    private static DynamicObject row(String entity, String number, boolean enable, String category) {
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject(entity);
        row.set("number", number);
        row.set("name", number + "名");
        row.set("enable", enable);
        row.set("category", category);
        SaveServiceHelper.save(new DynamicObject[] {row});
        return row;
    }

    private static DynamicObject scene(String number, String zh, String en, String entity) {
        DynamicObject scene = row("msg_tplscene", number, false, null);
        scene.set("name", text(zh, en));
        scene.set("entitynumber", entity);
        SaveServiceHelper.save(new DynamicObject[] {scene});
        return scene;
    }

    private static LocaleString text(String zh, String en) {
        LocaleString text = new LocaleString();
        text.setItem("zh_CN", zh);
        text.setItem("en_US", en);
        return text;
    }

    /**
     * Saved template for wf_task with type notice; msgtemplate holds hello in zh_CN and hi in
     * en_US.
     */
    private DynamicObject template(String number, String channel, String scene) {
        DynamicObject tpl = row("msg_template", number, false, null);
        tpl.set("msgentity", wfTask);
        tpl.set("msgtype", "notice");
        tpl.set("msgchannel", channel);
        tpl.set("msgscene", scene);
        tpl.set("msgtemplate", text("hello", "hi"));
        SaveServiceHelper.save(new DynamicObject[] {tpl});
        return tpl;
    }

    /**
     * A new form with every key field filled except the template content and scene.
     */
    private FormView filled(String number, String channel) {
        FormView view = Forms.openNew("msg_template", null);
        view.setValue("number", number);
        view.setValue("name", "模板" + number);
        view.setValue("msgentity", wfTask);
        view.setValue("msgtype", "notice");
        view.setValue("msgchannel", channel);
        return view;
    }

    private static String values(List<ComboItem> items) {
        List<String> values = new ArrayList<>();
        for (ComboItem item : items) {
            values.add(item.getValue());
        }
        return values.toString();
    }

    /**
     * Joins operation name and description, so a new save reads as its save name followed by the
     * number and result text.
     */
    private static String lastLog() {
        List<DynamicObject> logs = Store.rows("bos_log_operation");
        DynamicObject log = logs.get(logs.size() - 1);
        return log.getString("opname") + " " + log.getString("opdescription");
    }

    @Test
    public void openingFillsCombosDefaultScenePreviewAndSnapshot() {
        FormView view = Forms.openNew("msg_template", null);
        // sysnotice and the disabled g2off are left out of the channel combo, while msgcenter is
        // added after the saved channels.
        assertEquals("[g2mail, g2sms, msgcenter]", values(view.comboItems("msgchannel")));
        // With no entity only notice is offered; choosing wf_task adds task ahead of it.
        assertEquals("[notice]", values(view.comboItems("msgtype")));
        assertEquals("default", view.getValue("msgscene"));
        assertEquals("无", view.getValue("msgscenename").toString());
        // A new form keeps no snapshot; an opened template stores its msgType, msgChannel,
        // msgScene, entityNumber and number there.
        assertNull(view.getPageCache().get("initCacheKey"));
        view.setValue("msgentity", wfTask);
        assertEquals("[task, notice]", values(view.comboItems("msgtype")));

        FormView edit = Forms.openEdit("msg_template", template("t1", "g2sms", "A").getPkValue(), null);
        // The preview field shows the zh_CN body, and filling it on open does not mark the model
        // as changed.
        assertEquals("hello", edit.getValue("sv_msgtemplate"));
        assertEquals(JSON.parseObject("{msgType:'notice',msgChannel:'g2sms',msgScene:'A',entityNumber:'wf_task',number:'t1'}"),
                JSON.parseObject(edit.getPageCache().get("initCacheKey")));
        assertFalse(edit.getModel().isDataChanged());
    }

    @Test
    public void scenesFollowTheKeysAndTheF7OffersUnusedScenesOfTheEntity() {
        template("t2", "g2sms", "C");
        FormView view = Forms.openNew("msg_template", null);
        // The F7 checks entity, then type, then channel, and stops with a tip at the first one
        // missing.
        assertNull(view.openF7("msgscenevalue"));
        assertEquals("tip: 请填写业务实体。", view.lastNotification());
        view.setValue("msgentity", wfTask);
        assertNull(view.openF7("msgscenevalue"));
        assertEquals("tip: 请填写适用类型。", view.lastNotification());
        view.setValue("msgtype", "notice");
        assertNull(view.openF7("msgscenevalue"));
        assertEquals("tip: 请选择模板应用于。", view.lastNotification());
        view.setValue("msgchannel", "g2sms");
        ListView f7 = view.openF7("msgscenevalue");
        // Two of the three wf_task scenes are offered, because C is used by t2 with the same
        // entity, type and channel.
        assertEquals(2, f7.rows().size());
        // Picking A and B joins their numbers and each language's names with commas.
        f7.pick(sceneA.getPkValue(), sceneB.getPkValue());
        assertEquals("A,B", view.getValue("msgscene"));
        assertEquals(text("同意,驳回", "Agree,Reject"), view.getValue("msgscenename"));
        // On a new form, changing the channel clears both the scene string and the picked scene
        // values.
        view.setValue("msgchannel", "g2mail");
        assertEquals("", view.getValue("msgscene"));
        assertTrue(((Collection<?>) view.getValue("msgscenevalue")).isEmpty());

        // For an edited template, switching back to its saved channel restores its saved scene A.
        DynamicObject tpl = template("t3", "g2sms", "A");
        tpl.set("msgscenevalue", new Object[] {sceneA.getPkValue()});
        SaveServiceHelper.save(new DynamicObject[] {tpl});
        FormView edit = Forms.openEdit("msg_template", tpl.getPkValue(), null);
        edit.setValue("msgchannel", "g2mail");
        assertEquals("", edit.getValue("msgscene"));
        edit.setValue("msgchannel", "g2sms");
        assertEquals("A", edit.getValue("msgscene"));
    }

    @Test
    public void editF7LeavesOutScenesOfOtherTemplatesExactly() {
        // AB begins with A, yet t8's A removes only A: scenes are matched as whole numbers, and
        // t9's own AB stays offered after B and C.
        DynamicObject sceneAB = scene("AB", "同意全部", "Agree all", "wf_task");
        template("t8", "g2sms", "A");
        FormView edit = Forms.openEdit("msg_template", template("t9", "g2sms", "AB").getPkValue(), null);
        List<Object> offered = new ArrayList<>();
        for (DynamicObject r : edit.openF7("msgscenevalue").rows()) {
            offered.add(r.getPkValue());
        }
        // Offered rows keep the order in which the scenes were saved.
        assertEquals(Arrays.asList(sceneB.getPkValue(), sceneC.getPkValue(), sceneAB.getPkValue()), offered);
    }

    @Test
    public void editedDefaultTemplateMovedOntoAnotherDefaultIsRefusedUnchangedOneSaves() {
        // Moving t11 onto g2sms with the default scene collides with t10 and is refused, while
        // saving t10 unchanged passes, so a template is not matched against itself.
        DynamicObject t10 = template("t10", "g2sms", "default");
        FormView edit = Forms.openEdit("msg_template", template("t11", "g2mail", "default").getPkValue(), null);
        edit.setValue("msgchannel", "g2sms");
        assertNull(edit.operate("save"));
        assertEquals("tip: 当前实体在该“适用条件”下的模板已存在。", edit.lastNotification());
        assertTrue(Forms.openEdit("msg_template", t10.getPkValue(), null).operate("save").isSuccess());
    }

    @Test
    public void saveRefusesBadValuesMissingBodyAndASecondDefaultScene() {
        template("t4", "g2sms", "default");
        FormView view = Forms.openNew("msg_template", null);
        // Each failed check adds its sentence to one tip, covering number, name and body in that
        // order.
        view.setValue("number", "a b");
        assertNull(view.operate("save"));
        assertEquals("tip: “编码”应使用字母、数字、下划线的组合方式。“名称”应使用字母、中文、数字、下划线、括号或横线的组合方式。"
                + "“模板内容”或者“业务插件”至少录入一种。", view.lastNotification());
        view = filled("t5", "g2sms");
        // Only en_US has text, so the save is refused because the body for the current language is
        // empty.
        view.setValue("msgtemplate", text(null, "body"));
        assertNull(view.operate("save"));
        assertEquals("tip: 请录入系统当前语种正文内容。", view.lastNotification());
        // A JSON body holding only a title is still refused with the same missing-body tip.
        view.setValue("msgtemplate", text("{\"title\":\"T\"}", null));
        assertNull(view.operate("save"));
        assertEquals("tip: 请录入系统当前语种正文内容。", view.lastNotification());
        // With a body present, t4 already holds the default scene for the same keys, so the save
        // is refused and t4 stays the only row.
        view.setValue("msgtemplate", text("正文", null));
        assertNull(view.operate("save"));
        assertEquals("tip: 当前实体在该“适用条件”下的模板已存在。", view.lastNotification());
        assertEquals(1, Store.rows("msg_template").size());
    }

    @Test
    public void saveStampsCachesEvictsOldKeysAndLogs() {
        Map<String, Object> cache = MsgCaches.cache();
        FormView view = filled("t6", "g2mail");
        view.setValue("msgtemplate", text("正文", "body"));
        // Set directly on the model; after saving, modifydate equals this value, so a new save
        // stamps modifydate from createdate.
        view.getModel().setValue("createdate", new Date(0));
        assertTrue(view.operate("save").isSuccess());
        DynamicObject saved = Store.rows("msg_template").get(0);
        assertEquals(new Date(0), saved.getDate("modifydate"));
        // commonlang takes the zh_CN body; the scene key and a number cache holding tplNumber and
        // a tplContent JSON string are written.
        assertEquals("正文", saved.getString("commonlang"));
        assertTrue(cache.containsKey("msg_template:notice:g2mail:default:wf_task"));
        JSONObject cached = JSON.parseObject(MsgServiceCacheHelper.getTemplateCache("t6"));
        assertEquals("t6", cached.getString("tplNumber"));
        assertEquals("正文", JSON.parseObject(cached.getString("tplContent")).getString("commonlang"));
        assertEquals("新增保存 t6保存成功", lastLog());

        FormView edit = Forms.openEdit("msg_template", saved.getPkValue(), null);
        // Changing number and channel evicts the old scene key and old number cache, writes keys
        // for the new values, and the log switches to the edit wording.
        edit.setValue("number", "t7");
        edit.setValue("msgchannel", "g2sms");
        assertTrue(edit.operate("save").isSuccess());
        assertFalse(cache.containsKey("msg_template:notice:g2mail:default:wf_task"));
        assertNull(MsgServiceCacheHelper.getTemplateCache("t6"));
        assertTrue(cache.containsKey("msg_template:notice:g2sms:default:wf_task"));
        assertTrue(cache.containsKey("msg_template_number:t7"));
        assertEquals("修改保存 t7修改成功", lastLog());
    }

    @Test
    public void contentAndPluginButtonsOpenTheirFormsAndKeepWhatReturns() {
        FormView view = Forms.openNew("msg_template", null);
        // The content button needs an entity, then a channel, before it opens anything.
        view.clickFieldButton("sv_msgtemplate");
        assertEquals("tip: 请选择对应的实体。", view.lastNotification());
        view.setValue("msgentity", wfTask);
        view.clickFieldButton("sv_msgtemplate");
        assertEquals("tip: 请选择模板应用于。", view.lastNotification());
        view.setValue("msgchannel", "g2mail");
        // For an email channel, the zh_CN JSON is split into emailTitle and emailContent per
        // language, and the plain en_US text goes in as content only.
        view.setValue("msgtemplate", text("{\"title\":\"T\",\"content\":\"C\"}", "plain"));
        view.clickFieldButton("sv_msgtemplate");
        FormView child = view.lastShownForm();
        assertEquals("wf_emailcontent", child.getFormShowParameter().getFormId());
        assertEquals(JSON.parseObject("{emailTitle:{zh_CN:'T'},emailContent:{zh_CN:'C',en_US:'plain'}}"),
                JSON.parseObject((String) child.getFormShowParameter().getCustomParam("value")));
        Map<String, Object> back = new HashMap<>();
        back.put("emailTitle", JSON.parseObject("{zh_CN:'T2'}"));
        back.put("emailContent", JSON.parseObject("{zh_CN:'C2'}"));
        // The returned language maps are folded back into one JSON string per language, and the
        // preview shows the zh_CN one.
        child.returnDataToParent(back);
        child.close();
        String zh = ((ILocaleString) view.getValue("msgtemplate")).getItem("zh_CN");
        assertEquals(JSON.parseObject("{emailTitle:'T2',emailContent:'C2'}"), JSON.parseObject(zh));
        assertEquals(zh, view.getValue("sv_msgtemplate"));

        // For sms, the same stored values are passed as title and content to wf_msgcontent.
        view.setValue("msgchannel", "g2sms");
        view.clickFieldButton("sv_msgtemplate");
        child = view.lastShownForm();
        assertEquals("wf_msgcontent", child.getFormShowParameter().getFormId());
        assertEquals(JSON.parseObject("{title:{zh_CN:'T2'},content:{zh_CN:'C2'}}"),
                JSON.parseObject((String) child.getFormShowParameter().getCustomParam("value")));
        back.clear();
        // Returning only content replaces the whole body, so the title is dropped.
        back.put("content", JSON.parseObject("{zh_CN:'C3'}"));
        child.returnDataToParent(back);
        child.close();
        assertEquals("{\"content\":\"C3\"}", view.getValue("sv_msgtemplate"));

        // Confirming the picker stores its returned map as JSON in bizplugin, and reopening passes
        // it back so the picker shows the saved class.
        view.clickFieldButton("bizplugin");
        child = view.lastShownForm();
        child.setValue("bizplugin", "kd.a.Plugin");
        child.click("confirmbtn");
        assertEquals(JSON.parseObject("{bizPlugin:'kd.a.Plugin',pluginType:'javaPlugin'}"),
                JSON.parseObject((String) view.getValue("bizplugin")));
        view.clickFieldButton("bizplugin");
        assertEquals("kd.a.Plugin", view.lastShownForm().getValue("bizplugin"));
    }
}

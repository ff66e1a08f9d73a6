/*
 * Tests the wf_emailcontent form, which edits an email title and HTML body per language and
 * returns them as emailTitle and emailContent maps keyed by locale. The form is opened either
 * directly with custom params or from a parent form. The tests check the language combo and the
 * fields offered for insertion from the entity named by entityNumber. They also check where
 * inserted placeholders land, that switching language keeps edits, and that confirming needs a
 * body in the current system language.
 */
package kd.bos.message.config.formplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.form.FormShowParameter;
import kd.bos.form.field.ComboItem;
import kd.bos.lang.Lang;
import kd.bos.standin.FormView;
import kd.bos.standin.Forms;
import kd.bos.standin.Platform;
import org.junit.Before;
import org.junit.Test;

public class MessageEmailContentPluginTest {

    /**
     * The title is given in two languages but the body only in zh_CN, so the en_US body starts
     * empty.
     */
    private static final String PER_LANG = "{\"emailTitle\":{\"zh_CN\":\"标题\",\"en_US\":\"Title\"},\"emailContent\":{\"zh_CN\":\"<p>正文</p>\"}}";

    @Before
    public void setUp() {
        Platform.reset();
    }

    /**
     * Pairs up alternating key and value arguments; an odd count throws
     * ArrayIndexOutOfBoundsException.
     */
    private static Map<String, Object> params(Object... keyValues) {
        Map<String, Object> p = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            p.put((String) keyValues[i], keyValues[i + 1]);
        }
        return p;
    }

    private static FormView open(Object... keyValues) {
        return Forms.openNew("wf_emailcontent", params(keyValues));
    }

    /** Opened by a parent form, as evt_automsg or the template form opens it. */
    private static FormView openBy(String parentId, Object... keyValues) {
        // The form is shown by a real parent form, so the plug-in can see which form opened it;
        // the last form the parent showed is returned.
        FormView parent = Forms.openNew(parentId, null);
        FormShowParameter p = new FormShowParameter();
        p.setFormId("wf_emailcontent");
        p.getCustomParams().putAll(params(keyValues));
        parent.showForm(p);
        return parent.lastShownForm();
    }

    private static List<String> values(List<ComboItem> items) {
        List<String> values = new ArrayList<>();
        for (ComboItem item : items) {
            values.add(item.getValue());
        }
        return values;
    }

    /** The wf_valueexpression dialog returns an expression, echoing its loop flag. */
    private static void pickExpression(FormView view, String button, String prop) {
        // Clicking the button opens wf_valueexpression. The child returns expression "a.b", the
        // given prop JSON and the loop flag it was given, then closes so that the parent handles
        // the data.
        view.click(button);
        FormView child = view.lastShownForm();
        assertEquals("wf_valueexpression", child.getFormShowParameter().getFormId());
        child.returnDataToParent(params("expression", "a.b", "prop", prop,
                "isLoopEntryParse", child.getFormShowParameter().getCustomParam("isLoopEntryParse")));
        child.close();
    }

    @Test
    public void openingShowsLanguagesCurrentTextsAndHeaderFields() {
        FormView v = open("entityNumber", "msg_channel", "value", PER_LANG);
        // The language combo lists zh_CN then en_US, and the current language, zh_CN, is selected.
        assertEquals(JSON.parse("['zh_CN','en_US']"), values(v.comboItems("locale")));
        assertEquals("zh_CN", v.getValue("locale"));
        assertEquals("标题", v.getValue("title"));
        assertEquals("<p>正文</p>", v.state("content"));
        List<ComboItem> fields = v.comboItems("insertfield");
        // insertfield offers the msg_channel fields in order, and each caption is the field's
        // display name, not its key.
        assertEquals(JSON.parse("['number','name','enable','category','agentid','appkey','appsecret','mobileappconfig']"),
                values(fields));
        assertEquals("编码", fields.get(0).getCaption().toString());
        assertEquals("msgcontent", v.state("msgtab"));
        // Opened directly without notify, the panel and the error-message button are hidden.
        assertFalse(v.isVisible("flexpanelap6"));
        assertFalse(v.isVisible("inserterrormsg"));
        assertTrue(v.notifications().isEmpty());

        Platform.setLang(Lang.en_US);
        // With en_US current, plain-string values are taken as that language's title and body.
        v = open("entityNumber", "msg_channel", "value", "{\"emailTitle\":\"T\",\"emailContent\":\"C\"}");
        assertEquals("en_US", v.getValue("locale"));
        assertEquals("T", v.getValue("title"));
        assertEquals("C", v.state("content"));
        // Confirm closes because en_US, the current language, has the body "C"; clearing the
        // locale and picking zh_CN in between does not block it.
        v.setValue("locale", "");
        v.setValue("locale", "zh_CN");
        v.click("confirm");
        assertTrue(v.isClosed());
    }

    @Test
    public void parentAndNotifyDecidePanelAndButtonAndEntityIsNeeded() {
        // From evt_automsg with notify true, the panel and error-message button are shown and the
        // field combo is hidden, with no tip even though no entityNumber is given.
        FormView v = openBy("evt_automsg", "notify", true, "type", "custom");
        assertTrue(v.isVisible("flexpanelap6"));
        assertTrue(v.isVisible("inserterrormsg"));
        assertFalse(v.isVisible("insertfield"));
        assertTrue(v.notifications().isEmpty());

        // From a blank parent without entityNumber, a tip is shown and no field items are set.
        v = openBy("bos_blankparent", "notify", false);
        assertFalse(v.isVisible("flexpanelap6"));
        assertFalse(v.isVisible("inserterrormsg"));
        assertEquals("tip: “页面参数”缺少单据信息。", v.lastNotification());
        assertNull(v.comboItems("insertfield"));
    }

    @Test
    public void insertsGoWhereTheActiveTabSaysWithNameLabels() {
        FormView v = open("entityNumber", "msg_channel", "notify", true);
        v.setState("content", "Hi");
        // The content tab is active, so each pick is added to the body as label, "：" and
        // placeholder, joined to the text before by "/". The expression's label uses fullName when
        // it is given.
        v.setValue("insertfield", "number");
        pickExpression(v, "insertexpression", "{\"name\":\"Amt\",\"fullName\":\"Bill.Amt\"}");
        assertEquals("Hi/编码：{number}/Bill.Amt：{a.b}", v.state("content"));

        // Switching to the title tab resets insertfield to "" and sends later inserts to the
        // title; the body is left as it was.
        v.selectTab("msgtitle");
        assertEquals("", v.getValue("insertfield"));
        pickExpression(v, "insertentryexpression", "{\"name\":\"Amt\"}");
        v.click("inserterrormsg");
        v.setValue("insertfield", "name");
        // An entry expression is wrapped as loop:{(a.b)}, and {errmsg} is added with no label or
        // "/" before it.
        assertEquals("Amt：loop:{(a.b)}{errmsg}/名称：{name}", v.getValue("title"));
        assertEquals("Hi/编码：{number}/Bill.Amt：{a.b}", v.state("content"));

        // With FROM "wf", placeholders are added bare, with no labels or separators.
        v = open("entityNumber", "msg_channel", "FROM", "wf");
        v.setValue("insertfield", "number");
        pickExpression(v, "insertexpression", "{\"name\":\"Amt\"}");
        v.click("inserterrormsg");
        assertEquals("{number}{a.b}{errmsg}", v.state("content"));
    }

    @Test
    public void languageSwitchKeepsTextsAndOkReturnsThemAll() {
        FormView v = open("entityNumber", "msg_channel", "value", PER_LANG);
        v.setValue("locale", "en_US");
        assertEquals("Title", v.getValue("title"));
        // The en_US body starts empty, so switching shows null rather than the zh_CN text.
        assertNull(v.state("content"));
        v.setState("content", "Body");
        // Switching back brings back the zh_CN texts, while the en_US body edit is kept for later.
        v.setValue("locale", "zh_CN");
        assertEquals("标题", v.getValue("title"));
        assertEquals("<p>正文</p>", v.state("content"));
        v.setValue("locale", "en_US");
        assertEquals("Body", v.state("content"));
        v.click("confirm");
        assertTrue(v.isClosed());
        // Confirm returns both maps with every language's edits.
        assertEquals(JSON.parse("{emailTitle:{zh_CN:'标题',en_US:'Title'},emailContent:{zh_CN:'<p>正文</p>',en_US:'Body'}}"),
                JSON.toJSON(v.returnedData()));
    }

    @Test
    public void blankCurrentLanguageBodyKeepsItOpenAndCancelReturnsNothing() {
        String tip = "tip: 请录入系统当前语种正文内容。";
        FormView v = open("entityNumber", "msg_channel");
        // "<p><br></p>" counts as a blank body for the current language, zh_CN.
        v.setState("content", "<p><br></p>");
        v.click("confirm");
        assertEquals(tip, v.lastNotification());
        assertFalse(v.isClosed());
        v = open("entityNumber", "msg_channel");
        // A body in another language does not meet the rule while the zh_CN body is still empty.
        v.setValue("locale", "en_US");
        v.setState("content", "Body");
        v.click("confirm");
        assertEquals(tip, v.lastNotification());
        assertFalse(v.isClosed());

        // Cancel closes the form and returns no data.
        v.click("cancel");
        assertTrue(v.isClosed());
        assertNull(v.returnedData());
    }
}

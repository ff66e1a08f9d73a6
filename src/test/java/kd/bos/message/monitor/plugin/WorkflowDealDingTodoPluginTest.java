/*
 * Tests the wf_dealdingtodo tool, which looks up, completes or cancels DingTalk work items tied to
 * a user's workflow task (dealcontent "1") or process instance (dealcontent "2"). The form reads
 * agentid, appkey and appscret from the dingding msg_channel row. gettodo reports state from local
 * wf_msg_dingtodo rows, while dealtodo and deletetodo call the DingTalk server started in setUp
 * and change the local row only in the cases where that call succeeds. The result and apiret view
 * states carry the outcome text and the server's error text.
 */
package kd.bos.message.monitor.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.message.channel.cache.MsgServiceCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.standin.DingTalkServer;
import kd.bos.standin.FormView;
import kd.bos.standin.Forms;
import kd.bos.standin.Platform;

public class WorkflowDealDingTodoPluginTest {

    private static final String TODO = "wf_msg_dingtodo";
    private DingTalkServer server;
    /**
     * Primary keys of two users, three tasks and three process instances; t1, t3, p1 and p3 belong
     * to u1, while t2 and p2 belong to u2.
     */
    private long u1, u2, t1, t2, t3, p1, p2, p3;

    @Before
    public void setUp() {
        Platform.reset();
        MsgServiceCache.refreshMsgChannelCacheInfo("dingding", false);
        server = DingTalkServer.start();
        // Registers an app whose key, secret and agent id 7 match the channel row saved below; a
        // different appsecret typed on the form is what makes the server refuse.
        server.addApp("key", "secret", 7L);
        row("msg_channel", "number", "dingding", "enable", true, "agentid", "7", "appkey", "key", "appsecret", "secret");
        u1 = row("bos_user", "name", "u1");
        u2 = row("bos_user", "name", "u2");
        t1 = row("wf_task", "assigneeid", u1);
        t2 = row("wf_task", "assigneeid", u2);
        t3 = row("wf_task", "assigneeid", u1);
        p1 = row("wf_processinstance", "startuserid", u1);
        p2 = row("wf_processinstance", "startuserid", u2);
        p3 = row("wf_processinstance", "startuserid", u1);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Saves one row of entity from alternating field-name and value arguments and returns its id,
     * so values must come in name-value pairs.
     */
    private static long row(String entity, Object... values) {
        DynamicObject o = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < values.length; i += 2) {
            o.set((String) values[i], values[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[] {o});
        return o.getLong("id");
    }

    private static long todo(long task, long proc, String todoState, String instState, String dProc, String dTodo) {
        return row(TODO, "taskid", task, "procinstid", proc, "todostate", todoState, "inststate", instState,
                "dprocinstid", dProc, "dtodoid", dTodo);
    }

    /** Picks the type, user and task (type "1") or process (type "2"), then clicks the button. */
    private static void act(FormView view, String type, long user, long item, String button) {
        view.setValue("dealcontent", type);
        view.setValue("userid", user);
        // Task ids go into the task field and process ids into the process field; any type other
        // than "1" is treated as a process.
        view.setValue("1".equals(type) ? "task" : "process", item);
        view.click(button);
    }

    /**
     * Opens the F7 lookup for the field and collects the primary keys of the rows it offers, in
     * the order shown.
     */
    private static List<Object> f7(FormView view, String field) {
        List<Object> ids = new ArrayList<>();
        for (DynamicObject r : view.openF7(field).rows()) {
            ids.add(r.getPkValue());
        }
        return ids;
    }

    private static DynamicObject stored(String field, long value) {
        return BusinessDataServiceHelper.loadSingle(TODO, "todostate, inststate", new QFilter[] {new QFilter(field, "=", value)});
    }

    @Test
    public void opensWithChannelSettingsFiltersByUserAndTypeSwitchesDelete() {
        FormView view = Forms.openNew("wf_dealdingtodo", null);
        assertEquals(Arrays.asList("7", "key", "secret"),
                Arrays.asList(view.getValue("agentid"), view.getValue("appkey"), view.getValue("appscret")));
        // Opening with a configured channel shows no notification, unlike the unconfigured case in
        // the next test.
        assertTrue(view.notifications().isEmpty());
        view.setValue("dealcontent", "2");
        // Delete applies only to tasks, so the button is disabled while the process type is
        // chosen.
        assertFalse(view.isEnabled("deletetodo"));
        view.setValue("dealcontent", "1");
        assertTrue(view.isEnabled("deletetodo"));
        view.setValue("userid", u1);
        // The F7 lists are filtered by the chosen user, so u1 sees t1 and t3, and p1 and p3.
        assertEquals(Arrays.<Object>asList(t1, t3), f7(view, "task"));
        assertEquals(Arrays.<Object>asList(p1, p3), f7(view, "process"));
        view.setValue("userid", u2);
        assertEquals(Arrays.<Object>asList(t2), f7(view, "task"));
        view.setValue("task", t2);
        // Changing the type clears both user and task, and with no user chosen the task F7 offers
        // all three tasks.
        view.setValue("dealcontent", "2");
        assertNull(view.getValue("task"));
        assertNull(view.getValue("userid"));
        assertEquals(3, f7(view, "task").size());
    }

    @Test
    public void missingChoicesOrSettingsGiveTips() {
        FormView view = Forms.openNew("wf_dealdingtodo", null);
        view.setValue("dealcontent", "1");
        // gettodo without a user prompts for one; dealtodo with a user but no task then prompts
        // for the task.
        view.click("gettodo");
        assertEquals("tip: 请选择用户。", view.lastNotification());
        view.setValue("userid", u1);
        view.click("dealtodo");
        assertEquals("tip: 请选择任务。", view.lastNotification());
        view.setValue("dealcontent", "2");
        view.setValue("userid", u1);
        view.click("gettodo");
        assertEquals("tip: 请选择“流程实例”。", view.lastNotification());
        // With every choice made but agentid blank, dealing is refused with a tip and the result
        // panel stays hidden.
        view.setValue("agentid", "");
        act(view, "2", u1, p1, "dealtodo");
        assertEquals("tip: 请设置“应用ID”。", view.lastNotification());
        assertFalse(view.isVisible("retpanel"));

        // After a reset with no dingding channel saved, the new form warns on opening that the
        // service is not configured, and dealing then stops at the missing application id.
        Platform.reset();
        MsgServiceCache.refreshMsgChannelCacheInfo("dingding", false);
        u1 = row("bos_user", "name", "u1");
        t1 = row("wf_task", "assigneeid", u1);
        view = Forms.openNew("wf_dealdingtodo", null);
        assertEquals("tip: 未配置钉钉服务，请前往“公共设置>消息平台”检查。", view.lastNotification());
        act(view, "1", u1, t1, "dealtodo");
        assertEquals("tip: 请设置“应用ID”。", view.lastNotification());
    }

    @Test
    public void getStateReadsLocalTodoRows() {
        todo(t1, p1, "tohandle", "incomplete", "P1", "11");
        todo(t2, p2, "handled", "complete", "P2", "12");
        FormView view = Forms.openNew("wf_dealdingtodo", null);
        String[] expected = {"待办任务已生成，待处理。", "待办任务已处理完成。", "待办任务未生成或已处理完成。",
            "流程实例未完成。", "流程实例已完成。", "流程实例未产生，或已完成。"};
        long[] items = {t1, t2, t3, p1, p2, p3};
        for (int i = 0; i < items.length; i++) {
            // The first three items are tasks and the last three are processes, so the type
            // switches with the index.
            act(view, i < 3 ? "1" : "2", u1, items[i], "gettodo");
            assertEquals(expected[i], view.state("result"));
            assertTrue(view.isVisible("retpanel"));
        }
        // An inststate the form does not recognize gives an empty result and no notification.
        todo(t3, p3, "tohandle", "unknown", "P3", "13");
        act(view, "2", u1, p3, "gettodo");
        assertEquals("", view.state("result"));
        assertTrue(view.notifications().isEmpty());
    }

    @Test
    public void dealAndDeleteTodosAndCompleteProcessAtDingTalk() {
        todo(t1, p1, "tohandle", "incomplete", "P1", "11");
        todo(t2, p2, "tohandle", "complete", "P2", "12");
        server.addTodo("P1", 11);
        server.addTodo("P2", 12);
        server.addProcessInstance("P1");
        FormView view = Forms.openNew("wf_dealdingtodo", null);

        act(view, "1", u1, t1, "dealtodo");
        assertEquals("处理成功", view.state("result"));
        assertEquals("COMPLETED", server.todoStatus(11));
        assertEquals("handled", stored("taskid", t1).getString("todostate"));

        act(view, "1", u2, t2, "deletetodo");
        assertEquals("处理成功", view.state("result"));
        assertEquals("CANCELED", server.todoStatus(12));
        assertNull(stored("taskid", t2));

        act(view, "2", u1, p1, "dealtodo");
        assertEquals("处理成功", view.state("result"));
        assertEquals("COMPLETED", server.processInstanceStatus("P1"));
        // Completing a process marks the instance COMPLETED at DingTalk and removes its local row.
        assertNull(stored("procinstid", p1));
        assertTrue(view.notifications().isEmpty());
    }

    @Test
    public void refusedByDingTalkShowsFailureKeepsLocalRowsAndTheNextResultStandsAlone() {
        todo(t1, p1, "tohandle", "incomplete", "P1", "11");
        todo(t2, p2, "tohandle", "complete", "P2", "99");
        server.addTodo("P1", 11);
        FormView view = Forms.openNew("wf_dealdingtodo", null);
        // A wrong secret typed into the form replaces the channel setting for this call and makes
        // DingTalk refuse it.
        view.setValue("appscret", "wrong");
        act(view, "1", u1, t1, "dealtodo");
        assertEquals("处理失败", view.state("result"));
        assertTrue(((String) view.state("apiret")).contains("invalid appkey or appsecret"));
        assertEquals("RUNNING", server.todoStatus(11));
        assertEquals("tohandle", stored("taskid", t1).getString("todostate"));
        view.setValue("appscret", "secret");
        act(view, "1", u1, t1, "dealtodo");
        // After a successful retry apiret is empty, so the earlier failure's text does not carry
        // into the next result.
        assertEquals(Arrays.asList("处理成功", ""), Arrays.asList(view.state("result"), view.state("apiret")));

        // A fresh form is opened so that the second failure is checked without any state left from
        // the first form.
        view = Forms.openNew("wf_dealdingtodo", null);
        act(view, "1", u2, t2, "deletetodo");
        assertEquals("处理失败", view.state("result"));
        assertEquals("todo not found: 99", view.state("apiret"));
        assertEquals("tohandle", stored("taskid", t2).getString("todostate"));
    }
}

/*
 * Exercises the failed-message list: limiting rows by a messageIds parameter, the date-range cap,
 * enabling resend per clicked row, the resend permission and batch-size checks, and deleting rows
 * together with the attachments their config JSON lists. msg() saves a wf_msg_failmessage row and
 * returns its key, range() sets a createdate window as the list filter, and each test runs against
 * the platform reset in setUp.
 */
package kd.bos.message.config.formplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Collections;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.standin.FormView;
import kd.bos.standin.Forms;
import kd.bos.standin.Platform;
import kd.bos.standin.Store;
import org.junit.Before;
import org.junit.Test;

public class MessageFailListPluginTest {

    private static final String FAIL = "wf_msg_failmessage";

    @Before
    public void setUp() {
        Platform.reset();
    }

    /**
     * The title is a fixed prefix plus the message id, which later assertions use to tell which
     * row was sent or shown.
     */
    private static Object msg(long messageId, String state, String config) {
        DynamicObject msg = BusinessDataServiceHelper.newDynamicObject(FAIL);
        msg.set("messageid", messageId);
        msg.set("title", "消息" + messageId);
        msg.set("state", state);
        msg.set("config", config);
        SaveServiceHelper.save(new DynamicObject[] {msg});
        return msg.getPkValue();
    }

    /**
     * Both bounds are inclusive and parsed at midnight, so the window covers from the start of the
     * first day to the start of the last.
     */
    private static void range(ListView list, String from, String to) throws Exception {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd");
        list.setFilter(Collections.singletonList(new QFilter("createdate", ">=", f.parse(from)).and("createdate", "<=", f.parse(to))));
    }

    @Test
    public void dateRangeIsLimitedAndMessageIdsLimitTheList() throws Exception {
        msg(5, "fail", "");
        msg(7, "fail", "");
        msg(9, "fail", "");
        // messageIds is a comma-separated list; 5 and 7 match two of the three saved rows and 9 is
        // left out.
        ListView list = Forms.openList(FAIL, Collections.<String, Object>singletonMap("messageIds", "5,7"));
        assertEquals(2, list.rows().size());
        // A window whose end falls exactly three months after its start passes with no
        // notification; extending it by one day raises the three-month error.
        range(list, "2026-01-01", "2026-04-04");
        assertTrue(list.notifications().isEmpty());
        range(list, "2026-01-01", "2026-04-05");
        assertEquals("error: 查询时间范围最多为三个月。", list.lastNotification());
    }

    @Test
    public void rowClickAndResend() {
        Object failed = msg(1, "fail", "");
        Object sent = msg(2, "success", "");
        ListView list = Forms.openList(FAIL, null);
        // Clicking a row in fail state enables the resend bar, and clicking a success row disables
        // it again.
        list.clickRow(failed);
        assertTrue(list.isEnabled("resendbar"));
        list.clickRow(sent);
        assertFalse(list.isEnabled("resendbar"));
        // Grants the permission item that resend checks on the fail-message entity; without it
        // resend stops with a tip, as the next test shows.
        Platform.grant("1", FAIL, "1RGBK/0GW03Q");
        list.selectRows(failed);
        // Resending the failed row sends one message carrying its title and sets its state to
        // success.
        assertNotNull(list.operate("resend"));
        assertEquals("success: 已重发1条失败消息，请检查消息是否发送成功。", list.lastNotification());
        assertEquals("消息1", Platform.sentMessages().get(0).get("title"));
        assertEquals("success", Store.get(FAIL, failed).getString("state"));
        // Resending the row already in success state ends with the operation-failed tip.
        list.selectRows(sent);
        list.operate("resend");
        assertEquals("tip: “重发消息”操作失败。", list.lastNotification());
    }

    @Test
    public void resendNeedsPermissionAndAtMostTwentyRows() {
        // Twenty-one rows, one over the twenty-row cap that resend enforces once permission is
        // granted.
        Object[] ids = new Object[21];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = msg(i, "fail", "");
        }
        ListView list = Forms.openList(FAIL, null);
        list.selectRows(ids[0]);
        // Permission is checked first, so even a single selected row is refused without it.
        assertNull(list.operate("resend"));
        assertEquals("tip: 您没有“消息日志”的“重发”权限。", list.lastNotification());
        Platform.grant("1", FAIL, "1RGBK/0GW03Q");
        list.selectRows(ids);
        assertNull(list.operate("resend"));
        assertEquals("tip: 为保证重发消息质量，请选择不超过20条数据。", list.lastNotification());
        // Neither refusal sent a message.
        assertTrue(Platform.sentMessages().isEmpty());
    }

    @Test
    public void deleteRemovesAttachmentsAndDetailOpensForOneRow() {
        // Two attachments are registered so the delete can be seen removing u1 and keeping u2.
        Platform.attachments().put("u1", "a.txt");
        Platform.attachments().put("u2", "b.txt");
        Object withFiles = msg(1, "fail", "{\"attachmentUrls\":[\"u1\"]}");
        // Here attachmentUrls is a string rather than an array; deleting this row returns null and
        // u2 stays.
        Object broken = msg(2, "fail", "{\"attachmentUrls\":\"u2\"}");
        Object plain = msg(3, "fail", "");
        ListView list = Forms.openList(FAIL, null);
        list.selectRows(broken);
        assertNull(list.operate("delete"));
        list.selectRows(withFiles);
        // The array form is read, u1 is removed, and two of the three rows remain.
        assertTrue(list.operate("delete").isSuccess());
        assertEquals(Collections.singleton("u2"), Platform.attachments().keySet());
        assertEquals(2, list.rows().size());
        // Detail needs exactly one selected row; after the delete none is selected, so the tip
        // reports zero.
        list.itemClick("detailbar");
        assertEquals("tip: 请选择一行数据，当前已选择0行。", list.lastNotification());
        list.selectRows(plain);
        list.itemClick("detailbar");
        FormView detail = list.lastShownForm();
        assertEquals("msg_detail", detail.getFormShowParameter().getFormId());
        assertEquals("消息3", detail.getValue("title"));
        // A hyperlink click opens the detail for its row without that row being selected.
        list.clickHyperlink(broken);
        assertEquals("消息2", list.lastShownForm().getValue("title"));
    }
}

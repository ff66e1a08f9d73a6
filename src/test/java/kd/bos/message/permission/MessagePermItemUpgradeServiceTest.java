/*
 * Tests MessagePermItemUpgradeService by setting up grants through Platform, running the service
 * once through upgrade(), and checking the result and the grants that follow. The first case saves
 * the admin entry row and expects success, and the second leaves that row out and expects failure
 * with no grant added.
 */
package kd.bos.message.permission;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.permission.constant.PermApiConst;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.standin.Platform;
import org.junit.Before;
import org.junit.Test;

public class MessagePermItemUpgradeServiceTest {

    /**
     * The second test expects no admin entry row, so a row saved by the first test must not still
     * be there when it runs.
     */
    @Before
    public void setUp() {
        Platform.reset();
    }

    private static UpgradeResult upgrade() {
        return new MessagePermItemUpgradeService().afterExecuteSqlWithResult("1.0", "1", "sys", "a.sql");
    }

    @Test
    public void appendsTheNewItemToHoldersOfTheOldAndTheAdminRole() {
        DynamicObject adminEntry = new DynamicObject("perm_adminentry", null);
        adminEntry.set("id", PermApiConst.THREE_STRATEGY_1_ADMIN_ENTRYID);
        SaveServiceHelper.save(new DynamicObject[] {adminEntry});
        Platform.grant("7", "msg_type", "47150e89000000ac");
        UpgradeResult result = upgrade();
        assertTrue(result.isSuccess());
        assertEquals("【追加“消息设置”的权限项-升级程序】升级执行完毕", result.getLog());
        // User 7 gets the new item on msg_type, where it held item 47150e89000000ac, but not on
        // msg_channel, where it held nothing.
        assertTrue(Platform.hasGrant("7", "msg_type", "0=KX5+QVF5+R"));
        assertFalse(Platform.hasGrant("7", "msg_channel", "0=KX5+QVF5+R"));
        assertTrue(Platform.hasGrant("role:1", "msg_tplscene", "0=KX5+QVF5+R"));
    }

    @Test
    public void aMissingAdminRoleEntryGivesTheErrorInfo() {
        Platform.grant("7", "msg_type", "47150e89000000ac");
        UpgradeResult result = upgrade();
        assertFalse(result.isSuccess());
        assertEquals("admin role entry not found: 1\n", result.getErrorInfo());
        assertEquals("warning", result.getEl());
        // A failed upgrade adds no grant, even to a user who holds the old item.
        assertFalse(Platform.hasGrant("7", "msg_type", "0=KX5+QVF5+R"));
    }
}

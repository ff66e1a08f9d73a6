/*
 * Adds permission items for the message channel, type, template and template-scene keys as a
 * post-SQL upgrade step. afterExecuteSqlWithResult passes the static mapping table and an empty
 * StringBuilder to PermissionServiceHelper.appendPermItemAuthUpgrade. It then turns the returned
 * PermResult into an UpgradeResult, copying the builder's text into the error info when the result
 * is not ok. An exception thrown on the way is rethrown as a KDBizException whose message is a
 * localized prefix followed by the frames written by printMyStackTrace.
 */
package kd.bos.message.permission;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.permission.constant.PermApiConst;
import kd.bos.permission.model.PermResult;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * 权限项升级，增加消息设置功能的权限项
 */
public class MessagePermItemUpgradeService implements IUpgradeService {
    /**
     * Resource project name passed to every ResManager lookup in this class.
     */
    private static final String BOS_MESSAGE_FORMPLUGIN = "bos-message-formplugin";
    /**
     * Rows are handed unchanged to the permission helper; each filled row holds a key, a string
     * value, the same key again, another string value, and a Long array with
     * PermApiConst.THREE_STRATEGY_1_ADMIN_ENTRYID.
     */
    private static List<Object[]> oldEntPermItemNewMapList = Arrays.asList(
            new Object[]{"msg_channel", "47150e89000000ac", "msg_channel", "0=KX5+QVF5+R", new Long[]{PermApiConst.THREE_STRATEGY_1_ADMIN_ENTRYID}},
            new Object[]{"msg_type", "47150e89000000ac", "msg_type", "0=KX5+QVF5+R", new Long[]{PermApiConst.THREE_STRATEGY_1_ADMIN_ENTRYID}},
            new Object[]{"msg_template", "47150e89000000ac", "msg_template", "0=KX5+QVF5+R", new Long[]{PermApiConst.THREE_STRATEGY_1_ADMIN_ENTRYID}},
            new Object[]{"msg_tplscene", "47150e89000000ac", "msg_tplscene", "0=KX5+QVF5+R", new Long[]{PermApiConst.THREE_STRATEGY_1_ADMIN_ENTRYID}},
            new Object[]{}
    );

    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        // Set before the work starts, so the level stays "warning" on both the success and failure
        // paths.
        result.setEl("warning");
        try {
            result.setLog(ResManager.loadKDString("【追加“消息设置”的权限项-升级程序】升级开始", "MessagePermItemUpgradeService_0", BOS_MESSAGE_FORMPLUGIN));
            // Filled by the helper with process text; it is read only when the helper's result is
            // not ok.
            StringBuilder pProcessInfo = new StringBuilder();
            PermResult upgradeResult = PermissionServiceHelper.appendPermItemAuthUpgrade(oldEntPermItemNewMapList, pProcessInfo);
            if (upgradeResult.isOk()) {
                result.setSuccess(true);
            } else {
                result.setSuccess(false);
                result.setErrorInfo(pProcessInfo.toString());
            }
            result.setLog(ResManager.loadKDString("【追加“消息设置”的权限项-升级程序】升级执行完毕", "MessagePermItemUpgradeService_1", BOS_MESSAGE_FORMPLUGIN));
            return result;
        } catch (Exception e) {
            result.setErrorInfo(e.getMessage());
            result.setSuccess(false);
            String errorInfo = ResManager.loadKDString("【追加“消息设置”的权限项-升级程序】升级执行异常", "MessagePermItemUpgradeService_2", BOS_MESSAGE_FORMPLUGIN);
            throw new KDBizException(errorInfo + printMyStackTrace(e));
        }
    }

    private String printMyStackTrace(Exception e) {
        StackTraceElement[] stackElements = e.getStackTrace();
        StringBuilder sb = new StringBuilder();
        if (null != stackElements) {
            for (int i = 0; i < stackElements.length; i++) {
                sb.append(stackElements[i].getClassName());
                sb.append('.').append(stackElements[i].getMethodName());
                sb.append("(").append(stackElements[i].getFileName()).append(':');
                sb.append(stackElements[i].getLineNumber());
                sb.append(")\n");
            }
        }
        return sb.toString();
    }
}

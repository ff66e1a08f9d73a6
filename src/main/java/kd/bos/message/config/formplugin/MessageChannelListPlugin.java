/*
 * Drives the message channel list: it hides the sysnotice channel, keeps channels that
 * MessageChannels resolves from being deleted, and finishes enable, disable and delete actions
 * after they run. Row clicks only switch the delete button on or off. beforeDoOperation is what
 * actually blocks an action: it cancels a delete when any selected row resolves to a
 * MessageChannels value, and it cancels enabling the kingdee_sky channel while its mobileappconfig
 * is empty. afterDoOperation then sends successful deletes to deleteChannel, which refreshes the
 * caches and writes an operation log. It sends enable and disable to enableChannel, which writes
 * the flag, refreshes the list and shows a notice.
 */
package kd.bos.message.config.formplugin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IConfirmCallBack;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.IListView;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.message.api.MessageChannels;
import kd.bos.message.channel.MessageChannelUtils;
import kd.bos.message.channel.cache.MsgServiceCache;
import kd.bos.message.utils.MessageUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class MessageChannelListPlugin extends AbstractListPlugin implements IConfirmCallBack {

    /**
     * Entity key used both to load channel records in beforeDoOperation and as the entity name on
     * operation log entries.
     */
    private static final String MSG_CHANNEL = "msg_channel";

    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        // 列表中不显示sysnotice渠道
        List<QFilter> filters = new ArrayList<>();
        // The channel is matched by its number field only, so a channel numbered sysnotice is
        // hidden whatever its name or state.
        filters.add(new QFilter("number", "!=", "sysnotice"));
        e.setCustomQFilters(filters);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
    }

    @Override
    public void listRowClick(ListRowClickEvent evt) {
        ListSelectedRow lsr = evt.getCurrentListSelectedRow();
        if (lsr != null) {
            String number = lsr.getNumber();
            // Only the clicked row decides the button state, so with several rows selected the
            // button shows the last click; beforeDoOperation still checks every selected row on
            // delete.
            if (MessageChannels.getChannelValueOf(number) != null) {
                // 预置禁止删除
                this.getView().setEnable(Boolean.FALSE, "baritedelete");
            } else {
                this.getView().setEnable(Boolean.TRUE, "baritedelete");
            }
        }
    }

    /**
     * 刷新列表并移除选中数据
     */
    private void refresh() {
        IListView listView = (IListView) getView();
        // Clearing the selection before the refresh means stale selected rows are not still
        // referenced once the list reloads.
        listView.clearSelection();
        listView.refresh();
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        FormOperate entityOperation = ((FormOperate) args.getSource());
        String operateKey = entityOperation.getOperateKey();
        if ("delete".equals(operateKey)) {
            // 预置渠道不允许删除
            ListSelectedRowCollection collection = args.getListSelectedData();
            // The first resolved number cancels the whole operation and returns, so in a mixed
            // selection no channel is deleted.
            for (ListSelectedRow listSelectedRow : collection) {
                MessageChannels messageChannels = MessageChannels.getChannelValueOf(listSelectedRow.getNumber());
                if (messageChannels != null) {
                    args.setCancel(true);
                    getView().showTipNotification(
                            ResManager.loadKDString("预置渠道不能删除。", "MessageChannelListPlugin_5", "bos-message-formplugin", new Object[0]));
                    return;
                }
            }
        } else if ("enable".equals(operateKey)) {
            // 启用指定渠道拦截
            ListSelectedRowCollection listSelectedData = entityOperation.getListSelectedData();
            // Only the first selected row is loaded and checked, and its primary key is cast to
            // Long.
            ListSelectedRow listSelectedRow = listSelectedData.get(0);
            QFilter[] filters = new QFilter[]{new QFilter("id", "=", (Long) listSelectedRow.getPrimaryKeyValue())};
            DynamicObject[] channelObjects = BusinessDataServiceHelper.load(MSG_CHANNEL, "id, number, mobileappconfig", filters);
            if (channelObjects != null && channelObjects.length > 0) {
                DynamicObject msgChannel = channelObjects[0];
                String number = msgChannel.getString("number");
                String mobileAppConfig = msgChannel.getString("mobileappconfig");
                // The block applies only when the number is exactly kingdee_sky and
                // mobileappconfig is empty; other channels pass through unchecked.
                if ("kingdee_sky".equals(number) && MessageUtils.isEmpty(mobileAppConfig)) {
                    getView().showTipNotification(
                            ResManager.loadKDString("不能启用。公有云企业微信未完成配置，请联系企业微信管理员。", "MessageChannelPlugin_6", "bos-message-formplugin", new Object[0]),
                            3000
                    );
                    args.setCancel(true);
                }
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        String operateKey = args.getOperateKey();
        // A delete is matched case-insensitively and only when the operation succeeded; enable and
        // disable are handled whatever the operation result, because enableChannel writes the
        // state itself.
        if ("delete".equalsIgnoreCase(operateKey) && args.getOperationResult().isSuccess()) {
           // 删除系统业务主键对应的渠道
            deleteChannel(args);
        } else if ("enable".equals(operateKey) || "disable".equals(operateKey)) {
            enableChannel(operateKey, args);
        }
    }

    /**
     * Writes the enabled flag for the first selected row through MessageUtils.setEnable and
     * reports the outcome. A false return shows the "already enabled/disabled" notice instead of
     * the success notice.
     */
    private void enableChannel(String operateKey, AfterDoOperationEventArgs args) {
        FormOperate entityOperation = ((FormOperate) args.getSource());
        // 列表选中单据行，是一个集合对象
        ListSelectedRowCollection listSelectedData = entityOperation.getListSelectedData();
        if (listSelectedData == null || listSelectedData.isEmpty())
            return;
        boolean isEnableOperation = "enable".equals(operateKey);
        // The disable texts are the defaults and are replaced when the operation is enable, so
        // each path picks exactly one pair.
        String notification1 = ResManager.loadKDString("禁用成功。", "MessageChannelListPlugin_2", "bos-message-formplugin", new Object[0]);
        String notification2 = ResManager.loadKDString("选中的渠道已禁用。", "MessageChannelListPlugin_4", "bos-message-formplugin", new Object[0]);
        if (isEnableOperation) {
            notification1 = ResManager.loadKDString("启用成功。", "MessageChannelListPlugin_1", "bos-message-formplugin", new Object[0]);
            notification2 = ResManager.loadKDString("选中的渠道已启用。", "MessageChannelListPlugin_3", "bos-message-formplugin", new Object[0]);
        }

        ListSelectedRow listSelectedRow = listSelectedData.get(0);
        boolean isSuccess = MessageUtils.setEnable(listSelectedRow.getPrimaryKeyValue(), isEnableOperation);
        if (isSuccess) {
            // 启用渠道后，需要添加渠道内容
            if (isEnableOperation) {
                // This extra step runs only after a successful enable, never after a disable.
                MessageUtils.wrapYunzhijiaChannel(listSelectedRow.getPrimaryKeyValue(), null);
            }

            // The list reloads only on success, so a failed toggle leaves the list and selection
            // as they were.
            refresh();
            getView().showSuccessNotification(notification1);
        } else {
            getView().showTipNotification(notification2);
        }
    }

    /**
     * 删除系统业务主键对应的渠道
     */
    private void deleteChannel(AfterDoOperationEventArgs args) {
        // Runs once per deleted row after the delete has succeeded, so the cache refresh and log
        // write follow the database change.
        FormOperate entityOperation = ((FormOperate) args.getSource());
        // 列表选中单据行，是一个集合对象
        ListSelectedRowCollection listSelectedData = entityOperation.getListSelectedData();
        if (listSelectedData == null || listSelectedData.isEmpty())
            return;

        for (ListSelectedRow listSelectedRow : listSelectedData) {
            // 渠道主键
            Object id = listSelectedRow.getPrimaryKeyValue();
            // 渠道标识
            String channelNumber = listSelectedRow.getNumber();
            // 渠道名称
            String channelName = listSelectedRow.getName();

            // 渠道删除后再更新消息渠道缓存
            MessageChannelUtils.updateMsgChannelTagKeyInCache();
            // Passing true for this channel number refreshes its cache entry after deletion, so
            // later lookups by number do not find the removed channel.
            MsgServiceCache.refreshMsgChannelCacheInfo(channelNumber, true);

            // 写操作日志
            MessageUtils.addOperateLog(
                    MSG_CHANNEL, ResManager.loadKDString("删除消息渠道", "MessageChannelListPlugin_0", "bos-message-formplugin", new Object[0]),
                    String.format(ResManager.loadKDString("%s删除成功", "MessageChannelListPlugin_9", "bos-message-formplugin", new Object[0]), channelName));
        }
    }

}

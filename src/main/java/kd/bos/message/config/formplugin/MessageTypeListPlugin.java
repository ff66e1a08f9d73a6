/*
 * Controls the delete button of the message type list and follows up Delete operations. Clicking a
 * row loads that type's ispreinsdata flag and disables the delete button for preinstalled types,
 * enabling it otherwise or when no row is current. After a Delete, a successful result removes the
 * menu configs tied to the deleted type ids, clears the menu-config cache and logs success; a
 * failed result only logs failure, with one bill number from the result in both cases.
 */
package kd.bos.message.config.formplugin;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.Delete;
import kd.bos.form.IConfirmCallBack;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.message.channel.cache.MsgServiceCacheHelper;
import kd.bos.message.utils.MessageUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

/**
 * 消息类型列表插件
 * 
 */
public class MessageTypeListPlugin extends AbstractListPlugin implements IConfirmCallBack {

	/**
	 * Key of the toolbar item whose enabled state row clicks toggle.
	 */
	private static final String DELETEBTN = "baritedelete";

	/**
	 * 行点击事件
	 */
	@Override
	public void listRowClick(ListRowClickEvent evt) {
		ListSelectedRow row = evt.getCurrentListSelectedRow(); 
		// With no current row the button is re-enabled, so an earlier preinstalled selection does
		// not leave it disabled.
		if (row == null) {
			this.getView().setEnable(Boolean.TRUE, new String[] { DELETEBTN });
			return;
		}
		Long id = (Long) row.getPrimaryKeyValue();


		// The filter holds a single id, so the loop sees at most one record, and a preinstalled
		// match disables deletion.
		QFilter[] filters = new QFilter[] { new QFilter("id", "in", id) };
		DynamicObject[] typeObjects = BusinessDataServiceHelper.load("msg_type",
				"id, ispreinsdata", filters);
		boolean isPreinsdata = false;
		for (int i = 0; i < typeObjects.length; i++) {
			DynamicObject typeObject = typeObjects[i];
			if (typeObject.getBoolean("ispreinsdata")) {
				isPreinsdata = true;
				break;
			}
		}

		if (isPreinsdata) {
			this.getView().setEnable(Boolean.FALSE, new String[] { DELETEBTN });
		} else {
			this.getView().setEnable(Boolean.TRUE, new String[] { DELETEBTN });
		}

		// The base handler runs only after the button state is set.
		super.listRowClick(evt);
	}

	/**
	 * 操作后事件 操作成功与否记录日志
	 */
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		if (args.getSource() instanceof Delete) {
			Map<Object, String> map = args.getOperationResult().getBillNos();
			// An empty bill-number map returns before any cleanup or logging.
			if (map.isEmpty()) {
				return;
			}

			// Only the first entry's number is logged, even when several types were deleted.
			String number = map.entrySet().iterator().next().getValue();
			// 删除消息类型功能
			String operateName = ResManager.loadKDString("删除消息类型", "MessageTypeListPlugin_0",
					"bos-message-formplugin",
					new Object[0]);
			if (args.getOperationResult().isSuccess()) {
				// Ids of the types actually deleted; menu configs whose msgtypeid is in this list
				// are removed.
				List<Object> typeIds = args.getOperationResult().getSuccessPkIds();
				
				// The menu-config cache is cleared after the menu configs of the deleted types
				// are removed, so a reload in between cannot keep them cached.
				DeleteServiceHelper.delete("msg_menuconfig",
						new QFilter[] { new QFilter("msgtypeid", "in", typeIds) });
				MsgServiceCacheHelper.removeMenuConfigCache();
				
				MessageUtils.addOperateLog("msg_type", operateName,
						String.format(ResManager.loadKDString("%s删除成功", "MessageTypeListPlugin_1", "bos-message-formplugin", new Object[0]),
								number));
			} else {
				// A failed delete skips menu-config cleanup and cache clearing.
				MessageUtils.addOperateLog("msg_type", operateName,
						String.format(ResManager.loadKDString("%s删除失败", "MessageTypeListPlugin_2",
								"bos-message-formplugin", new Object[0]), number));
			}
		}
	}

}

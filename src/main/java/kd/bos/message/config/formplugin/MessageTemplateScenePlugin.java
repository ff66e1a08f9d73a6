/*
 * Validates and logs saves of message template scene records (msg_tplscene). Before a Save runs,
 * beforeDoOperation cancels it with a tip when the localized name or the trimmed number is empty,
 * or when the number holds characters other than letters, digits and underscore. After the Save,
 * afterDoOperation decides between add and update from the first key of the result's bill-number
 * map. On success it copies the create date into the modify date, and in every case it writes an
 * operate log line with the number for the matching add or update, success or failure case.
 */
package kd.bos.message.config.formplugin;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.Save;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.message.util.PluginUtil;
import kd.bos.message.utils.MessageUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 消息场景
 */
public class MessageTemplateScenePlugin extends AbstractFormPlugin
{
	
	private static final String NUMBER="number";
	private static final String NAME="name";
	
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		// Only Save operations are handled; other operations pass through with no date change and
		// no logging.
		if(args.getSource() instanceof Save) {
			Map<Object, String> map = args.getOperationResult().getBillNos();
			Object id = map.entrySet().iterator().next().getKey();
			boolean isAdd = true;
			// A first key whose string form is "0" (any case) keeps isAdd true; any other key,
			// e.g. 1024, marks an update and selects the 修改 texts below.
			if(!"0".equalsIgnoreCase(String.valueOf(id))) {
				isAdd = false;
			}
			String addName = ResManager.loadKDString("新增保存", "MessageTemplateScenePlugin_1", "bos-message-formplugin", new Object[0]);
			String updateName = ResManager.loadKDString("修改保存", "MessageTemplateScenePlugin_4", "bos-message-formplugin", new Object[0]);
			if(args.getOperationResult().isSuccess()) {
				// Only the first successful primary key is reloaded, so the date copy touches that
				// one record.
				List<Object> ids = args.getOperationResult().getSuccessPkIds();
				// 修改时间置为创建时间
				DynamicObject tplScene = BusinessDataServiceHelper.loadSingle(ids.get(0),"msg_tplscene");
				tplScene.set("modifydate",tplScene.getDate("createdate"));
				// The second save persists the copied date, and the log is written only after it.
				SaveServiceHelper.save(new DynamicObject[] {tplScene});
				
				if(isAdd) {
					// The logged number is read from the form model, not from the reloaded record.
					MessageUtils.addOperateLog("msg_tplscene", addName,String.format(ResManager.loadKDString("%s保存成功", "MessageTemplateScenePlugin_2", "bos-message-formplugin", new Object[0]),this.getModel().getValue(NUMBER)));
				}else {
					MessageUtils.addOperateLog("msg_tplscene", updateName,String.format(ResManager.loadKDString("%s修改成功", "MessageTemplateScenePlugin_5", "bos-message-formplugin", new Object[0]),this.getModel().getValue(NUMBER)));
				}
			}else {
				if(isAdd) {
					MessageUtils.addOperateLog("msg_tplscene", addName,String.format(ResManager.loadKDString("%s保存失败", "MessageTemplateScenePlugin_3", "bos-message-formplugin", new Object[0]),this.getModel().getValue(NUMBER)));
				}else {
					MessageUtils.addOperateLog("msg_tplscene", updateName,String.format(ResManager.loadKDString("%s修改失败", "MessageTemplateScenePlugin_6", "bos-message-formplugin", new Object[0]),this.getModel().getValue(NUMBER)));
				}
				
			}
		}
	}
	
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		// The number is trimmed before the checks, so a value made only of spaces counts as empty.
		String number = ((String)this.getModel().getValue(NUMBER)).trim();
		String name = ((OrmLocaleValue)this.getModel().getValue(NAME)).getLocaleValue();
		// Values are read for every operation, but the checks apply only to Save; name is checked
		// before number, so only the first missing field is reported.
		if(args.getSource() instanceof Save) {
			if(StringUtils.isEmpty(name)) {
				this.getView().showTipNotification(ResManager.loadKDString("请录入“名称”。", "MessageTemplateScenePlugin_8", "bos-message-formplugin", new Object[0]));
				args.setCancel(true);
				return;
			}
			
			if(StringUtils.isEmpty(number)) {
				this.getView().showTipNotification(ResManager.loadKDString("请录入“编码”。", "MessageTemplateScenePlugin_9", "bos-message-formplugin", new Object[0]));
				args.setCancel(true);
				return;
			}
			
			// 验证是否包含汉字之类非英文字符
			if(!this.isSpecialCharacter(number)) {
				// isSpecialCharacter has already shown its tip, so here the save is only
				// cancelled.
				args.setCancel(true);
				return;
			}
		}
	}
	
	/**
	 * 验证特殊字符
	 * @param number 编码
	 * @return 编码合法时返回true
	 */
	private boolean isSpecialCharacter(String number) {
		
		// Messages collect in a builder, and any content in it means the number failed.
		StringBuilder sb = new StringBuilder();
		
		// An empty number skips the check and counts as valid; "scene_01" matches ^[\w]+$, while
		// "scene-01" or a number with Chinese characters does not.
		if (StringUtils.isNotEmpty(number) && !PluginUtil.matchPattern("^[\\w]+$", number)) {
			sb.append(ResManager.loadKDString("消息场景\"编码\"请使用字母、数字、下划线的组合方式。 ", "MessageTemplateScenePlugin_7", "bos-message-formplugin", new Object[0]));
		}
		
		if (sb.length() > 0) {
			this.getView().showTipNotification(sb.toString());
			return false;
		}
		
		// True means the number is acceptable and the save may continue.
		return true;
		
	}

}

/*
 * Dialog form for entering a message plugin and handing it back to the form that opened it. The
 * opener passes a map under the custom parameter bizPlugin. Its bizPlugin entry fills the field
 * before binding, and its pluginType entry fills the type after binding. Confirming returns a new
 * map to the parent and closes the dialog.
 */
package kd.bos.message.config.formplugin;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;

public class MessageExternalPlugin extends AbstractFormPlugin {
	private static final String BIZPLUGIN = "bizPlugin";
	private static final String PLUGINTYPE = "pluginType";
	private static final String CONFIRMBTN = "confirmbtn";

	public void registerListener(EventObject e) {
		addClickListeners(new String[] { "confirmbtn" });
	}

	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		Object bizPlugin = getView().getFormShowParameter().getCustomParam("bizPlugin");
		if (StringUtils.isNotBlank(bizPlugin)) {
			Map<String, String> pluginInfos = (Map<String, String>) bizPlugin;
			String plugin = pluginInfos.get("bizPlugin");
			getModel().setValue("bizPlugin", plugin);
		}
	}

	public void afterBindData(EventObject e) {
		Object bizPlugin = getView().getFormShowParameter().getCustomParam("bizPlugin");
		if (StringUtils.isNotBlank(bizPlugin)) {
			Map<String, String> pluginInfos = (Map<String, String>) bizPlugin;
			String pluginType = pluginInfos.get("pluginType");
			getModel().setValue("pluginType", pluginType);
		}
	}

	public void click(EventObject evt) {
		String btnKey = ((Control) evt.getSource()).getKey().toLowerCase();
		// The key is lower-cased before this comparison, so any casing of confirmbtn matches.
		if ((btnKey != null) && (btnKey.equalsIgnoreCase("confirmbtn"))) {
			Object pluginValue = getModel().getValue("bizPlugin");
			IFormView formView = getView();
			if (StringUtils.isNotBlank(pluginValue)) {
				Map<String, String> mapData = new HashMap<>();
				mapData.put("bizPlugin", (String) pluginValue);
				// The returned type is always javaPlugin, whatever pluginType the opener passed
				// in.
				mapData.put("pluginType", "javaPlugin");
				formView.returnDataToParent(mapData);
				formView.close();
			} else {
				// A blank plugin keeps the dialog open and shows a tip for 3000 ms.
				formView.showTipNotification(ResManager.loadKDString("请填写消息插件。", "MessageExternalPlugin_0",
						"bos-message-formplugin", new Object[0]), 3000);
			}
		}
	}
}

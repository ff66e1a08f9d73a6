/*
 * Backs the message template edit form: it fills the channel and type combos, edits per-language
 * template content and business plugins through modal forms, checks the record before saving and
 * refreshes the template cache after a save succeeds. afterBindData builds the combos through
 * initData and initScene, then stores a JSON snapshot of the loaded type, channel, scene, entity
 * number and template number in the page cache under initCacheKey. propertyChanged clears the
 * scene selection whenever entity, type or channel changes, and handleSceneKeys restores the
 * original scene codes in edit mode from that snapshot. click opens the content or plugin editor,
 * and closedCallBack writes the result back into the multi-language msgtemplate value as
 * per-language JSON. After a successful save, afterSaveSuccessOperation deletes the cache keys
 * built from the snapshot and writes new ones, and afterDoOperation then drops the snapshot.
 */
package kd.bos.message.config.formplugin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Save;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.lang.Lang;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.message.api.MessageChannels;
import kd.bos.message.channel.MessageChannelUtils;
import kd.bos.message.channel.cache.MsgServiceCacheHelper;
import kd.bos.message.channel.model.MsgChannelInfo;
import kd.bos.message.mutilLange.MessageMultilangageUtils;
import kd.bos.message.util.PluginUtil;
import kd.bos.message.utils.MessageUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Registered as an F7 listener so it can filter and guard the scene selector. The button-click
 * handlers reach it through registerListener.
 */
public class MessageTemplatePlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

	private static Log logger = LogFactory.getLog(MessageTemplatePlugin.class);

	private static final String NAME = "name";

	private static final String NUMBER = "number";

	private static final String WFTASK = "wf_task";
	private static final String WF_EMAILCONTENT = "wf_emailcontent";
	/**
	 * Action ids that closedCallBack uses to tell the content editor's result from the plugin
	 * editor's result.
	 */
	private static final String TEMPLATECALLBACK = "templateCallBack";
	private static final String TEMPLATEBIZPLUGINCALLBACK = "templateBizPluginCallBack";

	private static final String SAVEOPERATION = "save";
	private static final String MSGTYPE = "msgtype";
	private static final String MSGCHANNEL = "msgchannel";
	private static final String MSGENTITY = "msgentity";
	private static final String MSGSCENE = "msgscene";
	private static final String MSGSCENEVALUE = "msgscenevalue";
	private static final String MSGSCENENAME = "msgscenename";
	private static final String SV_MSGTEMPLATE = "sv_msgtemplate";
	private static final String MSGTEMPLATE = "msgtemplate";
	private static final String BIZPLUGIN = "bizPlugin";

	private static final String TPLCONTENT = "tplContent";

	/**
	 * Page-cache key for the JSON snapshot of the values loaded in afterBindData. The JSON keys of
	 * that snapshot are the *_UP constants, ENTITYNUMBER and NUMBER.
	 */
	private static final String INITCACHEKEY = "initCacheKey";

	private static final String MSGCHANNEL_UP = "msgChannel";
	private static final String MSGTYPE_UP = "msgType";
	private static final String ENTITYNUMBER = "entityNumber";

	private static final String MSGSCENE_UP = "msgScene";

	/**
	 * Scene code given to a template that has no explicit scene. It is also the only scene that
	 * beforeDoOperation checks for duplicates.
	 */
	private static final String DEFAULT = "default";

	private static final String MSG_TEMPLATE = "msg_template";
	/**
	 * Keys inside each language's stored template JSON. Email channels write
	 * emailTitle/emailContent, and other channels write title/content. Readers accept either pair.
	 */
	private static final String EMAILTITLE = "emailTitle";
	private static final String EMAILCONTENT = "emailContent";
	private static final String CUSTOMSUBJECT = "customSubject";
	private static final String TITLE = "title";
	private static final String CONTENT = "content";

	@Override
	public void registerListener(EventObject e) {
		TextEdit tpl = this.getView().getControl(SV_MSGTEMPLATE);
		tpl.addButtonClickListener(this);

		// Registered under the lowercase key. click lowercases the control key and compares it to
		// BIZPLUGIN ignoring case, so both spellings reach the same branch.
		TextEdit bizPlugin = this.getView().getControl("bizplugin");
		bizPlugin.addButtonClickListener(this);

		BasedataEdit msgSceneValue = this.getView().getControl(MSGSCENEVALUE);
		// The scene basedata control may be absent from the layout, so the F7 listener is attached
		// only when it exists.
		if (msgSceneValue != null) {
			msgSceneValue.addBeforeF7SelectListener(this);
		}

	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {

		// Lowercased so mixed-case field keys match the lowercase constants below.
		String propertyName = e.getProperty().getName().toLowerCase();

		if (MSGENTITY.equals(propertyName)) {
			// The type combo depends on the entity, because the "task" type is offered only for
			// wf_task. So the combo is rebuilt before the scenes are reset.
			initScene();
			handleSceneKeys();
		}

		else if (MSGTYPE.equals(propertyName) || MSGCHANNEL.equals(propertyName)) {

			// Scene choices depend on entity, type and channel together, because the F7 filter
			// excludes scenes already used by other templates with the same three values. A change
			// to any of them therefore clears the selection.
			handleSceneKeys();
		}

		else if (MSGSCENEVALUE.equals(propertyName)) {
			// Joins the selected scenes into msgscene as comma-separated numbers and into
			// msgscenename as per-language comma-separated names. For example, scenes s1 "Approve"
			// and s2 "Reject" (en) give msgscene "s1,s2" and an en name of "Approve,Reject".
			DynamicObjectCollection sceneObject = (DynamicObjectCollection) this.getModel().getValue(MSGSCENEVALUE);
			StringBuilder sb = new StringBuilder();
			ILocaleString sbname = new LocaleString();
			for (int i = 0; i < sceneObject.size(); i++) {
				DynamicObject obj = sceneObject.get(i);
				DynamicObject scene = obj.getDynamicObject("fbasedataid");
				String sceneNumber = scene.getString(NUMBER);
				ILocaleString sceneNames = scene.getLocaleString(NAME);
				for (Map.Entry<String, String> entry : sceneNames.entrySet()) {
					String key = entry.getKey();
					String value = entry.getValue();
					StringBuilder newValue = new StringBuilder();
					// A language that first appears in a later scene starts from an empty string
					// rather than null. A comma is appended after every scene except the last.
					newValue.append(sbname.getItem(key) == null ? "" : sbname.getItem(key)).append(value);
					if (i == sceneObject.size() - 1) {
						sbname.setItem(key, newValue.toString());
					} else {
						sbname.setItem(key, newValue.append(',').toString());
					}
				}

				if (i == sceneObject.size() - 1) {
					sb.append(sceneNumber);
				} else {
					sb.append(sceneNumber).append(',');
				}
			}
			// An empty selection leaves both fields empty. beforeDoOperation later replaces a
			// blank scene with the default one.
			this.getModel().setValue(MSGSCENENAME, sbname);
			this.getModel().setValue(MSGSCENE, sb.toString());
		}

		else if (SV_MSGTEMPLATE.equals(propertyName)) {
			// Only a blank value has an effect: clearing the display text wipes the whole
			// multi-language template, not just the current language. Non-blank typing is not
			// copied back into msgtemplate.
			String newLocale = (String) e.getChangeSet()[0].getNewValue();
			if (StringUtils.isBlank(newLocale)) {
				this.getModel().setValue(MSGTEMPLATE, null);
			}
		}

	}

	/**
	 * Always clears the selected scene rows. In edit mode, if the current type, channel and entity
	 * number all equal the snapshot, the original msgscene codes are written back, so switching a
	 * key away and back keeps the saved scenes. A missing entity is compared as an empty string.
	 */
	private void handleSceneKeys() {
		this.getModel().setValue(MSGSCENEVALUE, null);
		OperationStatus os = this.getView().getFormShowParameter().getStatus();
		if (os == OperationStatus.EDIT) {
			String msgType = (String) this.getModel().getValue(MSGTYPE);
			String msgChannel = (String) this.getModel().getValue(MSGCHANNEL);
			String entityNumber = this.getModel().getValue(MSGENTITY) == null ? ""
					: ((DynamicObject) this.getModel().getValue(MSGENTITY)).getString(NUMBER);
			String initCacheKey = this.getPageCache().get(INITCACHEKEY);
			if (StringUtils.isNotBlank(initCacheKey)) {
				JSONObject keyMaps = JSONObject.parseObject(initCacheKey);
				if (msgType.equals(keyMaps.get(MSGTYPE_UP)) && msgChannel.equals(keyMaps.get(MSGCHANNEL_UP))
						&& entityNumber.equals(keyMaps.get(ENTITYNUMBER))) {

					String oldScene = keyMaps.getString(MSGSCENE_UP);
					this.getModel().setValue(MSGSCENE, oldScene);
				}

			}
		}

	}

	/*
	 * 校验是否存在template
	 **/
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {

		// Only Save operations are checked. The messages collect in sb, so every failed rule is
		// shown in one tip before the save is cancelled.
		if (args.getSource() instanceof Save) {
			// The trimmed code must match ^\w+$, i.e. letters, digits and underscores only.
			String number = ((String) this.getModel().getValue(NUMBER)).trim();
			String name = ((OrmLocaleValue) this.getModel().getValue(NAME)).getLocaleValue();
			StringBuilder sb = new StringBuilder();
			if (StringUtils.isBlank(number) || !PluginUtil.matchPattern("^[\\w]+$", number)) {
				sb.append(ResManager.loadKDString("“编码”应使用字母、数字、下划线的组合方式。",
						"MessageTemplatePlugin_23", "bos-message-formplugin"));
			}

			// The name in the current locale must match the name pattern. Blank names fail as
			// well.
			if (StringUtils.isBlank(name) || !PluginUtil.matchPattern("^[\\w\\u4e00-\\u9fa5-()]+$", name)) {
				sb.append(ResManager.loadKDString("“名称”应使用字母、中文、数字、下划线、括号或横线的组合方式。",
						"MessageTemplatePlugin_24", "bos-message-formplugin"));
			}
			ILocaleString msgtemplate = (ILocaleString) this.getModel().getValue(MSGTEMPLATE);
			String msgtemplateValue = SerializationUtils.toJsonString(msgtemplate);
			Object bizPlugin = this.getModel().getValue(BIZPLUGIN);

			// The template is serialized to JSON so each language's value can be scanned. msgFlag
			// stays true only when every language value is blank.
			JSONObject mObject = JSONObject.parseObject(msgtemplateValue);
			boolean msgFlag = true;
			Iterator<Map.Entry<String, Object>> it = mObject.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry<String, Object> entry = it.next();
				if (StringUtils.isNotBlank(entry.getValue())) {
					msgFlag = false;
					break;
				}
			}

			// A template must have either some content or a business plugin. A plugin alone is
			// enough.
			if (msgFlag && StringUtils.isBlank(bizPlugin)) {
				sb.append(ResManager.loadKDString("“模板内容”或者“业务插件”至少录入一种。", "MessageTemplatePlugin_25",
						"bos-message-formplugin"));
			}

			// When content exists, the current UI language must have a body. A JSON value is read
			// from content, else emailContent; a plain string counts as the body itself. For
			// example, {"title":"T","content":""} fails: the content key exists, so emailContent
			// is never consulted and the empty body triggers the tip.
			if (!msgFlag) {
				Object content = null;
				String commonlang = msgtemplate.get(Lang.get().toString());
				if (StringUtils.isNotBlank(commonlang)) {
					if (PluginUtil.isJSONObject(commonlang)) {
						Map<String, Object> map = SerializationUtils.fromJsonString(commonlang, Map.class);
						if (!map.isEmpty()) {
							content = map.containsKey(CONTENT) ? map.get(CONTENT)
									: map.get(EMAILCONTENT);
						}
					} else {
						content = commonlang;
					}
				}
				if (StringUtils.isBlank(content)) {
					sb.append(ResManager.loadKDString("请录入系统当前语种正文内容。", "MessageTemplatePlugin_34",
							"bos-message-formplugin"));
				}
			}

			// Any collected message cancels the save before scene defaults or the duplicate check
			// run.
			if (StringUtils.isNotEmpty(sb)) {
				this.getView().showTipNotification(sb.toString());
				args.setCancel(true);
				return;
			} else {
				// A blank scene is saved as the default scene with the localized "none" name,
				// matching what initScene sets on a fresh form.
				Object sceneKey = this.getModel().getValue(MSGSCENE);
				if (sceneKey == null || StringUtils.isBlank(sceneKey)) {
					this.getModel().setValue(MSGSCENE, DEFAULT);

					LocaleString nothing = new LocaleString(ResManager.loadKDString("无", "MessageTemplatePlugin_22",
							"bos-message-formplugin"));
					this.getModel().setValue(MSGSCENENAME, nothing);

				}
				// commonlang keeps a copy of the current language's template value alongside the
				// per-language field.
				this.getModel().setValue("commonlang", msgtemplate.get(Lang.get().toString()));

				// Uniqueness is checked only for the default scene, leaving the record itself out.
				// Records with explicit scenes are kept apart by excluding used scenes in the F7
				// filter instead.
				if (DEFAULT.equals(this.getModel().getValue(MSGSCENE))) {
					// Looks for another msg_template row with the same entity, type, channel and
					// the default scene, excluding this record's id. If one exists, the save is
					// cancelled.
					String entityNumber = ((DynamicObject) this.getModel().getValue(MSGENTITY)).getString(NUMBER);
					String msgType = (String) this.getModel().getValue(MSGTYPE);
					String msgChannel = (String) this.getModel().getValue(MSGCHANNEL);
					String msgScene = (String) this.getModel().getValue(MSGSCENE);
					QFilter[] filters = { new QFilter(MSGENTITY, "=", entityNumber),
							new QFilter("msgtype", "=", msgType), new QFilter("msgchannel", "=", msgChannel),
							new QFilter("msgscene", "=", msgScene),
							new QFilter("id", "!=", this.getModel().getValue("id")) };

					boolean tplExists = QueryServiceHelper.exists(MSG_TEMPLATE,
							filters);
					if (tplExists) {
						this.getView().showTipNotification(
								ResManager.loadKDString("当前实体在该“适用条件”下的模板已存在。",
										"MessageTemplatePlugin_16", "bos-message-formplugin"));
						args.setCancel(true);
						return;
					}
				}
			}
		}

	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
		// The operate key is compared ignoring case. Cache refresh and logging run only for the
		// save operation.
		if (SAVEOPERATION.equalsIgnoreCase(afterDoOperationEventArgs.getOperateKey())) {
			Map<Object, String> map = afterDoOperationEventArgs.getOperationResult().getBillNos();
			// The key of the first billNos entry is taken as the record id. A string value of "0"
			// marks the operation as an add, and anything else as a modification. This choice
			// selects the log captions.
			Object id = map.entrySet().iterator().next().getKey();
			boolean isAdd = true;
			if (!"0".equalsIgnoreCase(String.valueOf(id))) {
				isAdd = false;
			}
			String number = (String) this.getModel().getValue(NUMBER);
			String addName = ResManager.loadKDString("新增保存", "MessageTemplatePlugin_28",
					"bos-message-formplugin");
			String updateName = ResManager.loadKDString("修改保存", "MessageTemplatePlugin_29",
					"bos-message-formplugin");

			if (afterDoOperationEventArgs.getOperationResult().isSuccess()) {

				List<Object> tplIds = afterDoOperationEventArgs.getOperationResult().getSuccessPkIds();
				// 新增时将修改时间设为创建时间
				if (!tplIds.isEmpty()) {
					// A record created from an ADDNEW form is reloaded and saved a second time
					// with modifydate set to createdate.
					if (OperationStatus.ADDNEW == this.getView().getFormShowParameter().getStatus()) {

						DynamicObject tpl = BusinessDataServiceHelper.loadSingle(tplIds.get(0), MSG_TEMPLATE);
						tpl.set("modifydate", tpl.getDate("createdate"));
						SaveServiceHelper.save(new DynamicObject[] { tpl });
					}
					// The template cache is refreshed only when at least one primary key was
					// reported as saved.
					this.afterSaveSuccessOperation();
				}

				// Writes one operation-log entry of add or modify success, with the template
				// number inserted into the localized "%s" text.
				if (isAdd) {
					MessageUtils.addOperateLog(MSG_TEMPLATE, addName,
							String.format(ResManager.loadKDString("%s保存成功", "MessageTemplatePlugin_30",
									"bos-message-formplugin"), number));
				} else {
					MessageUtils.addOperateLog(MSG_TEMPLATE, updateName,
							String.format(ResManager.loadKDString("%s修改成功", "MessageTemplatePlugin_31",
									"bos-message-formplugin"), number));
				}

			} else {

				// On failure the same add or modify split logs a failure entry instead.
				if (isAdd) {
					MessageUtils.addOperateLog(MSG_TEMPLATE, addName,
							String.format(ResManager.loadKDString("%s保存失败", "MessageTemplatePlugin_32",
									"bos-message-formplugin"), number));
				} else {
					MessageUtils.addOperateLog(MSG_TEMPLATE, updateName,
							String.format(ResManager.loadKDString("%s修改失败", "MessageTemplatePlugin_33",
									"bos-message-formplugin"), number));
				}

			}

			// The snapshot is removed after every save attempt, successful or not. A later save on
			// this page deletes old cache keys only if afterBindData has stored a new snapshot.
			this.getPageCache().remove(INITCACHEKEY);
		}
	}

	@Override
	public void afterBindData(EventObject e) {
		// The combos are built first so that the values read below match the available items.
		this.initData();
		String msgType = (String) this.getModel().getValue(MSGTYPE);
		String msgChannel = (String) this.getModel().getValue(MSGCHANNEL);
		String msgScene = (String) this.getModel().getValue(MSGSCENE);
		Object entity = this.getModel().getValue(MSGENTITY);
		String number = (String) this.getModel().getValue(NUMBER);

		ILocaleString msgTemplate = (ILocaleString) this.getModel().getValue(MSGTEMPLATE);

		if (msgTemplate != null) {
			// The display field shows only the current language's value from the multi-language
			// template.
			this.getModel().setValue(SV_MSGTEMPLATE, msgTemplate.get(Lang.get().toString()));

		}

		// A snapshot is stored only when an entity is set. handleSceneKeys compares against it,
		// and afterSaveSuccessOperation builds the stale cache keys from it.
		if (entity != null) {
			JSONObject orginalFilter = new JSONObject();

			orginalFilter.put(MSGTYPE_UP, msgType);
			orginalFilter.put(MSGCHANNEL_UP, msgChannel);
			orginalFilter.put(MSGSCENE_UP, msgScene);
			orginalFilter.put(ENTITYNUMBER, ((DynamicObject) entity).getString(NUMBER));
			orginalFilter.put(NUMBER, number);

			this.getPageCache().put(INITCACHEKEY, orginalFilter.toJSONString());
		}

		// Marks the form unchanged, so the defaults and display value set during binding do not
		// count as user edits.
		this.getModel().setDataChanged(false);
	}

	@Override
	public void click(EventObject evt) {

		// Both buttons need an entity first, because each editor is opened for a specific entity
		// number.
		String key = ((Control) evt.getSource()).getKey().toLowerCase();

		DynamicObject entityObject = (DynamicObject) this.getModel().getValue(MSGENTITY);
		if (entityObject == null) {
			this.getView().showTipNotification(ResManager.loadKDString("请选择对应的实体。", "MessageTemplatePlugin_17",
					"bos-message-formplugin"));
			return;
		}

		FormShowParameter parameter = null;
		if (SV_MSGTEMPLATE.equalsIgnoreCase(key)) {

			String msgChannel = (String) this.getModel().getValue(MSGCHANNEL);

			if (StringUtils.isBlank(msgChannel)) {
				this.getView().showTipNotification(
						ResManager.loadKDString("请选择模板应用于。", "MessageTemplatePlugin_18", "bos-message-formplugin"));
				return;
			}

			String category = "";
			// The message-center channel skips the channel-config lookup, so its category stays
			// empty and it uses the non-email editor. Any other channel without a config gets the
			// same tip as a blank channel.
			if (!msgChannel.equals(MessageChannels.MC.getNumber())) {
				MsgChannelInfo channelConfig = MessageChannelUtils.getChannelConfig(msgChannel);
				if (channelConfig == null) {
					this.getView().showTipNotification(ResManager.loadKDString("请选择模板应用于。",
							"MessageTemplatePlugin_18", "bos-message-formplugin"));
					return;
				}
				category = channelConfig.getCategory();
			}

			ILocaleString msgtemplate = (ILocaleString) this.getModel().getValue(MSGTEMPLATE);
			String msgtemplateValue = SerializationUtils.toJsonString(msgtemplate);
			parameter = new FormShowParameter();
			parameter.getOpenStyle().setShowType(ShowType.Modal);
			// Email channels open wf_emailcontent. Each language's stored value is split into
			// emailTitle and emailContent maps, preferring the email keys and falling back to
			// title/content.
			if ("email".equalsIgnoreCase(category)) {
				parameter.setFormId(WF_EMAILCONTENT);
				parameter.setCaption(ResManager.loadKDString("模板内容", "MessageTemplatePlugin_4",
						"bos-message-formplugin"));
				parameter.setCustomParam("entityNumber", entityObject.getString(NUMBER));
				parameter.setCustomParam("FROM", "task");
				parameter.setCustomParam("channel", msgChannel);

				JSONObject jbObject = new JSONObject();
				ILocaleString emailTitle = new LocaleString();
				ILocaleString emailContent = new LocaleString();
				// A stored value is either a JSON object or plain text, and plain text is passed
				// as content only. For example, en {"title":"Hi","content":"Body"} becomes
				// emailTitle en "Hi" and emailContent en "Body".
				JSONObject mObject = JSONObject.parseObject(msgtemplateValue);
				for (Map.Entry<String, Object> entry : mObject.entrySet()) {
					Object value = entry.getValue();
					if (PluginUtil.isJSONObject(value)) {
						JSONObject con = JSONObject.parseObject(value.toString());
						if (null != con) {
							String content = StringUtils.isNotBlank(con.getString(EMAILCONTENT))
									? con.getString(EMAILCONTENT)
									: con.getString(CONTENT);

							String title = StringUtils.isNotBlank(con.getString(EMAILTITLE))
									? con.getString(EMAILTITLE)
									: con.getString(TITLE);

							emailContent.setItem(entry.getKey(), content);
							emailTitle.setItem(entry.getKey(), title);
						}
					} else {

						emailContent.setItem(entry.getKey(), String.valueOf(value));
					}
				}
				// Only non-empty maps are added, so the editor receives an empty JSON object when
				// there is no content yet.
				if (PluginUtil.isNotEmpty(emailTitle)) {
					jbObject.put(EMAILTITLE, emailTitle);
				}

				if (PluginUtil.isNotEmpty(emailContent)) {
					jbObject.put(EMAILCONTENT, emailContent);
				}

				parameter.setCustomParam("value", String.valueOf(jbObject));

			} else {
				// Other channels open wf_msgcontent. Its mapping mirrors the email branch with the
				// preference reversed: title/content first, then the email keys. It also asks the
				// editor to show the title.
				parameter.setFormId("wf_msgcontent");
				parameter.setCaption(ResManager.loadKDString("模板内容", "MessageTemplatePlugin_4",
						"bos-message-formplugin"));
				parameter.setCustomParam("entityNumber", entityObject.getString(NUMBER));
				parameter.setCustomParam("FROM", "task");

				JSONObject jbObject = new JSONObject();
				ILocaleString title = new LocaleString();
				ILocaleString content = new LocaleString();
				JSONObject mObject = JSONObject.parseObject(msgtemplateValue);
				for (Map.Entry<String, Object> entry : mObject.entrySet()) {
					Object value = entry.getValue();
					if (PluginUtil.isJSONObject(value)) {
						JSONObject con = JSONObject.parseObject(value.toString());
						if (null != con) {
							String contentStr = StringUtils.isNotBlank(con.getString(CONTENT))
									? con.getString(CONTENT)
									: con.getString(EMAILCONTENT);

							String titleStr = StringUtils.isNotBlank(con.getString(TITLE)) ? con.getString(TITLE)
									: con.getString(EMAILTITLE);

							content.setItem(entry.getKey(), contentStr);
							title.setItem(entry.getKey(), titleStr);
						}
					} else {

						content.setItem(entry.getKey(), String.valueOf(value));
					}
				}
				if (PluginUtil.isNotEmpty(title)) {
					jbObject.put(TITLE, title);
				}

				if (PluginUtil.isNotEmpty(content)) {
					jbObject.put(CONTENT, content);
				}
				parameter.setCustomParam("value", String.valueOf(jbObject));
				parameter.setCustomParam("showTitle", Boolean.TRUE);
				parameter.setCustomParam("channel", msgChannel);
			}

			// The callback id routes the editor's result back to the TEMPLATECALLBACK branch of
			// closedCallBack.
			parameter.setCloseCallBack(new CloseCallBack(this, TEMPLATECALLBACK));
			this.getView().showForm(parameter);
		}

		// An existing plugin setting is stored as a JSON string and handed to the editor as a Map.
		if (BIZPLUGIN.equalsIgnoreCase(key)) {
			Object bizPlugin = this.getModel().getValue(BIZPLUGIN);
			parameter = new FormShowParameter();
			parameter.getOpenStyle().setShowType(ShowType.Modal);
			parameter.setFormId("msg_plugins");
			parameter.setCaption(
					ResManager.loadKDString("消息模板插件", "MessageTemplatePlugin_26", "bos-message-formplugin"));
			if (StringUtils.isNotBlank(bizPlugin)) {
				parameter.setCustomParam(BIZPLUGIN, SerializationUtils.fromJsonString((String) bizPlugin, Map.class));
			}

			parameter.setCloseCallBack(new CloseCallBack(this, TEMPLATEBIZPLUGINCALLBACK));
			this.getView().showForm(parameter);
		}

	}

	@Override
	public void closedCallBack(ClosedCallBackEvent evt) {
		String actionId = evt.getActionId();
		Object returnData = evt.getReturnData();
		// A closed editor that returns nothing leaves the model unchanged.
		if (returnData == null) {
			return;
		}
		if (TEMPLATECALLBACK.equalsIgnoreCase(actionId)) {
			String content = null;
			Map<String, Object> dataMap = (Map<String, Object>) returnData;
			// If customSubject is present, its string is the whole result, and a blank value
			// clears the template. Otherwise a non-empty map is serialized to JSON.
			if (dataMap.containsKey(CUSTOMSUBJECT)) {
				if (StringUtils.isNotBlank((String) dataMap.get(CUSTOMSUBJECT))) {
					content = (String) dataMap.get(CUSTOMSUBJECT);
				}
			} else if (!dataMap.isEmpty()) {
				content = SerializationUtils.toJsonString(returnData);
			}
			ILocaleString msgTemplate = new LocaleString();
			boolean emailFlag = false;
			if (StringUtils.isNotBlank(content)) {
				JSONObject jsonObject = JSONObject.parseObject(content);
				JSONObject titleObj = new JSONObject();
				JSONObject contentObj = new JSONObject();
				if (null != jsonObject) {
					// The presence of either email key selects email mode, so the stored
					// per-language JSON uses emailTitle/emailContent. Otherwise it uses
					// title/content.
					if (jsonObject.containsKey(EMAILTITLE) || jsonObject.containsKey(EMAILCONTENT)) {
						emailFlag = true;
						contentObj = jsonObject.getJSONObject(EMAILCONTENT);
						titleObj = jsonObject.getJSONObject(EMAILTITLE);
					} else {
						emailFlag = false;
						contentObj = jsonObject.getJSONObject(CONTENT);
						titleObj = jsonObject.getJSONObject(TITLE);
					}

				}

				// Titles are merged first and contents second into the same per-language JSON
				// entries.
				msgTemplate = getMsgTemplate(msgTemplate, titleObj, emailFlag, TITLE);
				msgTemplate = getMsgTemplate(msgTemplate, contentObj, emailFlag, CONTENT);

			}

			// The whole template is replaced, so languages absent from the editor's result are
			// dropped. With no content, an empty LocaleString is written.
			this.getModel().setValue(MSGTEMPLATE, msgTemplate);

			this.getModel().setValue(SV_MSGTEMPLATE, msgTemplate.getItem(Lang.get().toString()));
		}
		if (TEMPLATEBIZPLUGINCALLBACK.equals(actionId)) {
			// The plugin editor's map is stored back as a JSON string, which is the form that
			// click deserializes.
			Map<String, String> dataMap = (Map<String, String>) returnData;
			this.getModel().setValue(BIZPLUGIN, SerializationUtils.toJsonString(dataMap));
		}

	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent evt) {
		Object msgEntity = this.getModel().getValue(MSGENTITY);
		String msgType = (String) this.getModel().getValue(MSGTYPE);
		String msgChannel = (String) this.getModel().getValue(MSGCHANNEL);
		String msgScene = (String) this.getModel().getValue(MSGSCENE);

		// Entity, type and channel are required in that order. The first missing one shows its tip
		// and cancels the selector.
		if (msgEntity == null) {
			this.getView().showTipNotification(
					ResManager.loadKDString("请填写业务实体。", "MessageTemplatePlugin_19", "bos-message-formplugin"));
			evt.setCancel(true);

		} else if (msgType == null || StringUtils.isBlank(msgType)) {
			this.getView().showTipNotification(
					ResManager.loadKDString("请填写适用类型。", "MessageTemplatePlugin_20", "bos-message-formplugin"));
			evt.setCancel(true);
		} else {

			if (msgChannel == null || StringUtils.isBlank(msgChannel)) {
				this.getView().showTipNotification(
						ResManager.loadKDString("请选择模板应用于。", "MessageTemplatePlugin_21", "bos-message-formplugin"));
				evt.setCancel(true);
			} else {

				FormShowParameter showParameter = evt.getFormShowParameter();
				if (showParameter instanceof ListShowParameter) {

					String entityNumber = ((DynamicObject) this.getModel().getValue(MSGENTITY)).getString(NUMBER);

					ListShowParameter listShowParameter = (ListShowParameter) showParameter;
					// The selector allows several scenes. The list is limited to scenes of this
					// entity whose numbers are not used by another template with the same entity,
					// type and channel.
					listShowParameter.setCustomParam("sceneF7MultiSelect", Boolean.TRUE);
					QFilter f = new QFilter("entitynumber", "=", entityNumber);
					List<Object> sceneList = wrapQFilters4TemplateScene(msgEntity, msgType, msgChannel, msgScene);

					// The "not in" clause is added only for a non-empty list.
					if (sceneList.size() != 0) {
						f = f.and("number", "not in", sceneList);
					}
					listShowParameter.getListFilterParameter().setFilter(f);
				}

			}
		}

	}

	private void afterSaveSuccessOperation() {

		// First deletes the cache entries for the values loaded at bind time, so a changed type,
		// channel, scene or number leaves no stale entry. The keys are one per original scene plus
		// one by template number. For example, scenes "s1,s2" with number "T1" give three keys.
		String initCacheKey = this.getPageCache().get(INITCACHEKEY);
		if (initCacheKey != null) {

			JSONObject orginalFilter = JSONObject.parseObject(initCacheKey);
			String[] orginalScene = orginalFilter.getString(MSGSCENE_UP).split(",");
			String orginalChannel = orginalFilter.getString(MSGCHANNEL_UP);
			String orginalType = orginalFilter.getString(MSGTYPE_UP);
			String orginalEntity = orginalFilter.getString(ENTITYNUMBER);
			JSONArray cacheKeys = new JSONArray();

			for (int i = 0; i < orginalScene.length; i++) {
				String k = MsgServiceCacheHelper.getTemplateCacheKey(orginalType, orginalChannel, orginalScene[i],
						orginalEntity);
				cacheKeys.add(k);
			}

			if (StringUtils.isNotBlank(orginalFilter.getString(NUMBER))) {
				String k = MsgServiceCacheHelper
						.getTemplateCacheKey(orginalFilter.getString(NUMBER));
				cacheKeys.add(k);
			}

			String[] deleteCacheKeys = cacheKeys.toArray(new String[] {});
			MsgServiceCacheHelper.deleteCache(deleteCacheKeys);
			logger.info("修改状态下删除的key--" + Arrays.toString(deleteCacheKeys));
		}

		String bizPlugin = (String) this.getModel().getValue(BIZPLUGIN);
		String entityNumber = ((DynamicObject) this.getModel().getValue(MSGENTITY)).getString(NUMBER);
		String msgType = (String) this.getModel().getValue(MSGTYPE);
		String msgChannel = (String) this.getModel().getValue(MSGCHANNEL);
		String msgScene = (String) this.getModel().getValue(MSGSCENE);
		String templateNumber = (String) this.getModel().getValue(NUMBER);
		ILocaleString msgTpl = (ILocaleString) this.getModel().getValue(MSGTEMPLATE);

		ILocaleString tplContent = new LocaleString();

		// Copies every language into a new LocaleString so that adding commonlang does not change
		// the model's msgtemplate.
		for (String langKey : msgTpl.keySet()) {
			tplContent.put(langKey, msgTpl.get(langKey));
		}

		tplContent.put("commonlang", msgTpl.get(Lang.get().toString()));
		// The same payload (content JSON, plugin and template number) is cached once per scene and
		// once more under the template number.
		Map<String, Object> cacheData = new HashMap<>();
		cacheData.put(TPLCONTENT, SerializationUtils.toJsonString(tplContent));
		cacheData.put(BIZPLUGIN, bizPlugin);
		cacheData.put("tplNumber", templateNumber);
		// msgScene is non-blank here, because beforeDoOperation set the default for a blank scene
		// before saving.
		String[] sceneArray = msgScene.split(",");
		for (String scene : sceneArray) {
			MsgServiceCacheHelper.putTemplateCache(msgType, msgChannel, scene, entityNumber,
					SerializationUtils.toJsonString(cacheData));
		}
		if (StringUtils.isNotBlank(templateNumber)) {
			MsgServiceCacheHelper.putTemplateCache(templateNumber, SerializationUtils.toJsonString(cacheData));
		}

	}

	private void initData() {
		QFilter f1 = null;
		QFilter f2 = null;
		DynamicObject[] channelObjects = null;
		try {
			// Only enabled channels are loaded, excluding sysnotice. A failed load is logged, and
			// the combo then holds only the message-center item.
			f1 = new QFilter("enable", "=", Boolean.TRUE);
			f2 = new QFilter("number", "!=", "sysnotice");
			channelObjects = BusinessDataServiceHelper.load("msg_channel", "name, number", new QFilter[] { f1, f2 });
		} catch (Exception e) {
			logger.info("initdata queryDataIsFail-channel");
		}
		List<ComboItem> comboItems = null;

		if (channelObjects != null && channelObjects.length > 0) {
			comboItems = new ArrayList<ComboItem>(channelObjects.length);
			for (DynamicObject channelObj : channelObjects) {
				LocaleString name = MessageMultilangageUtils
						.swithLocaleStringFromOrm(channelObj.getLocaleString(NAME));
				String number = channelObj.getString(NUMBER);
				comboItems.add(new ComboItem(name, number));
			}
		} else {
			comboItems = new ArrayList<ComboItem>(0);
		}

		// The message-center channel is always added as the last item, whether or not any channels
		// loaded.
		comboItems.add(new ComboItem(new LocaleString(
				ResManager.loadKDString("消息中心", "MessageTemplatePlugin_27", "bos-message-formplugin")),
				MessageChannels.MC.getNumber()));

		((ComboEdit) this.getControl(MSGCHANNEL)).setComboItems(comboItems);

		initScene();

	}

	private void initScene() {

		// A blank scene becomes the default scene with the "none" name.
		Object sceneKey = this.getModel().getValue(MSGSCENE);
		if (sceneKey == null || StringUtils.isBlank(sceneKey)) {
			this.getModel().setValue(MSGSCENE, DEFAULT);
			LocaleString nothing = new LocaleString(
					ResManager.loadKDString("无", "MessageTemplatePlugin_22", "bos-message-formplugin"));
			this.getModel().setValue(MSGSCENENAME, nothing);
		}

		DynamicObject[] typeDatas = null;
		try {
			// All message types are listed except "task", which is offered only when the entity is
			// wf_task. If the load fails or returns nothing, the type combo keeps its previous
			// items.
			typeDatas = BusinessDataServiceHelper.load("msg_type", "number, name", null);
		} catch (Exception e) {
			logger.info("initscene queryDataIsFail-type");
		}

		if (typeDatas != null && typeDatas.length > 0) {
			List<ComboItem> comboItems = new ArrayList<ComboItem>();
			Object entityObject = this.getModel().getValue(MSGENTITY);
			for (DynamicObject typeData : typeDatas) {
				String number = typeData.getString(NUMBER);
				LocaleString name = MessageMultilangageUtils
						.swithLocaleStringFromOrm(typeData.getLocaleString(NAME));
				if ("task".equalsIgnoreCase(number)) {
					if (entityObject != null) {
						if (((DynamicObject) entityObject).getString(NUMBER).equalsIgnoreCase(WFTASK)) {
							comboItems.add(new ComboItem(name, number));
						}
					}
				} else {
					comboItems.add(new ComboItem(name, number));
				}
			}
			((ComboEdit) this.getControl(MSGTYPE)).setComboItems(comboItems);
		}

	}

	// 查询已经存在的适用条件
	private List<Object> wrapQFilters4TemplateScene(Object msgEntity, String msgType, String msgChannel,
			String msgScene) {
		// Collects the distinct scene codes used by other templates with the same entity, type and
		// channel. In edit mode the record's own row is excluded by id.
		OperationStatus os = this.getView().getFormShowParameter().getStatus();
		List<Object> sceneList = new ArrayList<Object>();
		String entityNumber = ((DynamicObject) msgEntity).getString(NUMBER);

		QFilter f1 = new QFilter("msgentity", "=", entityNumber);
		QFilter f2 = new QFilter(MSGTYPE, "=", msgType);
		QFilter f3 = new QFilter(MSGCHANNEL, "=", msgChannel);
		DynamicObject[] tplObjectList = null;

		if (os == OperationStatus.EDIT) {
			QFilter f4 = new QFilter("id", "!=", this.getModel().getValue("id"));
			tplObjectList = BusinessDataServiceHelper.load("msg_template", "id, msgscene",
					new QFilter[] { f1, f2, f3, f4 });
		} else {
			tplObjectList = BusinessDataServiceHelper.load("msg_template", "id, msgscene",
					new QFilter[] { f1, f2, f3 });
		}

		if (tplObjectList != null && tplObjectList.length != 0) {

			for (DynamicObject tpl : tplObjectList) {
				// Each stored msgscene is a comma-separated list. For example, other templates
				// with "s1,s2" and "s2,s3", while editing a record with scene "s3", return [s1,
				// s2].
				String[] scenes = tpl.getString(MSGSCENE).split(",");
				for (String s : scenes) {
					if (!sceneList.contains(s)) {
						// With no current scene nothing is excluded. In edit mode, the current
						// record's own scene codes are not excluded either.
						if (msgScene != null) {
							if (os == OperationStatus.EDIT) {
								if (!Arrays.asList(msgScene.split(",")).contains(s)) {
									sceneList.add(s);
								}
							} else {
								sceneList.add(s);
							}

						}

					}
				}
			}
		}

		return sceneList;
	}

	/**
	 * Merges one part (title or content) into the per-language JSON already in msgTemplate. Blank
	 * values are skipped, so a language with only content gets no title key. For example, titleObj
	 * {"en":"Hi"} then contentObj {"en":"Body"} in non-email mode give en =
	 * {"title":"Hi","content":"Body"}.
	 */
	private ILocaleString getMsgTemplate(ILocaleString msgTemplate, JSONObject obj, boolean emailFlag, String itemKey) {
		if (null != obj) {
			Iterator<Map.Entry<String, Object>> it = obj.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry<String, Object> entry = it.next();
				if (StringUtils.isNotBlank(entry.getValue())) {
					JSONObject jsonObj = new JSONObject();
					String langJson = msgTemplate.getItem(entry.getKey());
					if (StringUtils.isNotBlank(langJson)) {
						jsonObj = JSONObject.parseObject(langJson);
					}
					if (emailFlag) {
						jsonObj.put(itemKey.equals(TITLE) ? EMAILTITLE : EMAILCONTENT, entry.getValue());
					} else {
						jsonObj.put(itemKey.equals(TITLE) ? TITLE : CONTENT, entry.getValue());
					}
					msgTemplate.setItem(entry.getKey(), jsonObj.toString());
				}
			}
		}
		return msgTemplate;
	}

}

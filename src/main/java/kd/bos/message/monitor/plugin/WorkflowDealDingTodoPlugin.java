package kd.bos.message.monitor.plugin;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.message.channel.cache.MsgServiceCache;
import kd.bos.message.channel.model.MsgChannelInfo;
import kd.bos.message.service.utils.AccessTokenUtils;
import kd.bos.message.service.utils.DingdingProcessInstanceUtils;
import kd.bos.message.service.utils.DingdingTodoUtils;
import kd.bos.message.service.utils.TodoResult;
import kd.bos.message.service.utils.TodoStatus;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class WorkflowDealDingTodoPlugin extends AbstractFormPlugin {

	private static Log logger = LogFactory.getLog(WorkflowDealDingTodoPlugin.class);

	/**
	 * Entity holding one row per synced item, linking the platform's taskid and procinstid to the
	 * remote dprocinstid and dtodoid; every load, update and delete here targets it.
	 */
	private static final String DINGTODO = "wf_msg_dingtodo";

	// 处理待办
	private static final String BTN_DEAL = "dealtodo";
	// 获取状态
	private static final String BTN_GETSTATE = "gettodo";
	// 删除待办
	private static final String BTN_DELETE = "deletetodo";
	// 处理类目
	private static final String DEALCONTENT = "dealcontent";
	// 用户
	private static final String USERID = "userid";
	// 待办处理任务
	private static final String TASK = "task";
	// 流程任务
	private static final String PROCESS = "process";

	private static final String AGENTID = "agentid";

	private static final String APPKEY = "appkey";

	private static final String APPSCRET = "appscret";

	// 待办任务
	private static final String TYPE_TASK = "1";
	// 流程实例
	private static final String TYPE_PROCESS = "2";

	// 待处理
	private static final String TOHANDLE = "tohandle";
	// 已处理
	private static final String HANDLED = "handled";

	/**
	 * Values of the inststate field: updateDingProcess writes COMPLETE, and dealDingTodo compares
	 * against it to decide between deleting and updating a row.
	 */
	private static final String INCOMPLETE = "incomplete";
	private static final String COMPLETE = "complete";

	private static final String RESULT = "result";

	/**
	 * Control key of the label that shows the raw API outcome, as opposed to APIRESULT below,
	 * which is the key of that text inside the result map.
	 */
	private static final String API_RESULT = "apiret";

	private static final String APIRESULT = "apiResult";

	private static final String RET_PANEL = "retpanel";
	
	private static final String TASKID = "taskid";
	
	private static final String INSTSTATE = "inststate";
	
	/**
	 * Map key under which each action puts the localized summary that analyResult writes into the
	 * RESULT label.
	 */
	private static final String RESULTTEXT = "resultText";
	
	private static final String ERRCODE = "errcode";
	
	private static final String PROCINSTID = "procinstid";

	private static final String ERRORMSG = "errmsg";

	private static final String WORKFLOWDEALDINGTODOPLUGIN_7 = "WorkflowDealDingTodoPlugin_7";

	

	private static final String WORKFLOWDEALDINGTODOPLUGIN_15 = "WorkflowDealDingTodoPlugin_15";

	private static final String WORKFLOWDEALDINGTODOPLUGIN_16 = "WorkflowDealDingTodoPlugin_16";

	private static final String WORKFLOWDEALDINGTODOPLUGIN_11 = "WorkflowDealDingTodoPlugin_11";

	private static final String TODOSTATE = "todostate";

	/**
	 * Shared by getDingProcessInstState and dealDingProcessInst for the case where no row exists,
	 * and by the former also when inststate is blank.
	 */
	private String getStaticEntriesOfProc() {
		return ResManager.loadKDString("流程实例未产生，或已完成。",
				WORKFLOWDEALDINGTODOPLUGIN_11, "bos-message-formplugin", new Object[] {});
	}

	private String getStaticEntriesOfTask() {
		return ResManager.loadKDString("待办任务未生成或已处理完成。",
				WORKFLOWDEALDINGTODOPLUGIN_7, "bos-message-formplugin", new Object[0]);
	}

	
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// The three buttons route through click(); the user picker listener is attached once here
		// and applies to every later opening of the picker.
		addClickListeners(BTN_DEAL, BTN_GETSTATE, BTN_DELETE);
		showUsersAddCustomParam();
	}

	private void showUsersAddCustomParam() {
		// Sets two custom parameters on the picker's show parameters just before it opens, so they
		// reach the selection form every time, not just on the first selection.
		BasedataEdit bosUserF7 = this.getControl(USERID);
		bosUserF7.addBeforeF7SelectListener(beforeF7SelectEvent -> {
			FormShowParameter parameter = beforeF7SelectEvent.getFormShowParameter();
			parameter.setCustomParam("isIncludeAllSub", Boolean.TRUE);
			parameter.setCustomParam("externalUserType", "all");
		});
	}

	private void addFilterToBasedataEdit() {
		// 当用户选择改变时，对待办任务和流程两个字段的基础资料进行改过滤条件
		 Object user = getModel().getValue(USERID);
		 BasedataEdit taskF7 = this.getControl(TASK);
		 BasedataEdit processF7 = this.getControl(PROCESS);
		// 当用户为空时，将两个字段的过滤条件取消，用户有值后才根据用户进行过滤
		 if (StringUtils.isNotBlank(user)) {
			 Long userId = ((DynamicObject) user).getLong("id");
			 // A task is offered only when its assigneeid equals the chosen user's id, and a
			 // process only when its startuserid does; setQFilter replaces any filter left from a
			 // previous user.
			 QFilter taskFilter = new QFilter("assigneeid", "=", userId);
			 taskF7.setQFilter(taskFilter);
			
			 QFilter processFilter = new QFilter("startuserid", "=", userId);
			 processF7.setQFilter(processFilter);
		 } else {
			 taskF7.setQFilters(new ArrayList<>());
			 processF7.setQFilters(new ArrayList<>());
		 }
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		MsgChannelInfo dingCacheInfo = MsgServiceCache.getMsgChannel("dingding");
		// With no channel configured, the method returns before copying values or calling super,
		// so agentid, appkey and appscret stay blank and check() later blocks every action.
		if (dingCacheInfo == null) {
			this.getView().showTipNotification(ResManager.loadKDString(
					"未配置钉钉服务，请前往“公共设置>消息平台”检查。",
					"WorkflowDealDingTodoPlugin_0", "bos-message-formplugin", new Object[] {}));
			return;
		}
		this.getModel().setValue(AGENTID, dingCacheInfo.getAgentid());
		this.getModel().setValue(APPKEY, dingCacheInfo.getAppkey());
		this.getModel().setValue(APPSCRET, dingCacheInfo.getAppsecret());
		super.afterCreateNewData(e);
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		String prop = e.getProperty().getName();
		// Switching between task and process clears all three selections, because a task or
		// process chosen under the other mode no longer applies.
		if (DEALCONTENT.equals(prop)) {
			this.getModel().setValue(TASK, "");
			this.getModel().setValue(PROCESS, "");
			this.getModel().setValue(USERID, "");
			this.getView().setVisible(Boolean.FALSE, RET_PANEL);
			// Delete stays enabled only for tasks, because only dealDingTodo uses the deal type;
			// dealDingProcessInst does the same completion for either button.
			if (TYPE_TASK.equals(this.getModel().getValue(DEALCONTENT))) {
				getView().setEnable(Boolean.TRUE, BTN_DELETE);
			} else {
				getView().setEnable(Boolean.FALSE, BTN_DELETE);
			}
		} else if (TASK.equals(prop) || PROCESS.equals(prop)) {
			// Hiding the panel on each selection change keeps a result from the previous selection
			// from showing beside the new one.
			this.getView().setVisible(Boolean.FALSE, RET_PANEL);
		} else if (USERID.equals(prop)) {
			this.getView().setVisible(Boolean.FALSE, RET_PANEL);
			addFilterToBasedataEdit();
		}
		super.propertyChanged(e);
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		// The source is cast to Control; only the three registered button keys lead to an action,
		// and any other key does nothing.
		String key = ((Control) evt.getSource()).getKey();
		if (BTN_GETSTATE.equals(key)) {
			getState();
		} else if (BTN_DEAL.equals(key)) {
			deal(BTN_DEAL);
		} else if (BTN_DELETE.equals(key)) {
			deal(BTN_DELETE);
		}
	}

	

	private void getState() {
		// A non-blank message from check() stops the action, so the code below can rely on the
		// user, the selected item and the three credentials being present.
		String checkRes = check();
		if (StringUtils.isNotBlank(checkRes)) {
			this.getView().showTipNotification(checkRes);
			return;
		}

		String type = (String) this.getModel().getValue(DEALCONTENT);
		// If the content type is neither "1" nor "2", this empty map still reaches analyResult,
		// which shows the panel with both labels empty.
		Map<String, String> result = new HashMap<>();
		if (TYPE_TASK.equals(type)) {
			result = getDingTodoState();
		} else if (TYPE_PROCESS.equals(type)) {
			// These state readers put no apiResult into the map, so get-state always empties the
			// API label.
			result = getDingProcessInstState();
		}

		analyResult(result);
	}

	private Map<String, String> getDingProcessInstState() {
		DynamicObject process = (DynamicObject) getModel().getValue(PROCESS);
		long processInstId = process.getLong("id");
		QFilter filter = new QFilter(PROCINSTID, "=", processInstId);
		// Loads only the inststate column, for the row whose procinstid equals the chosen process
		// id; no remote call is made.
		DynamicObject obj = BusinessDataServiceHelper.loadSingle(DINGTODO, INSTSTATE, new QFilter[] { filter });
		
		String resultText = "";
		// A missing row and a blank inststate give the same message. A state other than incomplete
		// or complete leaves resultText empty, and so the result label is emptied.
		if (obj == null) {
			resultText = getStaticEntriesOfProc();
		} else {
			String processState = obj.getString(INSTSTATE);
			if (StringUtils.isBlank(processState)) {
				resultText = getStaticEntriesOfProc();
				
			} else if (INCOMPLETE.equals(processState)) {
				resultText = ResManager.loadKDString("流程实例未完成。",
						"WorkflowDealDingTodoPlugin_13",
						"bos-message-formplugin", new Object[0]);
			} else if (COMPLETE.equals(processState)) {
				resultText = ResManager.loadKDString("流程实例已完成。",
						"WorkflowDealDingTodoPlugin_14",
						"bos-message-formplugin", new Object[0]);
			}
		}
		Map<String, String> map = new HashMap<>();
		map.put(RESULTTEXT, resultText);
		return map;
	}

	private Map<String, String> getDingTodoState() {
		DynamicObject task = (DynamicObject) getModel().getValue(TASK);
		long taskId = task.getLong("id");
		QFilter filter = new QFilter(TASKID, "=", taskId);
		DynamicObject obj = BusinessDataServiceHelper.loadSingle(DINGTODO, TODOSTATE, new QFilter[] { filter });
		String resultText = "";
		if (obj == null) {
			resultText = getStaticEntriesOfTask();
		} else {
			String taskState = obj.getString(TODOSTATE);
			if (StringUtils.isBlank(taskState)) {
				resultText = getStaticEntriesOfTask();
			} else if (TOHANDLE.equals(taskState)) {
				resultText = ResManager.loadKDString("待办任务已生成，待处理。",
						"WorkflowDealDingTodoPlugin_9",
						"bos-message-formplugin", new Object[0]);

			} else if (HANDLED.equals(taskState)) {
				resultText = ResManager.loadKDString("待办任务已处理完成。",
						"WorkflowDealDingTodoPlugin_10",
						"bos-message-formplugin", new Object[0]);
			}
		}
		Map<String, String> map = new HashMap<>(1);
		map.put(RESULTTEXT, resultText);
		return map;
	}

	/**
	 * 此方法 既可以处理待办，也可以删除待办；dealType类型包含 dealtodo deletetodo
	 */
	private void deal(String dealType) {
		String checkRes = check();
		if (StringUtils.isNotBlank(checkRes)) {
			this.getView().showTipNotification(checkRes);
			return;
		}
		// Unlike getState, the button's deal type is passed on, but only the task branch uses it.
		String type = (String) this.getModel().getValue(DEALCONTENT);
		Map<String, String> result = new HashMap<>();
		if (TYPE_TASK.equals(type)) {
			result = dealDingTodo(dealType);
		} else if (TYPE_PROCESS.equals(type)) {
			result = dealDingProcessInst();
		}

		analyResult(result);

	}

	/**
	 * 处理流程实例，DElETE和DEAL 都执行同样的步骤，将其状态设置为已同意和已完成
	 */
	private Map<String, String> dealDingProcessInst() {
		DynamicObject process = (DynamicObject) getModel().getValue(PROCESS);
		long processInstanceId = process.getLong("id");
		QFilter filter = new QFilter(PROCINSTID, "=", processInstanceId);
		// The row is loaded only to confirm that the instance exists and to read dprocinstid, the
		// remote instance id sent to the API.
		DynamicObject obj = BusinessDataServiceHelper.loadSingle(DINGTODO,
				"inststate, dprocinstid, dtodoid", new QFilter[] { filter });
		String resultText = null;
		String apiResult = null;

		if (obj == null) {
			resultText = getStaticEntriesOfProc();
		} else {
			String appKey = (String) getModel().getValue(APPKEY);
			String appSecret = (String) getModel().getValue(APPSCRET);
			// This runs before the try block, so an exception thrown while getting the token is
			// not turned into a failure message here and leaves the method.
			JSONObject tokenResult = AccessTokenUtils.getDingdingAccessToken(appKey, appSecret);
			try {
				// getInteger returns a boxed value; if the response has no errcode, unboxing
				// throws, and the catch below reports failure with that exception's message.
				if (tokenResult.getInteger(ERRCODE) != 0) {
					logger.info("获取token失败：" + tokenResult.getString(ERRORMSG));
					resultText = ResManager.loadKDString("处理失败",
							WORKFLOWDEALDINGTODOPLUGIN_15, "bos-message-formplugin", new Object[0]);
					// On a token failure the whole token response is shown, while a failed update
					// below shows only its errmsg.
					apiResult = tokenResult.toJSONString();
				} else {
					// 批准同意审批实例
					String dProcessInstanceId = obj.getString("dprocinstid");
					String accessToken = tokenResult.getString("access_token");
					String agentId = (String) getModel().getValue(AGENTID);
					String status = TodoStatus.COMPLETED.getNumber();
					String result = TodoResult.AGREE.getNumber();
					// Long.valueOf throws for a non-numeric agent id; that exception is caught
					// below and reported as a failure.
					JSONObject reqResult = DingdingProcessInstanceUtils.updateProcessInstanceStatus(Long.valueOf(agentId),
							accessToken, dProcessInstanceId, status, result);
					if (reqResult.getInteger(ERRCODE) != 0) {
						logger.info("update todo is error, errorinfo is:" + reqResult.getString(ERRORMSG));
						resultText = ResManager.loadKDString("处理失败",
								WORKFLOWDEALDINGTODOPLUGIN_15, "bos-message-formplugin", new Object[0]);
						apiResult = reqResult.getString(ERRORMSG);
						
					} else {
						resultText = ResManager.loadKDString("处理成功",
								WORKFLOWDEALDINGTODOPLUGIN_16, "bos-message-formplugin", new Object[0]);
						// On success, every row of this instance first gets inststate set to
						// complete, and then those same rows are deleted.
						updateDingProcess(processInstanceId);
						deleteupdateDingProcess(processInstanceId);
					}
				}
			} catch (Exception e) {
				resultText = ResManager.loadKDString("处理失败",
						WORKFLOWDEALDINGTODOPLUGIN_15, "bos-message-formplugin", new Object[0]);
				apiResult = e.getMessage();
				logger.info("deal dingtodo is error, errorinfo is :" + e.getMessage());
			}
		}
		Map<String, String> map = new HashMap<>();
		map.put(RESULTTEXT, resultText);
		map.put(APIRESULT, apiResult);
		return map;
	}

	/**
	 * 处理正常的待办任务
	 */
	private Map<String, String> dealDingTodo(String dealType) {

		DynamicObject task = (DynamicObject) getModel().getValue(TASK);
		long taskId = task.getLong("id");
		QFilter filter = new QFilter(TASKID, "=", taskId);
		DynamicObject obj = BusinessDataServiceHelper.loadSingle(DINGTODO,
				"procinstid, todostate, inststate, dprocinstid, dtodoid", new QFilter[] { filter });
		// Both values stay null when no row is found; analyResult then shows the fallback text and
		// an empty API label.
		String resultText = null;
		String apiResult = null;

		if (obj == null) {
			resultText = getStaticEntriesOfTask();
		} else {
			String appKey = (String) getModel().getValue(APPKEY);
			String appSecret = (String) getModel().getValue(APPSCRET);
			JSONObject tokenResult = AccessTokenUtils.getDingdingAccessToken(appKey, appSecret);
			try {
				if (tokenResult.getInteger(ERRCODE) != 0) {
					logger.info("获取token失败：" + tokenResult.getString(ERRORMSG));
					resultText = ResManager.loadKDString("处理失败",
							WORKFLOWDEALDINGTODOPLUGIN_15, "bos-message-formplugin", new Object[0]);
					apiResult = tokenResult.toJSONString();
				} else {
					String dProcessInstanceId = obj.getString("dprocinstid");
					String dTodoId = obj.getString("dtodoid");
					String accessToken = tokenResult.getString("access_token");
					String agentId = (String) getModel().getValue(AGENTID);
					String status;
					if (BTN_DEAL.equals(dealType)) {
						status = TodoStatus.COMPLETED.getNumber();
					} else {
						status = TodoStatus.CANCELED.getNumber();
					}
					String result = TodoResult.AGREE.getNumber();
					JSONObject reqResult = DingdingTodoUtils.updateTodoStatus(Long.valueOf(agentId), accessToken,
							dProcessInstanceId, Long.valueOf(dTodoId), status, result);
					if (reqResult.getInteger(ERRCODE) != 0) {
						logger.info("update todo is error, errorinfo is:" + reqResult.getString(ERRORMSG));
						resultText = ResManager.loadKDString("处理失败",
								WORKFLOWDEALDINGTODOPLUGIN_15, "bos-message-formplugin", new Object[0]);
						apiResult = reqResult.getString(ERRORMSG);
					} else {
						resultText = ResManager.loadKDString("处理成功",
								WORKFLOWDEALDINGTODOPLUGIN_16, "bos-message-formplugin", new Object[0]);
						if (COMPLETE.equals(obj.getString(INSTSTATE))) {
							deleteTodoInfo(taskId);
						} else {
							updateDingTodo(taskId);
						}
					}
				}
			} catch (Exception e) {
				resultText = ResManager.loadKDString("处理失败",
						WORKFLOWDEALDINGTODOPLUGIN_15, "bos-message-formplugin", new Object[0]);
				apiResult = e.getMessage();
				logger.info("deal dingtodo is error, errorinfo is :" + e.getMessage());
			}

		}

		Map<String, String> map = new HashMap<>();
		map.put(RESULTTEXT, resultText);
		map.put(APIRESULT, apiResult);
		return map;

	}

	/**
	 * 对于完成的待定直接删除处理
	 */
	private void deleteTodoInfo(Long taskId) {
		// Removes every row carrying this taskid, not just one.
		QFilter[] filters = new QFilter[] { new QFilter(TASKID, "=", taskId) };
		DeleteServiceHelper.delete(DINGTODO, filters);
	}

	/**
	 * 删除流程实例
	 */
	public static void deleteupdateDingProcess(Long processInstanceId) {
		// Removes every row of the instance, including each task row under that procinstid.
		QFilter[] filters = new QFilter[] { new QFilter(PROCINSTID, "=", processInstanceId) };
		DeleteServiceHelper.delete(DINGTODO, filters);
	}

	/**
	 * 根据taskID更新待办状态
	 */
	public static void updateDingTodo(Long taskId) {
		QFilter[] filters = new QFilter[] { new QFilter(TASKID, "=", taskId) };
		// Expects a row to exist: when none matches, loadSingle gives null and the set call
		// throws. dealDingTodo calls this only after loading that same row.
		DynamicObject dingTodo = BusinessDataServiceHelper.loadSingle(DINGTODO, TODOSTATE, filters);
		dingTodo.set(TODOSTATE, HANDLED);
		SaveServiceHelper.update(dingTodo);
	}

	/**
	 * 根据流程实例id，将流程实例状态置为已经完成
	 */
	public static void updateDingProcess(Long processInstanceId) {
		QFilter[] filters = new QFilter[] { new QFilter(PROCINSTID, "=", processInstanceId) };
		// Loads only the inststate field of every row of the instance and saves them in one update
		// call; when nothing matches, the array is empty and the update receives no rows.
		DynamicObject[] dingTodoList = BusinessDataServiceHelper.load(DINGTODO, INSTSTATE, filters);
		for (int i = 0; i < dingTodoList.length; i++) {
			dingTodoList[i].set("inststate", COMPLETE);
		}
		SaveServiceHelper.update(dingTodoList);
	}

	private String check() {
		// Checks run in a fixed order and the first failure's message is returned; null means all
		// passed. A content type other than "1" or "2" skips both selection checks.
		String type = (String) this.getModel().getValue(DEALCONTENT);

		DynamicObject user = (DynamicObject) getModel().getValue(USERID);
		if (user == null) {
			return ResManager.loadKDString("请选择用户。", "WorkflowDealDingTodoPlugin_1",
					"bos-message-formplugin", new Object[0]);
		}

		if (TYPE_TASK.equals(type)) {
			DynamicObject task = (DynamicObject) getModel().getValue(TASK);
			if (task == null) {
				return ResManager.loadKDString("请选择任务。", "WorkflowDealDingTodoPlugin_2",
						"bos-message-formplugin", new Object[0]);
			}

		}
		if (TYPE_PROCESS.equals(type)) {
			DynamicObject process = (DynamicObject) getModel().getValue(PROCESS);
			if (process == null) {
				return ResManager.loadKDString("请选择“流程实例”。",
						"WorkflowDealDingTodoPlugin_3",
						"bos-message-formplugin", new Object[0]);
			}
		}

		// The credentials are checked last and are read from the form, so values copied in
		// afterCreateNewData can be blanked or edited by the user before an action.
		if (StringUtils.isBlank(this.getModel().getValue(AGENTID))) {
			return ResManager.loadKDString("请设置“应用ID”。",
					"WorkflowDealDingTodoPlugin_4",
					"bos-message-formplugin", new Object[0]);
		}

		if (StringUtils.isBlank(this.getModel().getValue(APPKEY))) {
			return ResManager.loadKDString("请设置应用Key。",
					"WorkflowDealDingTodoPlugin_5",
					"bos-message-formplugin", new Object[0]);
		}

		if (StringUtils.isBlank(this.getModel().getValue(APPSCRET))) {
			return ResManager.loadKDString("请设置应用秘钥。", "WorkflowDealDingTodoPlugin_6",
					"bos-message-formplugin", new Object[0]);
		}
		return null;
	}

	private void analyResult(Map<String, String> result) {
		// Each label shows what this action returned, empty when a text is missing; the panel is
		// shown whenever a map is passed.
		if (result != null) {
			String resultText = result.get(RESULTTEXT);
			Label resultLabel = this.getControl(RESULT);
			resultLabel.setText(StringUtils.isNotBlank(resultText) ? resultText : "");

			String apiResText = result.get(APIRESULT);
			Label apiResult = this.getControl(API_RESULT);
			apiResult.setText(StringUtils.isNotBlank(apiResText) ? apiResText : "");
			this.getView().setVisible(Boolean.TRUE, RET_PANEL);
		}
	}

}

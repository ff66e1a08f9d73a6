/*
 * List of failed messages that limits queries by time, resends selected messages and shows their
 * details. setFilter rejects date ranges longer than about three months. When the list is opened
 * with a messageIds parameter, it also restricts rows to those message ids. The Donothing
 * operation acts as resend: before it runs, the user's permission and a 20-row cap are checked,
 * and after it the currently selected rows go to the batch resend. Delete first removes
 * attachments named in each record's JSON config, and row clicks enable or disable the resend
 * button from the selected rows' states.
 */
package kd.bos.message.config.formplugin;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.Delete;
import kd.bos.entity.operate.Donothing;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.IListView;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.message.service.utils.FailMessageUtil;
import kd.bos.message.utils.MessageAttachmentUtils;
import kd.bos.message.utils.StandardTipsMsg;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class MessageFailListPlugin extends AbstractListPlugin {
	private static final String BTNRESEND = "resendbar";
	private static final String BTNDETAIL = "detailbar";
	private static final String FAILMESSAGE = "wf_msg_failmessage";

	public void setFilter(SetFilterEvent e) {
		List<QFilter> qfilters = e.getQFilters();
		// Both createdate and modifydate filters are checked; a range that is too wide aborts the
		// query with a business exception.
		if (!check(qfilters, new String[] { "createdate", "modifydate" })) {
			throw new KDBizException(ResManager.loadKDString("查询时间范围最多为三个月。", "MessageFailListPlugin_8",
					"bos-message-formplugin", new Object[0]));
		}

		setMessageIdFilter(e);

		super.setFilter(e);
	}

	private void setMessageIdFilter(SetFilterEvent e) {
		Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
		if ((customParams == null) || (customParams.isEmpty()) || (!customParams.containsKey("messageIds"))) {
			return;
		}
		List<Long> ids = new ArrayList<>();

		Object messageIds = customParams.get("messageIds");
		if (StringUtils.isNotBlank(messageIds)) {
			// The parameter is a comma-separated string, so "101,102" yields ids 101 and 102; an
			// entry that is not a number makes Long.valueOf throw.
			String[] msgIdArr = ((String) messageIds).split(",");
			if (msgIdArr.length > 0) {
				for (int i = 0; i < msgIdArr.length; i++) {
					Optional.ofNullable(msgIdArr[i]).ifPresent(id -> ids.add(Long.valueOf(id)));
				}
			}
		}
		// A present but blank messageIds still adds this filter, with an empty id list.
		e.getCustomQFilters().add(new QFilter("messageid", "in", ids));
	}

	public void itemClick(ItemClickEvent evt) {
		ListSelectedRowCollection rows = ((ListView) getView()).getSelectedRows();
		// Only the detail button is handled here; other item keys fall through with no action.
		switch (evt.getItemKey()) {
		case "detailbar":
			checkFailMessageDetail(rows);
		}
	}

	public void listRowClick(ListRowClickEvent evt) {
		ListSelectedRowCollection rows = ((IListView) getView()).getSelectedRows();
		List<Long> msgIds = new ArrayList<>();
		// With no selection, the resend button keeps its current state.
		if ((rows != null) && (!rows.isEmpty())) {
			for (ListSelectedRow row : rows) {
				msgIds.add((Long) row.getPrimaryKeyValue());
			}
			resendButtonEnable(msgIds);
		}
	}

	/**
	 * Disables resend when any selected record is already in state success (case ignored); if no
	 * records are loaded, the button stays enabled.
	 */
	private void resendButtonEnable(List<Long> msgIds) {
		boolean resendEnable = true;
		DynamicObject[] msgObjList = BusinessDataServiceHelper.load("wf_msg_failmessage", "state",
				new QFilter[] { new QFilter("id", "in", msgIds) });
		if ((msgObjList != null) && (msgObjList.length != 0)) {
			for (DynamicObject msgObj : msgObjList) {
				if (msgObj.getString("state").equalsIgnoreCase("success")) {
					resendEnable = false;
					break;
				}
			}
		}
		getView().setEnable(resendEnable, new String[] { "resendbar" });
	}

	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		// Delete and Donothing are dispatched separately; Donothing is the operation used for
		// resending.
		if (Delete.class.isInstance(args.getSource())) {
			beforeDeleteOperation(args);
		} else if (Donothing.class.isInstance(args.getSource())) {
			beforeResendOperation(args);
		}
	}

	private void beforeResendOperation(BeforeDoOperationEventArgs args) {
		// Cancels the resend unless the current user holds the given specific permission on
		// wf_msg_failmessage.
		if (!PermissionServiceHelper.hasSpecificPerm(Long.parseLong(RequestContext.get().getUserId()), "18XR3MJ0W0ET",
				"wf_msg_failmessage", "1RGBK/0GW03Q")) {
			getView().showTipNotification(ResManager.loadKDString("您没有“消息日志”的“重发”权限。", "MessageFailListPlugin_9",
					"bos-message-formplugin", new Object[0]));
			args.setCancel(true);

			return;
		}
		ListSelectedRowCollection selectedRowCollection = args.getListSelectedData();
		// More than 20 selected rows cancels the resend with a tip; exactly 20 is allowed.
		if (selectedRowCollection.size() > 20) {
			getView().showTipNotification(
					ResManager.loadKDString("为保证重发消息质量，请选择不超过20条数据。", "MessageFailListPlugin_0",
							"bos-message-formplugin", new Object[0]),
					3000);
			args.setCancel(true);
		}
	}

	/**
	 * Deletes attachment data before the records themselves are deleted. URLs come from the
	 * attachmentUrls list in each record's JSON config, and blank or {} configs are skipped.
	 */
	private void beforeDeleteOperation(BeforeDoOperationEventArgs args) {
		ListSelectedRowCollection collection = args.getListSelectedData();
		List<Long> failMsgIds = new ArrayList<>();
		for (ListSelectedRow listSelectedRow : collection) {
			Long failMsgId = (Long) listSelectedRow.getPrimaryKeyValue();
			failMsgIds.add(failMsgId);
		}
		try {
			QFilter[] filters = { new QFilter("id", "in", failMsgIds) };
			DynamicObject[] msgFails = BusinessDataServiceHelper.load("wf_msg_failmessage", "id, config", filters);
			List<String> attachmentUrls = new ArrayList<>();
			for (DynamicObject msg : msgFails) {
				String config = msg.getString("config");
				if ((StringUtils.isNotBlank(config)) && (!"{}".equals(config))) {
					Map<String, Object> param = (Map<String, Object>) SerializationUtils.fromJsonString(config,
							Map.class);
					if (param.containsKey("attachmentUrls")) {
						List<String> urls = (List<String>) param.get("attachmentUrls");
						attachmentUrls.addAll(urls);
					}
				}
			}
			if (!attachmentUrls.isEmpty()) {
				MessageAttachmentUtils.deleteAttachmentData(attachmentUrls);
			}
		} catch (Exception e) {
			// Any failure while loading, parsing or deleting attachments cancels the whole delete.
			args.setCancel(true);
		}
	}

	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		if (Donothing.class.isInstance(args.getSource())) {
			afterResendOperation(args);
		}
	}

	private void afterResendOperation(AfterDoOperationEventArgs args) {
		// Ids come from the view's current selection, not from the operation arguments.
		ListSelectedRowCollection rows = ((ListView) getView()).getSelectedRows();
		List<Long> failMsgIds = new ArrayList<>(rows.size());
		for (int i = 0; i < rows.size(); i++) {
			failMsgIds.add((Long) rows.get(i).getPrimaryKeyValue());
		}
		// The returned list holds only the ids resent successfully, so an empty list means none
		// were resent; the count shown is that list's size.
		List<Long> successIds = FailMessageUtil.batchResendFailMessage(failMsgIds, null);
		if (!successIds.isEmpty()) {
			((ListView) getView()).refresh();
			getView().showSuccessNotification(
					String.format(ResManager.loadKDString("已重发%s条失败消息，请检查消息是否发送成功。", "MessageFailListPlugin_1",
							"bos-message-formplugin", new Object[0]), new Object[] { successIds.size() }),
					3000);
		} else {
			getView().showTipNotification(ResManager.loadKDString("“重发消息”操作失败。", "MessageFailListPlugin_3",
					"bos-message-formplugin", new Object[0]), 3000);
		}
	}

	private void checkFailMessageDetail(ListSelectedRowCollection rows) {
		// Exactly one row must be selected; any other count, including zero, shows a tip built
		// from that count.
		if (rows.getBillListSelectedRowCollection().size() != 1) {
			StandardTipsMsg.view(getView()).selectMultiRow(rows.getBillListSelectedRowCollection().size());
		} else {
			Long failMsgId = (Long) rows.getBillListSelectedRowCollection().get(0).getPrimaryKeyValue();
			showMessageLogDetail(failMsgId);
		}
	}

	private void showMessageLogDetail(Long msgLogId) {
		FormShowParameter fsp = new FormShowParameter();

		fsp.setFormId("msg_detail");
		fsp.setCaption(ResManager.loadKDString("消息详情", "MessageFailListPlugin_5",
				"bos-message-formplugin", new Object[0]));

		// Opened modally, passing the id as failMsgId for the detail form to read.
		fsp.getOpenStyle().setShowType(ShowType.Modal);

		fsp.setCustomParam("failMsgId", msgLogId);
		getView().showForm(fsp);
	}

	public void billListHyperLinkClick(HyperLinkClickArgs args) {
		// Cancels the default hyperlink behaviour and opens the detail of the focused row instead.
		args.setCancel(true);
		Long failMsgId = (Long) ((ListView) getView()).getFocusRowPkId();
		showMessageLogDetail(failMsgId);
	}

	/**
	 * Returns false when a filter on one of the given properties spans more than the allowed
	 * range, and true otherwise. An empty filter list, unparsable dates or filters without nests
	 * all pass.
	 */
	private boolean check(List<QFilter> qfilters, String... property) {
		boolean checkResult = true;
		if ((qfilters == null) || (qfilters.isEmpty())) {
			return checkResult;
		}
		if (!StringUtils.isNotBlank(property)) {
			return checkResult;
		}
		for (QFilter filter : qfilters) {
			List<String> propertyList = Arrays.asList(property);
			if ((!propertyList.isEmpty()) && (propertyList.contains(filter.getProperty()))) {
				String filterStr = filter.toString();
				// Only filters with nested conditions are examined, since a range is read as the
				// first and second quoted values in the filter text.
				List<QFilter.QFilterNest> qfilterNests = filter.getNests(true);
				if ((qfilterNests != null) && (!qfilterNests.isEmpty())) {
					String startTime = null;
					String endTime = null;
					// Cuts past the first quote and reads up to the next one for the start. It
					// then skips two more quotes to reach the second quoted value, which is read
					// as the end.
					filterStr = filterStr.substring(filterStr.indexOf('\'') + 1);
					startTime = filterStr.substring(0, filterStr.indexOf('\''));
					filterStr = filterStr.substring(filterStr.indexOf('\'') + 1);
					filterStr = filterStr.substring(filterStr.indexOf('\'') + 1);
					endTime = filterStr.substring(0, filterStr.indexOf('\''));
					// Both values must match yyyy-MM-dd HH:mm:ss; otherwise the ParseException
					// path returns the result so far, which is true.
					SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					try {
						Date endDate = simpleDateFormat.parse(endTime);
						Calendar cal = Calendar.getInstance();
						cal.setTime(endDate);
						// Moves the end back 3 months and 3 days. A range of 3 months plus 4 days
						// fails; exactly 3 months plus 3 days compares equal and passes.
						cal.add(Calendar.MONTH, -3);
						cal.add(Calendar.DAY_OF_WEEK, -3);
						endDate = cal.getTime();
						Date startDate = simpleDateFormat.parse(startTime);
						// Fails as soon as the shifted end is still after the start.
						if (endDate.compareTo(startDate) > 0) {
							return false;
						} else {
							checkResult = true;
						}
					} catch (ParseException px) {
						return checkResult;
					}
				}
			}
		}
		return checkResult;
	}
}

/*
 * Guards and logs changes to message system parameters on the parameter form. propertyChanged
 * reverts the resend range to its previous value when it is cleared or set to zero. It also
 * records an operation log entry whenever the message retention time changes to a different text.
 */
package kd.bos.message.config.formplugin;

import com.google.common.collect.ImmutableSet;

import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.message.util.PluginUtil;
import kd.bos.message.utils.MessageUtils;

public class MessageSystemParamterPlugin extends AbstractFormPlugin implements ClickListener {
	private static final String MSGSAVEDATE = "msgsavedate";
	private static final String BOSMESSAGEFORMPLUGIN = "bos-message-common";
	private static final String MSGPARAMCONFIG = "msg_paramconfig";
    private static final String NAME = "name";
    private static final String RESEND_RANGE = "resendrange";
	/**
	 * These properties may be neither empty nor zero; a rejected edit is undone by writing the old
	 * value back.
	 */
	private static final Set<String> NOT_EMPTY_OR_ZERO_PROPS = ImmutableSet.of(RESEND_RANGE);
	public void propertyChanged(PropertyChangedArgs e) {
		IDataEntityProperty property = e.getProperty();
		String propName = property.getName();
		ChangeData[] changeSet = e.getChangeSet();
		// Only the first change in the set is examined.
		ChangeData changeData = changeSet[0];
		Object newChgValue = changeData.getNewValue();
		Object oldChgValue = changeData.getOldValue();
		if(NOT_EMPTY_OR_ZERO_PROPS.contains(propName)) {
			if(PluginUtil.isEmptyString(newChgValue)) {
                this.getModel().setValue(propName, oldChgValue);
            } else {
                // A value equal to the Integer 0 is reverted in the same way as an empty one.
                if(Objects.equals(newChgValue, 0)) {
                    this.getModel().setValue(propName, oldChgValue);
                }
            }
		}
		if (MSGSAVEDATE.equalsIgnoreCase(propName)) {
			if ((e.getChangeSet() != null) && (e.getChangeSet()[0] != null)) {
				Object newValueObj = e.getChangeSet()[0].getNewValue();
				Object oldValueObj = e.getChangeSet()[0].getOldValue();
				// Blank values become empty strings, so clearing a field that was already blank
				// logs nothing; non-blank values must be Strings for the cast.
				String newValue = StringUtils.isNotBlank(newValueObj) ? (String) newValueObj : "";
				String oldValue = StringUtils.isNotBlank(oldValueObj) ? (String) oldValueObj : "";
				if (!oldValue.equals(newValue)) {
					// The log text names the old value first and the new value second, so a change
					// from 30 to 90 reads in that order.
					String operateDescription = String.format(
							ResManager.loadKDString("“消息保留时间”已从“%1$s”改为“%2$s”。", "MessageSystemParamterPlugin_1",
									"bos-message-formplugin", new Object[0]),
							new Object[] { oldValue, newValue });
					MessageUtils.addOperateLog("msg_paramconfig",
							ResManager.loadKDString("修改系统参数-消息保留时间", "MessageSystemParamterPlugin_2",
									"bos-message-formplugin", new Object[0]),
							operateDescription);
				}
			}
		}
	}
}

/*
 * Clears cached message-listener entries once a listener configuration record has been saved
 * successfully. After a successful save it reads the record's entity number and message type,
 * builds one cache key per affected message type, deletes those keys together and writes an
 * operation log. A blank or "*" message type is treated as covering every message type stored in
 * msg_type.
 */
package kd.bos.message.config.formplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.Save;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.message.channel.cache.MsgServiceCacheHelper;
import kd.bos.message.utils.MessageUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 消息事件监听配置插件，保存成功后清除相关的监听缓存
 */
public class MessageEventListenerPlugin extends AbstractFormPlugin{
	
	
	private static final String ENTITYNUMBER="entitynumber";
	private static final String MSGTYPE="msgtype";
	
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
	}
	
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		if(args.getSource() instanceof Save && args.getOperationResult().isSuccess()) {
			String entityNumber = (String)this.getModel().getValue(ENTITYNUMBER);
			if(StringUtils.isNotBlank(entityNumber)) {
				String type = (String)this.getModel().getValue(MSGTYPE);
				StringBuilder cacheKeys = new StringBuilder();
				// Wildcard case: one key per msg_type record, joined by commas with no trailing
				// comma, so three types give key1,key2,key3.
				if(StringUtils.isBlank(type) || "*".equals(type)) {
					DynamicObject[] msgTypeObjs = BusinessDataServiceHelper.load("msg_type", "number", null);
					for(int i=0; i< msgTypeObjs.length; i++) {
						DynamicObject msgType = msgTypeObjs[i];
						String msgTypeNumber = msgType.getString("number");
						if(i == msgTypeObjs.length -1) {
							cacheKeys.append(MsgServiceCacheHelper.getMsgListenterKey(entityNumber, msgTypeNumber));
						}else {
							cacheKeys.append(MsgServiceCacheHelper.getMsgListenterKey(entityNumber, msgTypeNumber)).append(",");
						}
					}
				}else {
					cacheKeys.append(MsgServiceCacheHelper.getMsgListenterKey(entityNumber, type));
				}
				// This is empty only when the wildcard branch found no msg_type records; then
				// nothing is deleted and no log is written.
				if(cacheKeys.toString().length() > 0) {
					MsgServiceCacheHelper.deleteCache(cacheKeys.toString().split(","));
					MessageUtils.addOperateLog("msg_eventlisteners", "save", "saveSuccess and clearRelevantReadisCache");
				}
			}
		}
		
		
	}
	
}

/*
 * Drives the message-type edit form, with all state shared through the page cache. Before binding,
 * init offers only enabled channels, excluding the one numbered "sysnotice", and prunes the stored
 * channel list to them. After binding, the loaded number and name are cached, and
 * beforeDoOperation compares against them. On Save, beforeDoOperation drops channels that are no
 * longer enabled, then checks format and uniqueness only for new or changed values, cancelling on
 * failure. afterDoOperation refreshes caches, syncs the matching msg_menuconfig record, normalises
 * the stored channel list, saves again and writes an operation log.
 */
package kd.bos.message.config.formplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Save;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.MulComboEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.message.channel.cache.MsgServiceCacheHelper;
import kd.bos.message.mutilLange.MessageMultilangageUtils;
import kd.bos.message.util.PluginUtil;
import kd.bos.message.utils.MessageUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class MessageTypePlugin extends AbstractFormPlugin
{
    private static final String ID = "id";
    private static final String NUMBER = "number";
    private static final String NAME = "name";
    private static final String CHANNELS = "channels";
    private static final String DEFCHANNEL = "defChannel";
    private static final String CHANNELNAME = "channelname";
    private static final String MSG_TYPE = "msg_type";
    /**
     * Page-cache key for the JSON list of enabled channel ids as strings; init writes it and
     * removeChannelInMsgType reads it.
     */
    private static final String ENABLECHANNELIDS = "enableChannelIds";

    public void beforeBindData(EventObject e)
    {
        super.beforeBindData(e);

        this.init();
    }

    @Override public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Both cached values are the originals from load. When they are empty, beforeDoOperation
        // treats the record as new, and afterDoOperation uses the empty number to copy the create
        // date.
        getPageCache().put(NUMBER, ((String) getModel().getValue(NUMBER)).trim());
        getPageCache().put(NAME, ((OrmLocaleValue) getModel().getValue(NAME)).toString());

        // The number can be edited only when the form is not opened in edit status, so an existing
        // type keeps its number.
        if (OperationStatus.EDIT.equals(getView().getFormShowParameter().getStatus())) {
            this.getView().setEnable(Boolean.FALSE, new String[] { NUMBER });
        } else {
            this.getView().setEnable(Boolean.TRUE, new String[] { NUMBER });
        }
    }

    public void beforeDoOperation(BeforeDoOperationEventArgs args)
    {
        super.beforeDoOperation(args);

        //过滤掉已经被禁用的channel
        removeChannelInMsgType();

        String number = ((String)getModel().getValue(NUMBER)).trim();
        String name = ((OrmLocaleValue) getModel().getValue(NAME)).toString();
        boolean ret = false;
        // Only Save is validated; any other operation passes through without being cancelled.
        if (args.getSource() instanceof Save) {
            // An empty name in the current language leaves ret false, so the save is cancelled
            // after the tip.
            if (StringUtils.isEmpty(name)) {
                this.getView().showTipNotification(ResManager.loadKDString("请输入当前语种的名称。",
                        "MessageTypePlugin_11", "bos-message-formplugin", new Object[0]));
            } else if ((StringUtils.isEmpty(getPageCache().get(NUMBER).trim())) && (StringUtils.isEmpty(getPageCache().get(NAME)))){
                ret = isSpecialCharacter(number,name) && isUniqueness(NUMBER, ResManager.loadKDString("编码", "MessageTypePlugin_0", "bos-message-formplugin", new Object[0]), number) && isUniqueness(NAME, ResManager.loadKDString("名称","MessageTypePlugin_1","bos-message-formplugin",new Object[0]),name);
            } else {
                ret = true;
                // Only a value that differs from its loaded original is checked, so an unchanged
                // record is not reported as a duplicate of itself. isSpecialCharacter still
                // validates both number and name here.
                if (!number.equals(getPageCache().get(NUMBER))) {
                    ret = isSpecialCharacter(number,name) && isUniqueness(NUMBER, ResManager.loadKDString("编码", "MessageTypePlugin_0", "bos-message-formplugin", new Object[0]), number);
                }

                // The name is checked only if the number step passed; ret is still true when the
                // number was unchanged.
                if (ret && !name.equals(getPageCache().get(NAME))) {
                    ret = isSpecialCharacter(number,name) && isUniqueness(NAME, ResManager.loadKDString("名称", "MessageTypePlugin_1", "bos-message-formplugin", new Object[0]), name);
                }
            }
            if (!ret) {
                args.setCancel(true);
            }
        }
    }

    public void afterDoOperation(AfterDoOperationEventArgs args) {

        if (args.getSource() instanceof Save) {
            // The key of the first bill-number entry decides the log labels: the string "0" means
            // add, any other value means update.
            Map<Object, String> map = args.getOperationResult().getBillNos();
            Object pkid = map.entrySet().iterator().next().getKey();

            boolean isAdd = true;
            if (!("0".equalsIgnoreCase(String.valueOf(pkid)))) {
                isAdd = false;
            }

            String addName = ResManager.loadKDString("新增保存", "MessageTypePlugin_12", "bos-message-formplugin", new Object[0]);
            String updateName = ResManager.loadKDString("修改保存", "MessageTypePlugin_13", "bos-message-formplugin", new Object[0]);

            if (args.getOperationResult().isSuccess()) {
                List<Object> typeIds = args.getOperationResult().getSuccessPkIds();
                // The channel cache is refreshed for the first saved id before the record is
                // reloaded and re-saved below.
                MessageUtils.updateChannelsOfTypeInCache(typeIds.get(0));


                // Reloads the full stored record so the channel list and dates can be rewritten
                // and saved a second time.
                DynamicObject messageTypeDO = BusinessDataServiceHelper.loadSingle(typeIds.get(0), MSG_TYPE);

                updateMsgConfig(messageTypeDO);


                //格式化消息类型-渠道数据,将[,1,2,3,] 格式化为[1,2,3]
                String[] channelIdsArray = messageTypeDO.getString(CHANNELS).split(",");
                StringBuilder sb = new StringBuilder();
                // A blank cached number means the form was opened on a new record.
                String number= getPageCache().get(NUMBER);
                // Trace for ",1,2,3,": split drops the trailing empty element and gives ["", "1",
                // "2", "3"]. The blank is skipped, which gives "1,2,3,", and the last comma is cut
                // below. An all-blank list stays "".
                for(int i = 0 ; i <channelIdsArray.length ; i++){
                    String id = channelIdsArray[i];
                    if(StringUtils.isNotBlank(id)){
                        sb.append(id).append(',');
                    }
                }
                String formatchannelIds = sb.toString();

                if(StringUtils.isNotBlank(formatchannelIds)){
                    formatchannelIds = formatchannelIds.substring(0,formatchannelIds.length()-1);
                }

                // For a newly created type, the modify date is aligned with the create date.
                if(StringUtils.isBlank(number)){
                    messageTypeDO.set("modifydate",messageTypeDO.getDate("createdate"));
                }

                messageTypeDO.set(CHANNELS,formatchannelIds);
                // This is a separate save of the reloaded record, made after the form's own save
                // has succeeded.
                SaveServiceHelper.save(new DynamicObject[] { messageTypeDO });


                if (isAdd) {
                    MessageUtils.addOperateLog(MSG_TYPE, addName, String.format(ResManager.loadKDString("%s保存成功", "MessageTypePlugin_14", "bos-message-formplugin", new Object[0]), new Object[] { this.getModel().getValue(NUMBER) }));
                } else {
                    MessageUtils.addOperateLog(MSG_TYPE, updateName, String.format(ResManager.loadKDString("%s修改成功", "MessageTypePlugin_15", "bos-message-formplugin", new Object[0]), new Object[] { this.getModel().getValue(NUMBER) }));
                }
            }
            else if (isAdd) {
                MessageUtils.addOperateLog(MSG_TYPE, addName, String.format(ResManager.loadKDString("%s保存失败", "MessageTypePlugin_16", "bos-message-formplugin", new Object[0]), new Object[] { this.getModel().getValue(NUMBER) }));
            } else {
                MessageUtils.addOperateLog(MSG_TYPE, updateName, String.format(ResManager.loadKDString("%s修改失败", "MessageTypePlugin_17", "bos-message-formplugin", new Object[0]), new Object[] { this.getModel().getValue(NUMBER) }));
            }
        }
    }


    /**
     * 更新消息中心、个人工作中心配置
     */
    private void updateMsgConfig(DynamicObject messageTypeDO) {

        // The menu config cache is cleared before the "task" early return, so it is cleared for
        // every saved type.
        MsgServiceCacheHelper.removeMenuConfigCache();

        // The type numbered "task" gets no msg_menuconfig record created or renamed here.
        if("task".equals(messageTypeDO.get("number"))){
            return;
        }

        DynamicObject[] msgConfigs = BusinessDataServiceHelper.load("msg_menuconfig", "id,number,name", new QFilter[]{
                new QFilter("number", "=", messageTypeDO.get("number"))});
        // With no config of the same number, a new one is created that is shown in both centres
        // with category "message".
        if (msgConfigs == null || msgConfigs.length == 0) {

            DynamicObject dObject = BusinessDataServiceHelper.newDynamicObject("msg_menuconfig");
            dObject.set("msgtypeid", messageTypeDO.getLong("id"));
            dObject.set("number", messageTypeDO.get("number"));
            dObject.set("name", messageTypeDO.get("name"));
            dObject.set("msgcentershow", true);
            dObject.set("personalcentershow", true);
            dObject.set("category", "message");

            SaveServiceHelper.save(dObject.getDataEntityType(), new DynamicObject[]{dObject});
        } else if ((!(messageTypeDO.getString("name").isEmpty())) && (!(messageTypeDO.getString("name").equals(msgConfigs[0].getString("name"))))) {

            // Only the first matching config is renamed, and only when the type name is non-empty
            // and differs from it.
            msgConfigs[0].set("name", messageTypeDO.get("name"));

            SaveServiceHelper.update(msgConfigs);
        }
    }



    /**
     * Drops the number, name and enabled-id entries from the page cache when the page is released.
     */
    @Override public void pageRelease(EventObject e) {
        this.getPageCache().remove(NUMBER);
        this.getPageCache().remove(NAME);
        this.getPageCache().remove(ENABLECHANNELIDS);
    }

    /**
     * Whenever the channel list changes, channelname is rebuilt from the names of the selected
     * channels that are enabled. A blank list gives an empty LocaleString.
     */
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        IDataEntityProperty property = e.getProperty();
        String propName = property.getName();
        if (CHANNELS.equalsIgnoreCase(propName)) {
            ILocaleString channelName = new LocaleString();
            String newValue = (String)e.getChangeSet()[0].getNewValue();
            if (!(StringUtils.isBlank(newValue))) {
                //新值去掉开头的逗号
                String[] channelIds = newValue.startsWith(",") ? newValue.substring(1).split(",") : newValue.split(",");

                // Each id must parse as a long; ",5,7" becomes ["5", "7"] after the leading comma
                // is removed.
                if (channelIds.length != 0) {
                    //将字符串数组，转化为List<Long>
                    List<Long> cIds = new ArrayList(channelIds.length);
                    for (String cId : channelIds) cIds.add(Long.valueOf(cId));
                    // The enable filter means a selected but disabled channel adds nothing to the
                    // merged name.
                    QFilter[] filters = { new QFilter("id", "in", cIds), new QFilter("enable", "=", true) };
                    DynamicObject[] channelObjects = BusinessDataServiceHelper.load("msg_channel", "id,name", filters);
                    List<ILocaleString> channelNameList = new ArrayList(channelObjects.length);
                    for (DynamicObject channelObj : channelObjects) {
                        channelNameList.add(channelObj.getLocaleString(NAME));
                    }
                    channelName = MessageMultilangageUtils.getFormatMergeValue(channelNameList);
                }
            }

            this.getModel().setValue("channelname", channelName);
        }
    }


    private void init()
    {
        // Loads enabled msg_channel rows. Each becomes a combo item whose value is the id as a
        // string, the same form that split channel strings compare against.
        QFilter f1 = new QFilter("enable", "=", Boolean.TRUE);
        QFilter[] filters = { f1 };
        DynamicObject[] channelObjects = BusinessDataServiceHelper.load("msg_channel", "id, number, name", filters);
        List<ComboItem> channels = new ArrayList<>(channelObjects.length);
        List<String> enableChannelIds = new ArrayList<>(channelObjects.length);
        for (DynamicObject channelObj : channelObjects)
        {
            // This channel is never offered, so it is also missing from the enabled-id list and
            // gets pruned from stored values.
            if("sysnotice".equalsIgnoreCase(channelObj.getString("number"))){
                continue;
            }
            Long id = (Long) channelObj.get("id");
            LocaleString name = MessageMultilangageUtils.swithLocaleStringFromOrm(channelObj.getLocaleString(NAME));
            channels.add(new ComboItem(name, String.valueOf(id)));
            enableChannelIds.add(id + "");
        }
        // With no channels, neither cache key is written, so removeChannelInMsgType later finds no
        // list and clears the channels field.
        if(!channels.isEmpty()) {
            this.<MulComboEdit>getControl(CHANNELS).setComboItems(channels);
            this.getPageCache().put(DEFCHANNEL, channels.get(0).getValue());
            this.getPageCache().put(ENABLECHANNELIDS, SerializationUtils.toJsonString(enableChannelIds));
        }


        // Keeps only stored ids that are still enabled. "1,2,3" with enabled ["1", "3"] becomes
        // "1,3", and a leading empty element is dropped too.
        String originalChannel = (String) this.getModel().getValue(CHANNELS);
        if (MessageUtils.isNotEmpty(originalChannel)) {
            String[] originalChannelArray = originalChannel.split(",");
            List<String> oc = Arrays.stream(originalChannelArray).collect(Collectors.toList());
            oc.retainAll(enableChannelIds);
            this.getModel().setValue(CHANNELS, String.join(",", oc));
        }


        boolean ispreinsdata = ((Boolean)this.getModel().getValue("ispreinsdata")).booleanValue();
        // Category choices are set for user-defined types and for any new record; pre-installed
        // ones then have category and description locked.
        if ((!ispreinsdata) || (OperationStatus.ADDNEW.equals(this.getView().getFormShowParameter().getStatus()))) {
            List<ComboItem> categoryComboItems = new ArrayList<>();
            categoryComboItems.add(new ComboItem(new LocaleString(ResManager.loadKDString("警告通知", "MessageTypePlugin_9", "bos-message-formplugin", new Object[0])), "notice"));
            categoryComboItems.add(new ComboItem(new LocaleString(ResManager.loadKDString("普通消息", "MessageTypePlugin_10", "bos-message-formplugin", new Object[0])), "message"));
            this.<ComboEdit>getControl("category").setComboItems(categoryComboItems);
        }

        if (ispreinsdata)
            this.getView().setEnable(Boolean.FALSE, new String[] { "category", "desc" });
    }


    /**
     * Returns true when both values are acceptable; an empty value is not checked. The number may
     * hold only word characters. The name may also hold the CJK range, "-", "(" and ")". Both
     * messages are joined into a single tip.
     */
    private boolean isSpecialCharacter(String number,String name)
    {
            StringBuilder sb = new StringBuilder();
        if (StringUtils.isNotEmpty(number) && !PluginUtil.matchPattern("^[\\w]+$", number))
        {
            sb.append(ResManager.loadKDString("“编码”应使用字母、数字、下划线的组合方式。","MessageTypePlugin_5","bos-message-formplugin",new Object[0]));
        }

        if (StringUtils.isNotEmpty(name) && !PluginUtil.matchPattern("^[\\w\\u4e00-\\u9fa5-()]+$", name))
        {
            sb.append(ResManager.loadKDString("“名称”应使用字母、中文、数字、下划线、括号或横线的组合方式。","MessageTypePlugin_6","bos-message-formplugin",new Object[0]));
        }

        if(sb.length()>0){
            this.getView().showTipNotification(sb.toString());
            return false;
        }else {
            return  true;
        }
    }

    private boolean isUniqueness(String field, String label, String value)
    {
        // Any msg_type row whose field exactly equals the value counts as a clash, shows a tip
        // naming the label and returns false.
        QFilter f1 = new QFilter(field, "=", value);
        QFilter[] filters = { f1 };
        DynamicObject[] typeObjects = BusinessDataServiceHelper.load("msg_type", field, filters);
        if (typeObjects.length > 0) {
            this.getView().showTipNotification(String.format(ResManager.loadKDString("“%s”已存在，请修改。", "MessageTypePlugin_7", "bos-message-formplugin", new Object[0]), new Object[] { label }));


            return false;
        }
        return true;
    }

    private void removeChannelInMsgType()
    {
        // With no cached enabled list, the channels field is cleared outright.
        String enableChannelIdsStr = getPageCache().get(ENABLECHANNELIDS);
        if(MessageUtils.isEmpty(enableChannelIdsStr)){
            this.getModel().setValue(CHANNELS,null);
        }else{
            List<String> enableChannelIds = (List<String>)SerializationUtils.fromJsonString(enableChannelIdsStr,List.class);
            StringBuilder channelIds = new StringBuilder();
            // Keeps non-empty ids found in the enabled list in their original order. "1,,4,9" with
            // enabled ["1", "9"] gives "1,9,", and the trailing comma is cut below.
            if(getModel().getValue(CHANNELS)!=null) {
                String[] channels = ((String) this.getModel().getValue(CHANNELS)).split(",");
                for (String channelId : channels) {
                    if(MessageUtils.isNotEmpty(channelId) && enableChannelIds.contains(channelId)) {
                        channelIds.append(channelId).append(",");
                    }
                }
            }

            // An empty result is stored as null rather than an empty string.
            if(MessageUtils.isNotEmptyString(channelIds)){
                String chan = channelIds.toString();
                chan = chan.endsWith(",") ? chan.substring(0, chan.length() - 1) : chan;
                this.getModel().setValue(CHANNELS,chan);
            }else{
                this.getModel().setValue(CHANNELS,null);
            }
        }

    }


}

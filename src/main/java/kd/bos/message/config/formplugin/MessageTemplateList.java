/*
 * Adapts the message template list: it shows channel and type codes by their display names, fills
 * in blank template content and names, and limits channel and type filter options to the rows of
 * their own entities. getDynamicObjectDatas, which runs while columns and filters are set up,
 * stores code-to-name maps in the page cache under "msg_channel" and "msg_type", and packageData
 * later reads them for each row. Deleting is split over two events: beforeDoOperation gathers the
 * template cache keys into the page cache while the rows still exist, and afterDoOperation evicts
 * those keys only when the delete succeeds. The nested data provider fills blank names after each
 * page load.
 */
package kd.bos.message.config.formplugin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.operate.Delete;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.SchemeFilterColumn;
import kd.bos.form.IConfirmCallBack;
import kd.bos.form.IPageCache;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.ListColumnCompareTypesSetEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.message.api.MessageChannels;
import kd.bos.message.channel.cache.MsgServiceCacheHelper;
import kd.bos.message.mutilLange.MessageMultilangageUtils;
import kd.bos.message.utils.MessageUtils;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 消息模板列表界面
 */
public class MessageTemplateList extends AbstractListPlugin implements IConfirmCallBack{
    public static final Log logger = LogFactory.getLog(MessageTemplateList.class);
	private static final String DELETEOPERATION = "delete";
	/**
	 * Page cache key holding a JSON array of template cache keys; beforeDoOperation writes it and
	 * afterDoOperation reads and removes it.
	 */
	private static final String NEEDDELETETEMPLATE = "templateKeysInCache";
	private static final String MSG_TEMPLATE= "msg_template";
    /**
     * Used both as the entity number to load and as the page cache key of that entity's
     * code-to-name map; the same holds for MSG_TYPE.
     */
    private static final String MSG_CHANNEL= "msg_channel";
    private static final String MSG_TYPE= "msg_type";
    /**
     * Field keys on list rows, unlike MSG_CHANNEL and MSG_TYPE above, which name entities.
     */
    private static final String MSGCHANNEL = "msgchannel";
    private static final String MSGTYPE = "msgtype";
    private static final String MESSAGETEMPLATELIST_0 = "MessageTemplateList_0";
    private static final String NAME = "name";
    private static final String NUMBER = "number";
    private static final String MSGTEMPLATE = "msgtemplate";
    private static final String COMMONLANG = "commonlang";
    private static final String TPLCONTENT = "tplContent";
    private static final String BIZPLUGIN = "bizPlugin";

	@Override
	public void packageData(PackageDataEvent e) {
        // Called once per list row, so each cached map is deserialized again for every row.
        DynamicObject row = e.getRowData();
        IPageCache pageCache = this.getPageCache();
        // 转换渠道类型名称
        if (StringUtils.isNotBlank(pageCache.get(MSG_CHANNEL))) {
            // The map is written by getDynamicObjectDatas; a code that is missing from it keeps its
            // raw value.
            Map<String,String> channelPageCache =(Map<String,String>) SerializationUtils.fromJsonString(pageCache.get(MSG_CHANNEL), Map.class);
            Set<String> keySet = channelPageCache.keySet();
            String channelNumber = row.getString(MSGCHANNEL);
            if (keySet.contains(channelNumber)) {
                row.set(MSGCHANNEL, channelPageCache.get(channelNumber));
            }
        }
	    // 转换内容类型名称
        if (StringUtils.isNotBlank(pageCache.get(MSG_TYPE))) {
            Map<String,String> typePageCache =(Map<String,String>) SerializationUtils.fromJsonString(pageCache.get(MSG_TYPE), Map.class);
            Set<String> keySet = typePageCache.keySet();
            String typeNumber = row.getString(MSGTYPE);
            if (keySet.contains(typeNumber)) {
                row.set(MSGTYPE, typePageCache.get(typeNumber));
            }
        }
        // 模板内容为空时，从缓存或数据库中补全
        if(StringUtils.isBlank(row.get(MSGTEMPLATE))) {
            String msgTemplate = "";
            // The cached entry is used only if it holds both the bizPlugin and tplContent markers;
            // otherwise the content is read from the database.
            String templateCacheData = MsgServiceCacheHelper.getTemplateCache(row.getString(NUMBER));
            if(StringUtils.isBlank(templateCacheData) || !templateCacheData.contains(BIZPLUGIN) || !templateCacheData.contains(TPLCONTENT)) {
                // Loads only the commonlang field of templates with this row's number, and takes
                // the first match.
                QFilter[] filters = { new QFilter(NUMBER, "=", row.getString(NUMBER))};
                DynamicObject[] tplObjects = BusinessDataServiceHelper.load(MSG_TEMPLATE, COMMONLANG, filters);
                msgTemplate = (String) tplObjects[0].get(COMMONLANG);
            }else {
                // The cache value is a JSON map whose tplContent entry is itself JSON text, so it
                // is parsed a second time to reach commonlang.
                Map<String,Object> mapData =(Map<String,Object>) SerializationUtils.fromJsonString(templateCacheData, Map.class);
                JSONObject tplObj = JSONObject.parseObject(mapData.get(TPLCONTENT).toString());
                msgTemplate = tplObj.getString(COMMONLANG);
            }
            row.set(MSGTEMPLATE, msgTemplate);
        }
	}

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        IPageCache pageCache = this.getPageCache();
        // Drops both code-to-name maps when the list closes, so they do not stay in the page
        // cache.
        if(MessageUtils.isNotEmpty(pageCache.get(MSG_CHANNEL))){
            // 关闭销毁缓存
            pageCache.remove(MSG_CHANNEL);
        }
        if(MessageUtils.isNotEmpty(pageCache.get(MSG_TYPE))) {
            // 关闭销毁缓存
            pageCache.remove(MSG_TYPE);
        }
    }
	
    @Override
    public void listColumnCompareTypesSet(ListColumnCompareTypesSetEvent args) {
        // Column header filters use ValueMapItem options, so comboItems is passed as null and
        // wrapComboItems rebuilds valueMapItems instead.
        String fieldKey = args.getListFieldKey();
        if(MSGCHANNEL.equalsIgnoreCase(fieldKey) || MSGTYPE.equalsIgnoreCase(fieldKey)){
            //获取下拉选项列表
            List<ValueMapItem> valueMapItems = args.getComboItems();
            this.wrapComboItems(fieldKey, null, valueMapItems);
        }
        // The options are replaced before the base handler runs.
        super.listColumnCompareTypesSet(args);
    }
    
    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        // Common and scheme filter columns both use ComboItem lists; each matching column is
        // rebuilt in place through its own list.
        List<FilterColumn> commonFilterColumns = args.getCommonFilterColumns();
        for (FilterColumn filterColumn : commonFilterColumns) {
            CommonFilterColumn commonFilterColumn = (CommonFilterColumn)filterColumn;
            String fieldName = commonFilterColumn.getFieldName();
            if(MSGCHANNEL.equalsIgnoreCase(fieldName) || MSGTYPE.equalsIgnoreCase(fieldName)){
                List<ComboItem> comboItems = commonFilterColumn.getComboItems();
                this.wrapComboItems(fieldName, comboItems, null);
            }
        }
        List<FilterColumn> schemeFilterColumns = args.getSchemeFilterColumns();
        for (FilterColumn filterColumn : schemeFilterColumns) {
            SchemeFilterColumn schemeFilterColumn = (SchemeFilterColumn)filterColumn; 
            String fieldName = schemeFilterColumn.getFieldName();
            if(MSGCHANNEL.equalsIgnoreCase(fieldName) || MSGTYPE.equalsIgnoreCase(fieldName)){
                List<ComboItem> comboItems = schemeFilterColumn.getComboItems();
                this.wrapComboItems(fieldName, comboItems, null);
            }
        }
        super.filterContainerInit(args);
    }
    
    /**
     * Exactly one of comboItems and valueMapItems must be non-null; that list is cleared and
     * refilled. If nothing loads, the existing options stay as they are. Any field other than
     * msgchannel, for example "MSGTYPE", maps to the msg_type entity, since the match ignores
     * case.
     */
    private void wrapComboItems(String fieldName, List<ComboItem> comboItems, List<ValueMapItem> valueMapItems) {
        String entityNumber = (MSGCHANNEL.equalsIgnoreCase(fieldName))?MSG_CHANNEL:MSG_TYPE;
        //加载渠道或类型数据
        DynamicObject[] dynamicObjectDatas = getDynamicObjectDatas(entityNumber);
        if(null != dynamicObjectDatas && dynamicObjectDatas.length > 0){
            if(null != comboItems){
                comboItems.clear();
            }else{
                valueMapItems.clear();
            }
            for (DynamicObject data : dynamicObjectDatas) {
                String value = data.getString(NUMBER);
                // The "sysnotice" code is never offered as an option.
                if("sysnotice".equalsIgnoreCase(value)) {
                    continue;
                }
                LocaleString name = MessageMultilangageUtils.swithLocaleStringFromOrm(data.getLocaleString(NAME));
                if(null != comboItems){
                    comboItems.add(new ComboItem(name, value));
                }else{
                    valueMapItems.add(new ValueMapItem(null, value, name));
                }
            }
            // Only the channel list gets an extra message center entry, added after the loaded
            // rows, so it appears last.
            if(MSGCHANNEL.equalsIgnoreCase(fieldName)){
                String mcValue = MessageChannels.MC.getNumber();
                LocaleString mcName = new LocaleString(ResManager.loadKDString("消息中心", "MessageTemplatePlugin_27", "bos-message-formplugin"));
                if(null != comboItems){
                    comboItems.add(new ComboItem(mcName, mcValue));
                }else{
                    valueMapItems.add(new ValueMapItem(null, mcValue, mcName));
                }
            }
        }
    }

    /**
     * Loads number and name of every row, since no filter is given. As a side effect it caches a
     * code-to-name map under the entity number, but only when none is cached yet, so the first
     * load of the page wins. On an exception it logs and returns whatever was loaded, which is
     * null if the load itself failed.
     */
    private DynamicObject[] getDynamicObjectDatas(String entityNumber) {
        DynamicObject[] datas = null;
        try {
            datas = BusinessDataServiceHelper.load(entityNumber, "number, name", null);
            // 将编码与名称放入缓存
            if(datas != null && datas.length > 0){
                IPageCache pageCache = this.getPageCache();
                if(StringUtils.isBlank(pageCache.get(entityNumber))) {
                    Map<String,String> map = new HashMap<String,String>(datas.length);
                    for (DynamicObject data : datas) {
                        // Stores the name's toString form, which is the text packageData later
                        // shows in place of the code.
                        map.put(data.getString("number"), data.getLocaleString("name").toString());
                    }
                    pageCache.put(entityNumber, SerializationUtils.toJsonString(map));
                }
            }
        } catch (Exception e) {
            logger.info("listColumnInitFaile-channel");
        }
        return datas;
    }
    
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        ListShowParameter listShowParameter = (ListShowParameter)this.getView().getFormShowParameter();
        // An F7 caller may pass tplF7MultiSelect = true to allow picking several templates from
        // the billlistap list.
        Object f7MultiSelect = listShowParameter.getCustomParam("tplF7MultiSelect");
        if(f7MultiSelect != null && (boolean)f7MultiSelect) {
            BillList billList = this.getControl("billlistap");
            billList.setMulti(true);
        }
    }
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		// Cache keys must be built before the delete runs, because the template rows cannot be
		// loaded afterwards.
		if (Delete.class.isInstance(args.getSource())) {
			try {
			    // 获取勾选模板
                ListSelectedRowCollection collection = args.getListSelectedData();
                List<Long> tplIdList = new ArrayList<Long>();
                for (ListSelectedRow listSelectedRow : collection) {
                    Long tplId = (Long)listSelectedRow.getPrimaryKeyValue();
                    tplIdList.add(tplId);
                }
                // 查询选中模板内容
                String selectedFields = "id, number, msgtype, msgchannel, msgscene, msgentity";
                QFilter[] filters = { new QFilter("id", "in", tplIdList)};
                DynamicObject[] tplObjects = BusinessDataServiceHelper.load(MSG_TEMPLATE, selectedFields, filters);
                JSONArray keyArray = new JSONArray();
                // 循环模板获取缓存key
                for(int i = 0; i < tplObjects.length; i++) {
                    DynamicObject tpl = tplObjects[i];
                    String number = tpl.getString("number");
                    String msgScene = tpl.getString("msgscene");
                    String entityNumber = tpl.getDynamicObject("msgentity").getString("number");
                    // msgscene holds comma-separated scenes, and one key is made per scene. For
                    // example, msgscene "a,b" with a number yields three keys: two scene keys and
                    // one number key.
                    String[] sceneArray = msgScene.split(",");
                    for (String s : sceneArray) {
                        String cacheKey = MsgServiceCacheHelper.getTemplateCacheKey(tpl.getString("msgtype"), tpl.getString("msgchannel"), s, entityNumber);
                        keyArray.add(cacheKey);
                    }
                    if (StringUtils.isNotBlank(number)) {
                        // 拼接业务键缓存
                        keyArray.add(MsgServiceCacheHelper.getTemplateCacheKey(number));
                    }
                }
                IPageCache pageCache = this.getPageCache();
                // Kept as JSON text, because the page cache stores strings.
                pageCache.put(NEEDDELETETEMPLATE, keyArray.toJSONString());
            } catch (Exception e) {
                // Any failure while collecting keys cancels the whole delete and logs the reason,
                // so no rows are deleted whose cache keys are unknown.
                args.setCancel(Boolean.TRUE);
                MessageUtils.addOperateLog(MSG_TEMPLATE,this.getStaticEntries(),
                    ResManager.loadKDString("删除模板之前获取缓存key抛出异常","MessageTemplateList_3","bos-message-formplugin"));
            }
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		// This method matches on the operate key "delete", while beforeDoOperation matches on the
		// Delete operation class.
		if (DELETEOPERATION.equalsIgnoreCase(args.getOperateKey())) {
		    IPageCache pageCache = this.getPageCache();
			// Cache entries are evicted only after a successful delete, and the log message lists
			// the evicted keys.
			if (args.getOperationResult().isSuccess()) {
			    String templateKeys = pageCache.get(NEEDDELETETEMPLATE);
			    if(StringUtils.isNotBlank(templateKeys)) {
			        JSONArray tplKeys = JSONArray.parseArray(templateKeys);
			        String[] keysInCache = tplKeys.toArray(new String[0]);
			        MsgServiceCacheHelper.deleteCache(keysInCache);
			        MessageUtils.addOperateLog(MSG_TEMPLATE, this.getStaticEntries(),
			            String.format(ResManager.loadKDString("%s删除成功",
			                "MessageTemplateList_1", "bos-message-formplugin"), Arrays.toString(keysInCache)));
			    }
			}else {
			    MessageUtils.addOperateLog(MSG_TEMPLATE,this.getStaticEntries(),
			        ResManager.loadKDString("删除失败","MessageTemplateList_2","bos-message-formplugin"));
            }
			// The stored keys are removed whether the delete succeeded or not, so they cannot leak
			// into a later delete.
			pageCache.remove(NEEDDELETETEMPLATE);
 		}
	}

	private String getStaticEntries() {
		return ResManager.loadKDString("删除消息模板",MESSAGETEMPLATELIST_0,"bos-message-formplugin");
	}

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        super.beforeCreateListDataProvider(args);
        // Replaces the default provider so every page load passes through the name backfill below.
        args.setListDataProvider(new MessageTemplateListDataProvider());
    }

    /**
     * Wraps the base page load. When the row type has a name property, it loads id and name for
     * the templates on the page and sets each blank row name to the template's zh_CN value. Any
     * exception is logged and the rows are returned unchanged from that point.
     */
    static class MessageTemplateListDataProvider extends ListDataProvider{

        @Override
        public DynamicObjectCollection getData(int arg0, int arg1) {
            DynamicObjectCollection rows = super.getData(arg0,arg1);
            if(rows.isEmpty()) {
                return rows;
            }
            // Rows without a name property are returned as they are, because there is nothing to
            // fill.
            if(!rows.get(0).getDataEntityType().getProperties().containsKey(NAME)) {
                return rows;
            }
            try {
                List<Long> ids = new ArrayList<>(rows.size());
                for (DynamicObject row : rows) {
                    ids.add(row.getLong("id"));
                }
                QFilter[] filters = { new QFilter("id", "in", ids)};
                DynamicObject[] tplObjects = BusinessDataServiceHelper.load(MSG_TEMPLATE, "id, name", filters);
                for (DynamicObject row : rows) {
                    // Only rows whose name is blank are changed; a row with no matching template
                    // keeps an empty LocaleString and is skipped by the check below.
                    if(MessageUtils.isEmpty(row.getString(NAME))){
                        Long id = row.getLong("id");
                        ILocaleString name = new LocaleString();
                        for(DynamicObject obj : tplObjects) {
                            if(id == obj.getLong("id")){
                                name = obj.getLocaleString(NAME);
                                break;
                            }
                        }
                        if(MessageUtils.isNotEmpty(name)){
                            row.set(NAME, name.getLocaleValue_zh_CN());
                        }
                    }
                }
            } catch (Exception e) {
                logger.info("MessageTemplateListDataProvider is fail");
            }
            return rows;
        }
        
    }
}

/*
 * A form plugin for editing an email title and rich-text body once per language, keeping every
 * language's texts in the page cache under "msgInfo" as JSON. Only one language is shown at a
 * time. Switching the locale combo or confirming passes the shown texts to msgHandle, which merges
 * them into that cache. Field picks, expression-picker results and the error placeholder are all
 * appended to the title or to the body. Which one is chosen by the tab key that tabSelected
 * records. Confirm checks the current request language, then returns emailTitle and emailContent
 * to the parent form and closes.
 */
package kd.bos.message.config.formplugin;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.IFieldHandle;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.RichTextEditor;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.inte.api.EnabledLang;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.message.util.PluginUtil;
import kd.bos.servicehelper.inte.InteServiceHelper;

import org.apache.commons.lang.BooleanUtils;

/**
 * Implements TabSelectListener so that switching tabs on "msgtab" changes where later insertions
 * land.
 */
public class MessageEmailContentPlugin extends AbstractFormPlugin implements TabSelectListener {

    private static Log log = LogFactory.getLog(MessageEmailContentPlugin.class);

    private static final String INSERTEXPRESSION = "insertexpression";
    private static final String INSERT_ENTRY_EXPRESSION = "insertentryexpression";
    private static final String INSERTFIELD = "insertfield";
    private static final String EMAILTITLE = "emailTitle";
    private static final String EMAILCONTENT = "emailContent";
    private static final String LOCALE = "locale";
    private static final String MSGINFOCACHE = "msgInfo";
    private static final String CONTENT = "content";
    private static final String TITLE = "title";
    private static final String CONFIRM = "confirm";
    private static final String CANCEL = "cancel";
    /**
     * Page cache key copied from the "FROM" custom param. While it is set, inserted fields and
     * expressions are appended bare, without a display-name label or "/" separator.
     */
    private static final String FROM = "FROM";
    private static final String NUMBERMAPNAME = "numberMapName";
    private static final String ENTITYNUMBER = "entityNumber";
    private static final String INSERTERRORMSG = "inserterrormsg";
    private static final String MSGTABKEY = "msgtabkey";
    private static final String MSGTITLE = "msgtitle";
    private static final String EVT_AUTOMSG = "evt_automsg";
    /**
     * Placeholder appended by insertErrorMsg. The error button is shown only when the "notify"
     * param is true.
     */
    private static final String ERRMSG = "{errmsg}";
    private static final String COSMIC = "cosmic";
    private static final String CUSTOM = "custom";
    public static final String EXPRESSION = "expression";
    public static final String PREF = "{";
    public static final String SUFF = "}";
    /**
     * Wrapper used when the expression picker reports isLoopEntryParse true. For example,
     * expression "a.b" becomes "loop:{(a.b)}" instead of "{a.b}".
     */
    public static final String LOOP_PREF = "loop:{(";
    public static final String LOOP_SUFF = ")}";


    @Override
    public void registerListener(EventObject e){
        super.registerListener(e);
        // All five keys route into click. The tab listener lets tabSelected track the insertion
        // target.
        addClickListeners(new String[]{CONFIRM,CANCEL,INSERTEXPRESSION,INSERTERRORMSG,INSERT_ENTRY_EXPRESSION });
        Tab apptabs  = this.getView().getControl("msgtab");
        apptabs.addTabSelectListener(this);
    }

    @Override
    public void click(EventObject evt){
        // The key is lowercased before the switch, so a control key in any case still matches the
        // lowercase constants.
        String key = ((Control)evt.getSource()).getKey().toLowerCase();
        switch(key){
            case INSERTEXPRESSION: showExpressionForm(); break;
            case INSERT_ENTRY_EXPRESSION: showExpressionForm(true); break;
            case CONFIRM: returnData(); break;
            case CANCEL:
                // Cancel clears FROM and closes without returning data. beforeClosed clears the
                // tab key and the per-language cache.
                getPageCache().remove(FROM);
                this.getView().close(); break;
            case INSERTERRORMSG: insertErrorMsg(); break;
            default: break;
        }
    }

    private void insertErrorMsg() {
        // A null tab key falls through to the title branch. This happens when afterCreateNewData
        // returns early, before it records the content tab.
        String msgTabKey = getPageCache().get(MSGTABKEY);
        Object content = null;

        if (msgTabKey!=null && !MSGTITLE.equalsIgnoreCase(msgTabKey)) {
            RichTextEditor editorContent  = this.getControl(CONTENT);
            content = editorContent.getText();
            // A null editor text becomes just the placeholder rather than "null{errmsg}".
            if (content == null)
                content = ERRMSG;
            else
                content = content + ERRMSG;
            editorContent.setText((String) content);
        }else{
            content = this.getModel().getValue(TITLE);
            content = content == null ? ERRMSG : content + ERRMSG;
            this.getModel().setValue(TITLE, content);
        }

    }

    private void returnData(){
        Map<String, Object> returnData = new HashMap<>();
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        String operationSource = (String)showParameter.getCustomParam("operationSource");


        RichTextEditor editor  = this.getControl(CONTENT);
        String content = editor.getText();

        String locale = (String)this.getModel().getValue(LOCALE);

        // If the selected locale is the request language, the editor itself must hold text. That
        // text must still be non-blank after the empty paragraph "<p><br></p>" is stripped. For
        // any other locale, the request-language body must already be in the cache.
        if (RequestContext.get().getLang().toString().equalsIgnoreCase(locale)) {
            if (StringUtils.isBlank(content) || StringUtils.isBlank(content.replace("<p><br></p>","").trim())) {
                this.getView().showTipNotification(ResManager.loadKDString("请录入系统当前语种正文内容。", "MessageEmailContentPlugin_0", "bos-message-formplugin"));
                return;
            }

        } else {
            // No cache means the request-language body was never merged, so confirm is refused.
            String tplMap = getPageCache().get(MSGINFOCACHE);
            if (tplMap == null){
                this.getView().showTipNotification(ResManager.loadKDString("请录入系统当前语种正文内容。", "MessageEmailContentPlugin_0", "bos-message-formplugin"));
                log.debug("请录入系统当前语种正文内容No2");
                return;
            }

            // The cached emailContent map is keyed by language code, as written by msgHandle.
            Map<String,Object> tpls = SerializationUtils.fromJsonString(tplMap, Map.class);
            Map<String,Object> contentMap = (Map<String,Object>)tpls.get(EMAILCONTENT);
            if (StringUtils.isBlank(contentMap.get(RequestContext.get().getLang().toString()))){
                this.getView().showTipNotification(ResManager.loadKDString("请录入系统当前语种正文内容。", "MessageEmailContentPlugin_0", "bos-message-formplugin"));
                log.debug(String.format("请录入系统当前语种正文内容No3: %s",RequestContext.get().getLang().toString()));
                return;
            }

        }

        String title =  (String)this.getModel().getValue(TITLE);

        // A language is required only when there is title or body text to store under it.
        if (StringUtils.isNotBlank(title)||StringUtils.isNotBlank(content)){
            if (StringUtils.isBlank(locale)){
                this.getView().showTipNotification(ResManager.loadKDString("请选择语种","MessageEmailContentPlugin_2",
                        "bos-message-formplugin"));
                return;
            }
        }

        // Merges the shown texts into a copy of the cache under the current locale. An empty
        // newLocale means no newTitle or newContent is produced. With a blank locale, msgHandle
        // returns an empty object, packageData is null, and an empty map is returned.
        JSONObject obj = msgHandle(locale, "",title, content);
        log.debug("returnData obj="+obj);
        JSONObject packageData = obj.getJSONObject("packageData");
        if (null != packageData){
            JSONObject emailTitle = packageData.getJSONObject(EMAILTITLE);
            JSONObject emailContent = packageData.getJSONObject(EMAILCONTENT);
            // Each part is returned only when non-blank, so the parent may receive only one key or
            // neither.
            if (StringUtils.isNotBlank(emailTitle))
                returnData.put(EMAILTITLE, emailTitle);
            if (StringUtils.isNotBlank(emailContent))
                returnData.put(EMAILCONTENT, emailContent);
        }
        // FROM and the field-name map are dropped before closing. The other cache keys are removed
        // in beforeClosed.
        getPageCache().remove(FROM);
        getPageCache().remove(NUMBERMAPNAME);
        this.getView().returnDataToParent(returnData);
        this.getView().close();
    }

    /**
     * Plain expression insertion. The entry variant passes true, so the picker treats the
     * expression as a loop over entry rows.
     */
    private void showExpressionForm() { showExpressionForm(false); }
    private void showExpressionForm(boolean isEntryParse) {
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        String modelJson = (String)showParameter.getCustomParam("modelJson");
        String entityNumber = (String)showParameter.getCustomParam(ENTITYNUMBER);
        Map<String,Object> content = new HashMap<>();
        content.put("bpmnModel",modelJson);
        content.put("entityNumber",entityNumber);
        String type = (String) showParameter.getCustomParam("type");

        // The ruleType depends on the "type" param. "cosmic" or "custom" gives EventConfig plus
        // the event number, and "expiresendmsg" keeps its own name. Any other value, including
        // null, gives sequenceFlow.
        if (COSMIC.equals(type) || CUSTOM.equals(type)) {
            content.put("ruleType", "EventConfig");
            content.put("eventnumber", showParameter.getCustomParam("eventnumber"));
        }else{
            if ("expiresendmsg".equals(type)){
                content.put("ruleType", "expiresendmsg");
            }else{
                content.put("ruleType", "sequenceFlow");
            }
        }


        FormShowParameter parameter = new FormShowParameter();
        // Both variants share the INSERTEXPRESSION callback id, so closedCallBack handles both.
        // The loop flag must come back in the return data.
        parameter.setCloseCallBack(new CloseCallBack(this,INSERTEXPRESSION));
        parameter.setFormId("wf_valueexpression");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        // The whole map is set first, then extra flags are added to it. Reversing the order would
        // lose those flags.
        parameter.setCustomParams(content);
        parameter.setHasRight(true);
        parameter.getCustomParams().put("isIgnoreLicense",true);
        parameter.getCustomParams().put("isLoopEntryParse",isEntryParse);
        this.getView().showForm(parameter);

    }


    @Override public void afterBindData(EventObject e){ return; }

    @Override
    public void afterCreateNewData(EventObject e){

        // The locale combo gets its items before setValue(LOCALE) below selects the current
        // language.
        initLocale();

        FormShowParameter parameter = this.getView().getFormShowParameter();
        // The panel flexpanelap6 is shown only under the evt_automsg parent.
        if(EVT_AUTOMSG.equals(parameter.getParentFormId())){
            this.getView().setVisible(Boolean.TRUE,new String[]{"flexpanelap6"});
        }else{
            this.getView().setVisible(Boolean.FALSE,new String[]{"flexpanelap6"});
        }
        // A missing "notify" param hides the error-message button, the same as false.
        Boolean flag =(Boolean) parameter.getCustomParam("notify");
        if (flag == null)
            this.getView().setVisible(Boolean.FALSE,new String[]{INSERTERRORMSG});
        else
            this.getView().setVisible(flag,new String[]{INSERTERRORMSG});

        String entityNumber = (String) parameter.getCustomParam(ENTITYNUMBER);
        // FROM is copied into the page cache so that later requests on this page can still see it.
        if(StringUtils.isNotBlank((CharSequence) parameter.getCustomParam(FROM)))
            getPageCache().put(FROM,(String) parameter.getCustomParam(FROM));
        // parseObject gives null for a missing or empty "value", in which case nothing is
        // preloaded.
        JSONObject msgInfoObj = JSONObject.parseObject((String)parameter.getCustomParam("value"));
        String lang = Lang.get().toString();
        // The locale defaults to the current language. The guard in propertyChanged skips merging
        // while the old locale value is blank.
        this.getModel().setValue(LOCALE, lang);
        RichTextEditor editorContent  = this.getControl(CONTENT);
        if (null != msgInfoObj && msgInfoObj.size() > 0) {
            Object title = msgInfoObj.get(EMAILTITLE);
            Object content = msgInfoObj.get(EMAILCONTENT);
            // When neither part is a JSONObject, both are plain strings. They are treated as texts
            // of the current language and wrapped into per-language form through msgHandle before
            // caching. For example, {"emailTitle":"Hi"} with language zh_CN is cached with title
            // "Hi" under zh_CN.
            if(!(title instanceof JSONObject) && !(content instanceof JSONObject)){
                log.debug("afterCreateNewData historyData");
                JSONObject obj = msgHandle(lang, null, msgInfoObj.getString(EMAILTITLE), msgInfoObj.getString(EMAILCONTENT));
                getPageCache().put(MSGINFOCACHE, String.valueOf(obj.get("packageData")));
                this.getModel().setValue("title", msgInfoObj.getString(EMAILTITLE));
                editorContent.setText(msgInfoObj.getString(EMAILCONTENT));
            }else{
                // Per-language data is cached as given. The fields then show only the current
                // language's entries.
                getPageCache().put(MSGINFOCACHE, msgInfoObj.toString());
                JSONObject titleObj = JSONObject.parseObject(msgInfoObj.get(EMAILTITLE) != null ? msgInfoObj.get(EMAILTITLE).toString() : "");
                if (null != titleObj && titleObj.size() > 0)
                    this.getModel().setValue("title", titleObj.getString(lang));
                JSONObject contentObj = JSONObject.parseObject(msgInfoObj.get(EMAILCONTENT) != null ? msgInfoObj.get(EMAILCONTENT).toString() : "");
                if (null != contentObj && contentObj.size() > 0)
                    editorContent.setText(contentObj.getString(lang));
            }
        }
        log.info("afterCreateNewData msgInfoCache="+getPageCache().get(MSGINFOCACHE));

        // Under evt_automsg without an entity there is no field list, and type "custom" also hides
        // the field combo. The early return leaves the tab key unset, so insertions go to the
        // title.
        if (EVT_AUTOMSG.equals(parameter.getParentFormId()) && StringUtils.isBlank(entityNumber)){
            String type = (String) parameter.getCustomParam("type");
            if (CUSTOM.equals(type))
                this.getView().setVisible(Boolean.FALSE,new String[]{INSERTFIELD});
            return;
        }else if (!EVT_AUTOMSG.equals(parameter.getParentFormId()) && StringUtils.isBlank(entityNumber)){
            log.warn(String.format("邮件内容参数出错--参数为空！ %s %s", "WorkflowEmailContentPlugin", ENTITYNUMBER));
            this.getView().showTipNotification(ResManager.loadKDString("“页面参数”缺少单据信息。"
                    ,"MessageTplTitleContentPlugin_2",
                    "bos-message-formplugin"));
            return;
        }

        setFieldComboItems(entityNumber);

        Tab msgtab = this.getView().getControl("msgtab");
        // The tab key is stored alongside the activated tab so that insertions go to the body from
        // the start.
        msgtab.activeTab("msgcontent");
        this.getPageCache().put(MSGTABKEY, "msgcontent");

    }

    private void initLocale(){

        List<EnabledLang> langList = InteServiceHelper.getMultiLangEnabledLang();
        // A LinkedHashMap keeps the service's language order. Captions are language names and
        // values are language numbers.
        Map<String, Object> items = new LinkedHashMap<String, Object>(langList.size());
        for (EnabledLang enabledLang : langList) {
            items.put(enabledLang.getName(), enabledLang.getNumber());
        }
        PluginUtil.setComboForControl(items,this.getControl(LOCALE));
    }
    /**
     * Lists the entity's fields whose parent name is blank or equals the entity number. The name
     * map holds field name to display name for non-basedata fields only. It is cached as JSON so
     * propertyChanged can label inserted fields.
     */
    private void setFieldComboItems(String entityNumber){
        Map<String,String> numberMapName = new HashMap<>();
        MainEntityType entityType = (MainEntityType) EntityMetadataCache
                .getDataEntityType(entityNumber);
        Iterator<IDataEntityProperty> iter = entityType.getAllFields().values().iterator();
        List<ComboItem> items = new ArrayList<>();
        while (iter.hasNext()) {
            ComboItem item = new ComboItem();

            IDataEntityProperty fieldProp = iter.next();
            if (fieldProp instanceof IFieldHandle){
                if (!StringUtils.isNotBlank(fieldProp.getParent().getName()) || entityNumber.equals(fieldProp.getParent().getName())){
                    if(!(fieldProp instanceof BasedataProp)) {
                        item.setValue(fieldProp.getName());
                        item.setCaption(((IFieldHandle) fieldProp).getDisplayName());
                        numberMapName.put(item.getValue(), item.getCaption().toString());
                    }
                    items.add(item);
                }
            }
        }
        ComboEdit fieldCombo = this.getControl(INSERTFIELD);
        getPageCache().put(NUMBERMAPNAME,SerializationUtils.toJsonString(numberMapName));

        fieldCombo.setComboItems(items);

    }

    @Override
    public void propertyChanged(PropertyChangedArgs e){

        // Only a change of the insertfield combo inserts a field. A blank value, as set by
        // tabSelected or a locale switch, inserts nothing.
        String propertyName = e.getProperty().getName().toLowerCase();
        if(INSERTFIELD.endsWith(propertyName)){

            Object fieldObj = this.getModel().getValue(INSERTFIELD);
            if (StringUtils.isNotBlank(fieldObj)) {

                String msgTabKey = getPageCache().get(MSGTABKEY);
                Object content = null;

                if (msgTabKey!=null && !MSGTITLE.equalsIgnoreCase(msgTabKey)) {
                    RichTextEditor editorContent  = this.getControl(CONTENT);
                    content = editorContent.getText();
                }else{
                    content = this.getModel().getValue(TITLE);

                }
                // Blank or null text is normalized to "" before appending.
                content = StringUtils.isNotBlank(content) ? content : "";
                String field = fieldObj.toString();
                String fieldValue = "{" + field + "}";

                // Without FROM, the field is labeled with its display name and a full-width colon,
                // with "/" before it when text exists. For example, "Order" plus field billno
                // named "Bill No" gives "Order/Bill No：{billno}". With FROM set, the same inputs
                // give "Order{billno}".
                if (StringUtils.isBlank(getPageCache().get(FROM))){
                    String numberMapNameStr =getPageCache().get(NUMBERMAPNAME);
                    if (StringUtils.isNotBlank(numberMapNameStr)){
                        Map<String,String> numberMapName = SerializationUtils.fromJsonString(numberMapNameStr, Map.class);


                        String name = numberMapName.get(field);

                        fieldValue = name+"："+fieldValue;

                    }

                    if (StringUtils.isNotBlank(content))
                        fieldValue = "/" + fieldValue;
                }

                content = String.valueOf(content) +  fieldValue;

                if (msgTabKey!=null && !MSGTITLE.equalsIgnoreCase(msgTabKey)) {
                    RichTextEditor editorContent  = this.getControl(CONTENT);
                    editorContent.setText((String) content);
                } else{
                    this.getModel().setValue(TITLE, (String) content);
                }

            }
        }

        if (LOCALE.equalsIgnoreCase(propertyName)) {
            String newLocale = (String) e.getChangeSet()[0].getNewValue();
            String oldLocale = (String) e.getChangeSet()[0].getOldValue();
            // Merges only on a real change between two non-blank locales. An initial set from
            // blank is skipped.
            if (StringUtils.isNotBlank(oldLocale) && StringUtils.isNotBlank(newLocale) && !newLocale.equals(oldLocale)) {
                log.debug("切换语种 oldLocale=" + oldLocale + " newLocale=" + newLocale);
                // Clears the field combo first. Its handler then sees a blank value and appends
                // nothing to either text.
                this.getModel().setValue(INSERTFIELD, null);
                String oldTitle = (String) this.getModel().getValue(TITLE);
                RichTextEditor editorContent  = this.getControl(CONTENT);
                String oldContent = editorContent.getText();
                // The old locale's edited texts go into the cache. The new locale's cached texts
                // fill the title and editor, which may be empty if that language was never edited.
                JSONObject obj = msgHandle(oldLocale, newLocale, oldTitle, oldContent);
                log.debug("msgHandle 返回数据obj=" + obj);
                getPageCache().put(MSGINFOCACHE, String.valueOf(obj.get("packageData")));
                String title = obj.getString("newTitle");
                String content = obj.getString("newContent");
                editorContent.setText(content);
                this.getModel().setValue(TITLE, title);
            }

        }
    }

    // Merges the edited title and content of oldLocale into the cached per-locale texts;
    // when newLocale is given, also returns that locale's title and content.
    private JSONObject msgHandle(String oldLocale ,String newLocale ,String oldTitle, String oldContent){
        JSONObject obj = new JSONObject();
        // With a blank oldLocale nothing is merged and an empty object is returned, without
        // packageData. The page cache is never written here, so callers must store packageData
        // themselves.
        if (StringUtils.isNotBlank(oldLocale)) {
            String msgInfoCache = getPageCache().get(MSGINFOCACHE);

            JSONObject dataObj = new JSONObject();

            if (StringUtils.isNotBlank(msgInfoCache))
                dataObj = JSONObject.parseObject(msgInfoCache);

            // Every cached language entry is loaded first, then oldLocale's entry is replaced by
            // the passed text. For example, a cache holding zh_CN "A" plus the edit en_US "B"
            // yields both entries.
            ILocaleString title = new LocaleString();
            ILocaleString content = new LocaleString();
            String emailTitle = dataObj.getString(EMAILTITLE);
            if (PluginUtil.isNotEmpty(emailTitle)) {
                JSONObject titleObj = JSONObject.parseObject(emailTitle);
                for (Map.Entry<String, Object> entry : titleObj.entrySet())
                    title.setItem(entry.getKey(), (String) entry.getValue());
            }
            title.setItem(oldLocale, oldTitle);
            String emailContent = dataObj.getString(EMAILCONTENT);
            if (PluginUtil.isNotEmpty(emailContent)) {
                JSONObject contentObj = JSONObject.parseObject(emailContent);
                for (Map.Entry<String, Object> entry : contentObj.entrySet())
                    content.setItem(entry.getKey(), (String) entry.getValue());
            }
            content.setItem(oldLocale, oldContent);

            JSONObject packageData = new JSONObject();
            packageData.put(EMAILTITLE, title);
            packageData.put(EMAILCONTENT, content);
            obj.put("packageData", packageData);
            // newTitle and newContent come from the merged data, so reading back oldLocale would
            // return the edit just stored.
            if(StringUtils.isNotBlank(newLocale)){
                obj.put("newTitle", title.getItem(newLocale));
                obj.put("newContent", content.getItem(newLocale));
            }
        }
        return obj;
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent){
        super.closedCallBack(closedCallBackEvent);
        String key = closedCallBackEvent.getActionId();
        if(INSERTEXPRESSION.equals(key)){
            Object returnObj = closedCallBackEvent.getReturnData();
            Map<String,Object> m = (Map<String,Object>)returnObj;
            // Requires a non-blank expression and a non-blank "prop". "prop" is a JSON map whose
            // name or fullName labels the insertion.
            if(m!=null && StringUtils.isNotBlank(m.get(EXPRESSION)) && StringUtils.isNotBlank(m.get("prop"))){

                Map<String,String> propMap = SerializationUtils.fromJsonString(m.get("prop").toString(),
                        Map.class);
                String msgTabKey = getPageCache().get(MSGTABKEY);
                Object content = null;

                if (msgTabKey!=null && !MSGTITLE.equalsIgnoreCase(msgTabKey)) {
                    RichTextEditor editorContent  = this.getControl(CONTENT);
                    content = editorContent.getText();
                }else{
                    content = this.getModel().getValue(TITLE);

                }
                content = StringUtils.isNotBlank(content) ? content : "";
                Object isEntryParse = m.get("isLoopEntryParse");
                String expression;
                // A true isLoopEntryParse echoed back from the picker selects the loop wrapper. A
                // missing or blank flag selects plain braces.
                if (!PluginUtil.isEmptyString(isEntryParse) && BooleanUtils.toBoolean(isEntryParse.toString())) {
                    expression = new StringBuilder(LOOP_PREF)
                            .append(m.get(EXPRESSION).toString())
                            .append(LOOP_SUFF)
                            .toString();
                } else {
                    expression = new StringBuilder(PREF)
                            .append(m.get(EXPRESSION).toString())
                            .append(SUFF)
                            .toString();
                }
                // The label is applied only without FROM and only when the picker gave a name.
                // fullName is preferred when non-blank. For example, "Hi" plus expression billno
                // with fullName "Order.Bill No" gives "Hi/Order.Bill No：{billno}".
                if (StringUtils.isBlank(getPageCache().get(FROM)) && StringUtils.isNotBlank(propMap.get("name"))){
                    String propName = StringUtils.isBlank(propMap.get("fullName")) ? propMap.get("name") : propMap.get("fullName");
                    expression = propName+"："+expression;
                    if (StringUtils.isNotBlank(content))
                        expression = "/" + expression;

                }
                content = String.valueOf(content) + expression;
                // The same target rule as the other insertions: any recorded tab other than
                // msgtitle means the body.
                if (msgTabKey!=null && !MSGTITLE.equalsIgnoreCase(msgTabKey)) {
                    RichTextEditor editorContent  = this.getControl(CONTENT);
                    editorContent.setText((String) content);
                } else {
                    this.getModel().setValue(TITLE, (String) content);
                }
            }
        }
    }

    @Override
    public void tabSelected(TabSelectEvent event) {

        String msgTabKey = event.getTabKey();

        // The stored key decides every later insertion target. Only msgtitle selects the title.
        getPageCache().put(MSGTABKEY, msgTabKey);
        // Clears the chosen field so the combo does not keep a field picked for the other tab.
        // Clearing it inserts nothing.
        this.getModel().setValue(INSERTFIELD,null);

    }

    @Override
    public void beforeClosed(BeforeClosedEvent e){
        // Drops the tab key and all unsaved per-language texts whenever the form closes, including
        // after confirm.
        getPageCache().remove(MSGTABKEY);
        getPageCache().remove(MSGINFOCACHE);
    }

}

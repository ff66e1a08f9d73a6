/*
 * Edits one mobile app configuration of a message channel as a JSON document. The caller passes
 * the current JSON, if any, in the custom parameter mobileappconfig and the channel's number in
 * channelNumber. afterCreateNewData sets field visibility from the channel number and copies the
 * JSON into the form. On OK, checkInputContent validates required fields and public-account number
 * uniqueness against the channel's stored config array, and click then builds the JSON again and
 * returns it to the parent view. Both buttons close the view once validation passes.
 */
package kd.bos.message.config.formplugin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.Map;
import java.util.Objects;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class YzjConfigPlugin extends AbstractFormPlugin {
    private static final String ACCREDITURL = "accrediturl";
    private static final String PUBACCAPIURL = "pubaccapiurl";
    private static final String CREATETODOURL = "createtodourl";
    private static final String HANDLETODOURL = "handletodourl";
    private static final String CHECKTODOURL = "checktodourl";
    private static final String PUBACCID = "pubaccid";
    private static final String PUBACCKEY = "pubacckey";
    private static final String PUBACCNAME = "pubaccname";
    private static final String PUBACCNUMBER = "pubaccnumber";
    private static final String PUBACCICON = "pubaccicon";
    private static final String APPID = "appid";
    private static final String APPKEY = "appkey";
    private static final String MAINEID = "maineid";
    private static final String ECOLOGYSECRET = "ecologysecret";
    private static final String APPNAME = "appname";
    private static final String DELETETODOURL = "deletetodourl";
    private static final String DOMAINNAME = "domainname";
    private static final String EID = "eid";
    private static final String APPROVEAPPID = "approveappid";
    private static final String APPROVEAPPKEY = "approveappkey";
    private static final String MOBILEAPPCONFIG = "mobileappconfig";
    private static final String BTNCANCLE = "btncancle";
    private static final String BTNOK = "btnok";
    private static final String YUNZHIJIAECO = "yunzhijiaeco";
    private static final String YUNZHIJIANEW = "yunzhijiaup";

    /**
     * Both buttons are sent to click, which tells them apart by control key.
     */
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Button cancle = this.getControl("btncancle");
        Button ok = this.getControl("btnok");
        cancle.addClickListener(this);
        ok.addClickListener(this);
    }

    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FormShowParameter fsp = this.getView().getFormShowParameter();
        String config = (String) fsp.getCustomParam("mobileappconfig");
        String channelNumber = (String) fsp.getCustomParam("channelNumber");
        // In edit status the public-account number is locked. checkInputContent's edit branch
        // therefore normally sees the original number and reports no duplicate.
        if (OperationStatus.EDIT.equals(this.getView().getFormShowParameter().getStatus())) {
            this.getView().setEnable(Boolean.FALSE, new String[]{"pubaccnumber"});
        } else {
            this.getView().setEnable(Boolean.TRUE, new String[]{"pubaccnumber"});
        }

        // Channel number checks ignore case. Main work-circle ID and ecology secret are only shown
        // for this channel.
        if ("yunzhijiaeco".equalsIgnoreCase(channelNumber)) {
            this.getView().setVisible(true, new String[]{"maineid", "ecologysecret"});
        }

        // This channel shows the approval app fields and hides the four to-do URL fields, which
        // stay in the model and are still written back by click.
        if ("yunzhijiaup".equalsIgnoreCase(channelNumber)) {
            this.getView().setVisible(Boolean.TRUE, new String[]{"appname", "eid", "approveappid", "approveappkey", "domainname", "appkey"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"checktodourl", "handletodourl", "deletetodourl", "createtodourl"});
        }

        // No incoming JSON means a new entry, so the form stays blank apart from the visibility
        // set above.
        if (!StringUtils.isNotEmpty(config)) {
            return;
        }

        // Keys missing from the JSON give null, which clears the matching field.
        JSONObject configObj = JSON.parseObject(config);
        this.getModel().setValue("accrediturl", configObj.get("accrediturl"));
        this.getModel().setValue("pubaccapiurl", configObj.get("pubaccapiurl"));
        this.getModel().setValue("createtodourl", configObj.get("createtodourl"));
        this.getModel().setValue("handletodourl", configObj.get("handletodourl"));
        this.getModel().setValue("checktodourl", configObj.get("checktodourl"));
        this.getModel().setValue("pubaccid", configObj.get("pubaccid"));
        this.getModel().setValue("pubacckey", configObj.get("pubacckey"));
        // The stored name is either a JSON object of language key to text, as click writes it, or
        // a plain string. A plain string equal to the zh_CN text of a built-in assistant name
        // becomes that full localized name. Any other string is stored only under the current
        // request language.
        ILocaleString pubaccName = new LocaleString();
        Object pan = configObj.get("pubaccname");
        if (pan instanceof JSONObject) {
            JSONObject name = (JSONObject) pan;
            for (Map.Entry<String, Object> entry : name.entrySet()) {
                // Every key, including the GLang entry that click adds, is copied back as a
                // language item, and each value is cast to String.
                pubaccName.setItem(entry.getKey(), (String) entry.getValue());
            }
        } else {
            ILocaleString iLocaleString = transDefaultPubName(pan);
            if (Objects.isNull(iLocaleString)) {
                pubaccName.setItem(RequestContext.get().getLang().toString(), (String) pan);
            } else {
                pubaccName = iLocaleString;
            }
        }

        this.getModel().setValue("pubaccname", pubaccName);
        this.getModel().setValue("pubaccnumber", configObj.get("pubaccnumber"));
        this.getModel().setValue("pubaccicon", configObj.get("pubaccicon"));
        this.getModel().setValue("appid", configObj.get("appid"));
        this.getModel().setValue("appkey", configObj.get("appkey"));
        this.getModel().setValue("maineid", configObj.get("maineid"));
        this.getModel().setValue("ecologysecret", configObj.get("ecologysecret"));
        this.getModel().setValue("appname", configObj.get("appname"));
        this.getModel().setValue("deletetodourl", configObj.get("deletetodourl"));
        this.getModel().setValue("domainname", configObj.get("domainname"));
        this.getModel().setValue("eid", configObj.get("eid"));
        this.getModel().setValue("approveappid", configObj.get("approveappid"));
        this.getModel().setValue("approveappkey", configObj.get("approveappkey"));
    }

    /**
     * Compares the given value with the zh_CN text of three built-in resource names, in order, and
     * returns the first that matches as a full localized string. It returns null when none match,
     * including when the value is null and all three texts are non-null.
     */
    protected static ILocaleString transDefaultPubName(Object pan) {
        ILocaleString kdCloudMsgHelperName = ResManager.getLocaleString("金蝶云苍穹消息助手", "YzjConfigPlugin_9", "bos-message-formplugin");
        ILocaleString wFHelperName = ResManager.getLocaleString("流程助手", "YzjConfigPlugin_10", "bos-message-formplugin");
        ILocaleString msgHelperName = ResManager.getLocaleString("苍穹消息助手", "YzjConfigPlugin_11", "bos-message-formplugin");
        return Objects.equals(pan, kdCloudMsgHelperName.getLocaleValue_zh_CN()) ? kdCloudMsgHelperName : (Objects.equals(pan, wFHelperName.getLocaleValue_zh_CN()) ? wFHelperName : (Objects.equals(pan, msgHelperName.getLocaleValue_zh_CN()) ? msgHelperName : null));
    }

    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        // A validation message shows a tip and returns before close, so the view stays open for
        // correction. Cancel skips this block and only closes the view, returning no data.
        if ("btnok".equals(key)) {
            String resultInfo = this.checkInputContent();
            if (StringUtils.isNotBlank(resultInfo)) {
                this.getView().showTipNotification(resultInfo);
                return;
            }

            JSONObject config = new JSONObject();
            IDataModel model = this.getModel();
            // trimToEmpty turns blank or null fields into empty strings, so each key is always
            // present in the returned JSON.
            config.put("accrediturl", StringUtils.trimToEmpty((String) model.getValue("accrediturl")));
            config.put("pubaccapiurl", StringUtils.trimToEmpty((String) model.getValue("pubaccapiurl")));
            config.put("createtodourl", StringUtils.trimToEmpty((String) model.getValue("createtodourl")));
            config.put("handletodourl", StringUtils.trimToEmpty((String) model.getValue("handletodourl")));
            config.put("checktodourl", StringUtils.trimToEmpty((String) model.getValue("checktodourl")));
            config.put("pubaccid", StringUtils.trimToEmpty((String) model.getValue("pubaccid")));
            config.put("pubacckey", StringUtils.trimToEmpty((String) model.getValue("pubacckey")));
            // The name goes out as an object with one entry per language plus GLang, which holds
            // the value getLocaleValue gives. For example, items zh_CN "A" and en "B" produce
            // three keys.
            JSONObject pubaccName = new JSONObject();
            ILocaleString name = (ILocaleString) model.getValue("pubaccname");
            for (Map.Entry<String, String> entry : name.entrySet()) {
                pubaccName.put(entry.getKey(), entry.getValue());
            }

            pubaccName.put("GLang", name.getLocaleValue());
            config.put("pubaccname", pubaccName);
            config.put("pubaccnumber", StringUtils.trimToEmpty((String) model.getValue("pubaccnumber")));
            config.put("pubaccicon", StringUtils.trimToEmpty((String) model.getValue("pubaccicon")));
            config.put("appid", StringUtils.trimToEmpty((String) model.getValue("appid")));
            config.put("appkey", StringUtils.trimToEmpty((String) model.getValue("appkey")));
            config.put("maineid", StringUtils.trimToEmpty((String) model.getValue("maineid")));
            config.put("ecologysecret", StringUtils.trimToEmpty((String) model.getValue("ecologysecret")));
            config.put("appname", StringUtils.trimToEmpty((String) model.getValue("appname")));
            config.put("deletetodourl", StringUtils.trimToEmpty((String) model.getValue("deletetodourl")));
            config.put("domainname", StringUtils.trimToEmpty((String) model.getValue("domainname")));
            config.put("eid", StringUtils.trimToEmpty((String) model.getValue("eid")));
            config.put("approveappid", StringUtils.trimToEmpty((String) model.getValue("approveappid")));
            config.put("approveappkey", StringUtils.trimToEmpty((String) model.getValue("approveappkey")));
            this.getView().returnDataToParent(config.toJSONString());
        }

        this.getView().close();
    }

    /**
     * Returns an empty string when input is valid, otherwise a message to show. Required-field
     * checks run first, and the duplicate check runs only when none of them fails.
     */
    private String checkInputContent() {
        IDataModel model = this.getModel();
        StringBuffer sb = new StringBuffer();
        String channelNumber = (String) this.getView().getFormShowParameter().getCustomParam("channelNumber");
        OrmLocaleValue pubAccNameField = (OrmLocaleValue) model.getValue("pubaccname");
        if (StringUtils.isBlank(pubAccNameField.getLocaleValue())) {
            // Each missing field adds a full-width comma and its label. With pubaccid and
            // accrediturl blank, sb is comma, ID label, comma, URL label, and substring(1) drops
            // the leading comma before the text goes into the %s template.
            sb.append('，').append(ResManager.loadKDString("公众号名称", "YzjConfigPlugin_0", "bos-message-formplugin", new Object[0]));
        }

        if (StringUtils.isBlank(model.getValue("pubaccnumber"))) {
            sb.append('，').append(ResManager.loadKDString("公众号标识", "YzjConfigPlugin_1", "bos-message-formplugin", new Object[0]));
        }

        if (StringUtils.isBlank(model.getValue("pubaccid"))) {
            sb.append('，').append(ResManager.loadKDString("公众号ID", "YzjConfigPlugin_2", "bos-message-formplugin", new Object[0]));
        }

        if (StringUtils.isBlank(model.getValue("pubacckey"))) {
            sb.append('，').append(ResManager.loadKDString("公众号Key", "YzjConfigPlugin_3", "bos-message-formplugin", new Object[0]));
        }

        if (StringUtils.isBlank(model.getValue("pubaccapiurl"))) {
            sb.append('，').append(ResManager.loadKDString("公众号接口", "YzjConfigPlugin_4", "bos-message-formplugin", new Object[0]));
        }

        if (StringUtils.isBlank(model.getValue("accrediturl"))) {
            sb.append('，').append(ResManager.loadKDString("授权地址", "YzjConfigPlugin_5", "bos-message-formplugin", new Object[0]));
        }

        // The main work-circle ID is required only for this channel number.
        if ("yunzhijiaeco".equalsIgnoreCase(channelNumber) && StringUtils.isBlank(model.getValue("maineid"))) {
            sb.append("，").append(ResManager.loadKDString("主体工作圈ID", "YzjConfigPlugin_8", "bos-message-formplugin", new Object[0]));
        }

        if (StringUtils.isNotBlank(sb)) {
            return String.format(ResManager.loadKDString("请按要求填写“%s”。", "YzjConfigPlugin_6", "bos-message-formplugin", new Object[0]), sb.substring(1));
        } else {
            String number = StringUtils.trimToEmpty((String) model.getValue("pubaccnumber"));
            // The saved configs of this channel are loaded from its msg_channel record, and only
            // the first record found is used; its mobileappconfig is parsed as a JSON array of
            // config objects.
            QFilter[] filters = new QFilter[]{new QFilter("number", "=", channelNumber)};
            DynamicObject[] channelObject = BusinessDataServiceHelper.load("msg_channel", "id, number, mobileappconfig", filters);
            if (channelObject != null && channelObject.length > 0) {
                String cfg = channelObject[0].getString("mobileappconfig");
                if (StringUtils.isNotBlank(cfg)) {
                    JSONArray configArray = JSONArray.parseArray(cfg);
                    FormShowParameter fsp = this.getView().getFormShowParameter();
                    JSONObject config;
                    // Any status other than ADDNEW is treated as an edit and needs the
                    // mobileappconfig custom parameter. A duplicate is reported only when the
                    // number differs from the original and exactly equals (case-sensitive) another
                    // entry's number. The entry being edited therefore does not clash with itself.
                    if (!OperationStatus.ADDNEW.equals(fsp.getStatus())) {
                        JSONObject originalConfig = JSONObject.parseObject(fsp.getCustomParams().get("mobileappconfig").toString());
                        String originalPubaccNumber = originalConfig.getString("pubaccnumber");

                        for (int i = 0; i < configArray.size(); ++i) {
                            config = configArray.getJSONObject(i);
                            if (!number.equals(originalPubaccNumber) && number.equals(config.getString("pubaccnumber"))) {
                                sb.append(ResManager.loadKDString("公众号编码重复，请重新录入。", "YzjConfigPlugin_7", "bos-message-formplugin", new Object[0]));
                                break;
                            }
                        }

                        return sb.toString();
                    }

                    // For a new entry the match ignores case: an existing ABC blocks a new abc,
                    // and the first match returns the message.
                    for (int i = 0; i < configArray.size(); ++i) {
                        config = configArray.getJSONObject(i);
                        if (config.getString("pubaccnumber").equalsIgnoreCase(number)) {
                            sb.append(ResManager.loadKDString("公众号编码重复，请重新录入。", "YzjConfigPlugin_7", "bos-message-formplugin", new Object[0]));
                            return sb.toString();
                        }
                    }
                }
            }

            // An empty result here means no channel record or no stored configs, so there was
            // nothing to clash with.
            return sb.toString();
        }
    }
}

/*
 * When a new record is created, the JSON text from the "mobileappconfig" custom parameter is
 * parsed, and its accrediturl and pubaccapiurl values are copied into the same-named fields. If
 * the parameter is empty, the fields are left untouched.
 */
package kd.bos.message.config.formplugin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.plugin.AbstractFormPlugin;

public class MobileAppConfigPlugin extends AbstractFormPlugin {

    private static final String ACCREDITURL = "accrediturl";
    private static final String PUBACCAPIURL = "pubaccapiurl";
    private static final String MOBILEAPPCONFIG = "mobileappconfig";

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        String config = (String)this.getView().getFormShowParameter().getCustomParams().get(MOBILEAPPCONFIG);
        if(StringUtils.isNotEmpty(config)){
            JSONObject configObj = JSON.parseObject(config);
            getModel().setValue(ACCREDITURL,configObj.get(ACCREDITURL));
            // A key missing from the JSON sets the field to null.
            getModel().setValue(PUBACCAPIURL,configObj.get(PUBACCAPIURL));
        }
    }
}

/*
 * Backs a dialog for choosing a quick-agree rule and, for the partial rule, the business bills
 * excluded from it. On opening, it reads a JSON string from the show parameters and fills the rule
 * and bill fields from it. Changing the rule shows the bill field for the partial rule and hides
 * it otherwise. On confirm, it validates the form, builds a JSON string in the same shape it
 * reads, and returns that string to the parent view.
 */
package kd.bos.message.config.formplugin;

import static kd.bos.message.constants.PluginConstants.BOSMESSAGEFORMPLUGIN;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.ComboProp;
import kd.bos.form.control.Control;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.plugin.AbstractFormPlugin;

public class YzjQuickAgreePlugin extends AbstractFormPlugin {

    private static final String BILLDISABLE = "billdisable";
    private static final String QUICKRULE = "quickrule";
    private static final String BTNOK = "btnok";
    private static final String QUICKLYAGREECONFIG = "quicklyagreeconfig";
    private static final String RULE_PART = "partdisable";

    @Override
    public void registerListener(EventObject e) {
        this.addClickListeners(new String[]{BTNOK});
        super.registerListener(e);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // The parameter must be a String that contains the text quickrule; otherwise parsing is
        // skipped and the form keeps its defaults.
        if (StringUtils.isNotBlank(customParams.get(QUICKLYAGREECONFIG)) && customParams.get(QUICKLYAGREECONFIG).toString().contains(QUICKRULE)) {
            JSONObject quicklyAgreeConfig = JSONObject.parseObject((String) customParams.get(QUICKLYAGREECONFIG));

            getModel().setValue(QUICKRULE, quicklyAgreeConfig.getString(QUICKRULE));

            if(RULE_PART.equals(quicklyAgreeConfig.getString(QUICKRULE))) {
                this.getView().setVisible(Boolean.TRUE, new String[]{BILLDISABLE});
                // The stored value is a comma-separated id list, such as "a,b", which becomes the
                // array ["a","b"] for the multi-select field.
                getModel().setValue(BILLDISABLE, getSelectBills(quicklyAgreeConfig.getString(BILLDISABLE)));
            }
        }
    }

    private String[] getSelectBills(String bills) {
        // Blank or missing input yields an empty array, so the field is set to no bills rather
        // than receiving null.
        String [] selectBills = new String[0];
        if(StringUtils.isNotBlank(bills)){
            selectBills = bills.split(",");
        }
        return selectBills;
    }

    @Override
    public void click(EventObject evt) {
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        if (key.equals(BTNOK)) {
            JSONObject quickObj = new JSONObject();
            // An early return here, and the one for an empty bill list, also skips the close at
            // the end, so the dialog stays open for correction.
            if(StringUtils.isBlank(getModel().getValue(QUICKRULE))) {
                this.getView().showTipNotification(ResManager.loadKDString("请设置禁用规则。","YzjQuickAgreePlugin_2",BOSMESSAGEFORMPLUGIN, new Object[0]));
                return;
            }
            quickObj.put(QUICKRULE, getModel().getValue(QUICKRULE));
            ILocaleString disPlayName = getDisPlayName();
            // Stores the label of the chosen combo item next to its value, so the parent receives
            // the display text without looking it up.
            quickObj.put("displayname", disPlayName);
            if(RULE_PART.equals(getModel().getValue(QUICKRULE))){
                DynamicObjectCollection billList = (DynamicObjectCollection) getModel().getValue(BILLDISABLE);
                if (billList.isEmpty()) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择不使用快捷同意的业务单据。","YzjQuickAgreePlugin_1",BOSMESSAGEFORMPLUGIN, new Object[0]));
                    return;
                }
                List<String> list = new ArrayList<>(billList.size());
                // Reads at most 50 rows: if 60 bills are selected, only the first 50 ids are
                // joined.
                for (int i = 0; i < billList.size() && i < 50; i++) {
                    DynamicObject billDy = billList.get(i);
                    // Each entry row refers to a bill through this property, which holds that
                    // bill's id.
                    list.add(billDy.getString("fbasedataid_id"));
                }
                // Written as a comma-joined string, the same format getSelectBills splits when the
                // dialog is opened again.
                quickObj.put(BILLDISABLE, StringUtils.join(list.toArray(), ","));
            }
            this.getView().returnDataToParent(quickObj.toJSONString());
        }
        // Runs for every click handled here, but only the confirm button is registered in
        // registerListener.
        this.getView().close();
    }

    /**
     * Finds the combo item whose value equals the current rule and returns its name; if nothing
     * matches, or no rule is set, it returns an empty LocaleString.
     */
    private ILocaleString getDisPlayName() {
        String rule = (String) getModel().getValue(QUICKRULE);
        ComboEdit comboEdit = this.getControl(QUICKRULE);
        ComboProp property = (ComboProp) comboEdit.getProperty();
        List<ValueMapItem> comboItems = property.getComboItems();
        for (int i = 0; i < comboItems.size(); i++) {
            if(comboItems.get(i).getValue().equals(rule)){
                return comboItems.get(i).getName();
            }
        }
        return new LocaleString();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Keeps the bill field visible only while the partial rule is selected, the same condition
        // afterCreateNewData and click use.
        if (QUICKRULE.equals(e.getProperty().getName())) {
            if( RULE_PART.equals(getModel().getValue(QUICKRULE))){
                this.getView().setVisible(Boolean.TRUE, new String[]{BILLDISABLE});
            }
            else{
                this.getView().setVisible(Boolean.FALSE, new String[]{BILLDISABLE});
            }
        }
        super.propertyChanged(e);
    }
}

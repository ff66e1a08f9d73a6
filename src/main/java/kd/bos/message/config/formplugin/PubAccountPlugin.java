/*
 * Handles the public-account form. Before binding, the channel combo is filled with msc_channel
 * rows of category "mobileApp". After binding, the loaded pubaccid is cached under its own key. On
 * Save, a new or changed pubaccid is checked against msc_pubacc, and the save is cancelled on a
 * clash. The cache entry is removed when the form closes.
 */
package kd.bos.message.config.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.Save;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 公众号配置插件
 */
public class PubAccountPlugin extends AbstractFormPlugin
{
    private static final String ID = "id";
    private static final String NAME = "name";
    private static final String CHANNEL = "channel";
    private static final String PUBACCID = "pubaccid";

    public void beforeBindData(EventObject e)
    {
        super.beforeBindData(e);

        this.init();
    }

    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // The trimmed original id is kept so beforeDoOperation can tell a new record (empty) from
        // an edit.
        getPageCache().put(PUBACCID, ((String)getModel().getValue(PUBACCID)).trim());

    }

    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        String pubAccId = ((String)getModel().getValue(PUBACCID)).trim();
        boolean ret = false;
        if (args.getSource() instanceof Save) {
            // An empty original means a new record, so the id is always checked for uniqueness.
            if (StringUtils.isEmpty(getPageCache().get(PUBACCID).trim())) {
                ret = isUniqueness(PUBACCID, ResManager.loadKDString("公众号ID", "PubAccountPlugin_0", "bos-message-formplugin", new Object[0]), pubAccId);
            } else if (StringUtils.isNotEmpty(getPageCache().get(PUBACCID).trim())) {
                // An unchanged id skips the lookup, so the record is not reported as clashing with
                // its own stored row.
                if (!pubAccId.equals(getPageCache().get(PUBACCID))) {
                    ret = isUniqueness(PUBACCID, ResManager.loadKDString("公众号ID", "PubAccountPlugin_0", "bos-message-formplugin", new Object[0]), pubAccId);
                } else {
                    ret = true;
                }
            }
            // Only Save can be cancelled here; other operations leave ret unused.
            if (!ret)
                args.setCancel(true);
        }
    }

    public void beforeClosed(BeforeClosedEvent e)
    {
        super.beforeClosed(e);
        getPageCache().remove(PUBACCID);
    }


    private void init()
    {
        QFilter f1 = new QFilter("category", "=", "mobileApp");
        QFilter[] filters = { f1 };
        DynamicObject[] channelObjects = BusinessDataServiceHelper.load("msc_channel", "id, name, category", filters);
        List<ComboItem> channels = new ArrayList<>(channelObjects.length);
        for (DynamicObject channelObj : channelObjects)
        {
            Long id = (Long) channelObj.get("id");
            // Only the current-locale text of each channel name is used, wrapped in a new
            // LocaleString.
            String name = ((OrmLocaleValue) channelObj.get(NAME)).getLocaleValue();
            channels.add(new ComboItem(new LocaleString(name), String.valueOf(id)));
        }
        // If no mobile-app channel exists, the combo keeps whatever items it already had.
        if(!channels.isEmpty())
            this.<ComboEdit>getControl(CHANNEL).setComboItems(channels);
    }

    /**
     * An exact match of the field in msc_pubacc shows an error notification, not a tip, and
     * returns false.
     */
    private boolean isUniqueness(String field, String label, String value)
    {
        QFilter f1 = new QFilter(field, "=", value);
        QFilter[] filters = { f1 };
        DynamicObject[] pubAccObjects = BusinessDataServiceHelper.load("msc_pubacc", field, filters);
        if (pubAccObjects.length > 0) {
            getView().showErrorNotification(String.format(ResManager.loadKDString("该%s已存在", "PubAccountPlugin_1", "bos-message-formplugin", new Object[0]), new Object[] { label }));

            return false;
        }
        return true;
    }
}

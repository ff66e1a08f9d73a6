/*
 * Lets an administrator view and edit the message menu configuration records (msg_menuconfig) as
 * rows of one entry grid. initData loads every record into the grid when the form opens and again
 * when the refresh button is pressed. propertyChanged and initPersonalCenterShow keep the
 * personal-center flag off and locked on any row whose message-center flag is off. On OK, click
 * matches grid rows back to stored records by number, saves the matched ones and then drops the
 * menu config cache so later reads see the change.
 */
package kd.bos.message.config.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.message.channel.cache.MsgServiceCacheHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class WorkFlowMessageCenterMenuPlugin extends AbstractFormPlugin {
    /**
     * Grid fields use their own keys (typenumber, typename, msgshow, personalshow), while
     * msg_menuconfig uses number, name, msgcentershow and personalcentershow; initData and click
     * translate between the two sets.
     */
    private static final String ID = "id";
    private static final String NUMBER = "typenumber";
    private static final String NAME = "typename";
    private static final String PERSONALCENTERSHOW = "personalshow";
    private static final String MSGCENTERSHOW = "msgshow";
    private static final String BTNOK = "btnok";
    private static final String BTNUPDATE = "btnupdate";

    public void afterCreateNewData(EventObject e) {
        initData();
    }

    /**
     * Saving is skipped for an empty list, so a click that matched no record writes nothing.
     */
    private void saveData(List<DynamicObject> dynamicObjects) {
        if (dynamicObjects.size() > 0) {
            SaveServiceHelper.save(dynamicObjects.toArray(new DynamicObject[dynamicObjects.size()]));
        }

    }

    /**
     * Existing rows are deleted first so a refresh replaces the grid instead of appending a second
     * copy. The load has no filter and is ordered by id ascending, so row i holds the i-th record
     * by id.
     */
    private void initData() {
        DynamicObject[] configs = BusinessDataServiceHelper.load("msg_menuconfig", "id,number,name,msgcentershow,personalcentershow", null, "id asc");
        getModel().deleteEntryData("entryentity");
        this.getModel().batchCreateNewEntryRow("entryentity", configs.length);
        for (int i = 0; i < configs.length; ++i) {
            DynamicObject entity = configs[i];
            getModel().setValue(NUMBER, entity.get("number"), i);
            getModel().setValue(NAME, entity.get("name"), i);
            getModel().setValue(MSGCENTERSHOW, entity.get("msgcentershow"), i);
            getModel().setValue(PERSONALCENTERSHOW, entity.get("personalcentershow"), i);
            // Runs after the values are set, so a row loaded with msgcentershow false ends with
            // personalshow forced to false and locked, whatever was stored.
            initPersonalCenterShow((Boolean) entity.get("msgcentershow"), i);
        }

    }

    public void propertyChanged(PropertyChangedArgs e) {
        String propertyName = e.getProperty().getName();
        // Only the msgshow column matters here, and only the first entry of the change set is
        // read, on the assumption that one cell changed.
        if ("msgshow".equals(propertyName)) {
            ChangeData[] changeData = e.getChangeSet();
            boolean newValue = (Boolean) changeData[0].getNewValue();
            int rowIndex = changeData[0].getRowIndex();
            this.initPersonalCenterShow(newValue, rowIndex);
        }

    }

    /**
     * Keeps the rule that personal-center display needs message-center display: turning msgshow
     * off locks the row's personalshow cell and clears it, and turning it on only unlocks the
     * cell, leaving the value as it was.
     */
    private void initPersonalCenterShow(boolean msgCenterShow, int rowIndex) {
        if (!msgCenterShow) {
            getView().setEnable(false, rowIndex, new String[]{PERSONALCENTERSHOW});
            getModel().setValue(PERSONALCENTERSHOW, false, rowIndex);
        } else {
            getView().setEnable(true, rowIndex, new String[]{PERSONALCENTERSHOW});
        }

    }

    public void registerListener(EventObject e) {
        Button ok = this.getControl("btnok");
        ok.addClickListener(this);
        Button update = this.getControl("btnupdate");
        update.addClickListener(this);
    }

    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        // Nothing happens, not even a notification, when the grid has no rows. Any exception from
        // loading, matching or saving is caught and reported as a failure tip.
        if ("btnok".equals(key)) {
            try {
                DynamicObjectCollection rows = getModel().getEntryEntity("entryentity");
                if (rows != null && rows.size() > 0) {
                    DynamicObject[] configs = BusinessDataServiceHelper.load("msg_menuconfig", "id,number,name,msgcentershow,personalcentershow", null);
                    List<DynamicObject> changedConfigs = new ArrayList<>();
                    // Each stored record takes values from the first grid row whose typenumber
                    // equals its number. Records with no matching row are left out of the save,
                    // and rows with no matching record are ignored.
                    for (int i = 0; i < configs.length; ++i) {
                        for (DynamicObject row : rows) {
                            if (!configs[i].get("number").equals(row.get("typenumber"))) {
                                continue;
                            }

                            configs[i].set("number", row.get("typenumber"));
                            configs[i].set("name", row.get("typename"));
                            configs[i].set("msgcentershow", row.getBoolean("msgshow"));
                            configs[i].set("personalcentershow", row.getBoolean("personalshow"));
                            changedConfigs.add(configs[i]);
                            break;
                        }
                    }
                    this.saveData(changedConfigs);
                    // Runs after the save so cached menu settings are rebuilt from the new data.
                    MsgServiceCacheHelper.removeMenuConfigCache();
                    getView().showSuccessNotification(ResManager.loadKDString("修改成功", "WorkFlowMessageCenterMenuListPlugin_4", "bos-message-formplugin", new Object[0]));
                }
            } catch (Exception e) {
                getView().showTipNotification(ResManager.loadKDString("修改失败", "WorkFlowMessageCenterMenuListPlugin_3", "bos-message-formplugin", new Object[0]));
            }
        } else if ("btnupdate".equals(key)) {
            // Reloads from storage and throws away any unsaved edits in the grid.
            this.initData();
        }

    }
}

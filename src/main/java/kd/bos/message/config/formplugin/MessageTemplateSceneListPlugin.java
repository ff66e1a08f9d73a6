/*
 * Extends the template scene list: an F7 caller may pass sceneF7MultiSelect = true to allow
 * multi-select. The delete button is disabled whenever a clicked selection contains a preinstalled
 * scene, and each delete outcome is written to the operation log.
 */
package kd.bos.message.config.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.Delete;
import kd.bos.form.IConfirmCallBack;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.message.utils.MessageUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
* @Description: 消息模板场景界面
 */
public class MessageTemplateSceneListPlugin extends AbstractListPlugin implements IConfirmCallBack {

  private static final String DELETEBTN = "tplscenedelete";
  private static final String MSG_TPLSCENE = "msg_tplscene";

  @Override
  public void beforeBindData(EventObject e) {
    super.beforeBindData(e);
    ListShowParameter listShowParameter = (ListShowParameter) this.getView()
        .getFormShowParameter();
    Object f7MultiSelect = listShowParameter.getCustomParam("sceneF7MultiSelect");
    if (f7MultiSelect != null && (boolean) f7MultiSelect) {
      BillList billList = this.getControl("billlistap");
      billList.setMulti(true);
    }
  }

  @Override
  public void listRowClick(ListRowClickEvent evt) {
    // Recomputed on each row click from the whole current selection, not only from the clicked
    // row.
    ListSelectedRowCollection rows = evt.getListSelectedRowCollection();
    List<Long> ids = new ArrayList<Long>();
    for (ListSelectedRow listSelectedRow : rows) {
        Long id = (Long) listSelectedRow.getPrimaryKeyValue();
        ids.add(id);
    }

    QFilter[] filters = { new QFilter("id", "in", ids) };
    // Reads only the ispreinsdata flag of the selected scenes.
    DynamicObject[] sceneObjects = BusinessDataServiceHelper.load(MSG_TPLSCENE, "id, ispreinsdata", filters);
    boolean isPreinsdata = false;
    for(int i = 0; i < sceneObjects.length; i++) {
      DynamicObject sceneObject = sceneObjects[i];
      boolean curPreinsdata = sceneObject.getBoolean("ispreinsdata");
      // A single preinstalled scene disables deletion for the entire selection; otherwise the
      // button is enabled again.
      if (curPreinsdata) {
        isPreinsdata = true;
        break;
      }
    }
    if (isPreinsdata) {
        this.getView().setEnable(Boolean.FALSE, DELETEBTN);
    } else {
        getView().setEnable(Boolean.TRUE, DELETEBTN);
    }
    super.listRowClick(evt);
  }

  @Override
  public void afterDoOperation(AfterDoOperationEventArgs args) {
    super.afterDoOperation(args);
    if (args.getSource() instanceof Delete) {
      // Bill numbers keyed by primary key. Only the first entry's number is logged, even when
      // several scenes were deleted, and nothing is logged when the map is empty.
      Map<Object, String> map = args.getOperationResult().getBillNos();
      if (map.isEmpty()) {
          return;
      }
      String number = map.entrySet().iterator().next().getValue();
      String operateName = ResManager.loadKDString("删除消息场景",
          "MessageTemplateSceneListPlugin_0", "bos-message-formplugin");
      if (args.getOperationResult().isSuccess()) {
        MessageUtils.addOperateLog(MSG_TPLSCENE, operateName,
            String.format(ResManager.loadKDString("%s删除成功",
                "MessageTemplateSceneListPlugin_1", "bos-message-formplugin"), number));
      } else {
        MessageUtils.addOperateLog(MSG_TPLSCENE, operateName,
            String.format(ResManager.loadKDString("%s删除失败",
                "MessageTemplateSceneListPlugin_2", "bos-message-formplugin"), number));
      }
    }
  }
}

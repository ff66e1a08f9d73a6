package kd.bos.message.utils;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;

/**
 * Standard tips shown on a view.
 */
public class StandardTipsMsg {

    private final IFormView view;

    private StandardTipsMsg(IFormView view) {
        this.view = view;
    }

    public static StandardTipsMsg view(IFormView view) {
        return new StandardTipsMsg(view);
    }

    /** Tip for a selection that is not exactly one row. */
    public void selectMultiRow(int selectedCount) {
        // Both zero rows and several rows get the tip; exactly one row shows nothing.
        if (selectedCount != 1) {
            // The count is formatted into the loaded text, so every translation must keep its %s.
            view.showTipNotification(String.format(ResManager.loadKDString("请选择一行数据，当前已选择%s行。",
                    "StandardTipsMsg_0", "bos-message-formplugin", new Object[0]), selectedCount));
        }
    }
}

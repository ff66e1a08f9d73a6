// Stand-in for the platform's list view: only the members this module calls.
package kd.bos.list;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;

public interface IListView extends IFormView {

    ListSelectedRowCollection getSelectedRows();

    void clearSelection();

    void refresh();
}

// Stand-in for the platform's Delete operation: a FormOperate the plug-ins tell apart by type.
package kd.bos.entity.operate;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.operate.FormOperate;

public class Delete extends FormOperate {

    public Delete(String operateKey, ListSelectedRowCollection listSelectedData) {
        super(operateKey, listSelectedData);
    }
}

// Stand-in for the platform's Save operation: a FormOperate the plug-ins tell apart by type.
package kd.bos.entity.operate;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.operate.FormOperate;

public class Save extends FormOperate {

    public Save(String operateKey, ListSelectedRowCollection listSelectedData) {
        super(operateKey, listSelectedData);
    }
}

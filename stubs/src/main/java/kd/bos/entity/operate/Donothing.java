// Stand-in for the platform's Donothing operation: a FormOperate the plug-ins tell apart by type.
package kd.bos.entity.operate;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.operate.FormOperate;

public class Donothing extends FormOperate {

    public Donothing(String operateKey, ListSelectedRowCollection listSelectedData) {
        super(operateKey, listSelectedData);
    }
}

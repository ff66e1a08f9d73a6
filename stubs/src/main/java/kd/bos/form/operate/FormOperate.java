// Stand-in for the platform's form operation: its key and the list rows it runs on.
package kd.bos.form.operate;

import kd.bos.entity.datamodel.ListSelectedRowCollection;

public class FormOperate {

    private final String operateKey;
    private final ListSelectedRowCollection listSelectedData;

    public FormOperate(String operateKey, ListSelectedRowCollection listSelectedData) {
        this.operateKey = operateKey;
        this.listSelectedData = listSelectedData;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public ListSelectedRowCollection getListSelectedData() {
        return listSelectedData;
    }
}

// Stand-in for the platform's basedata field property (a field that refers to a row of another entity).
package kd.bos.entity.property;

import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.standin.FieldProp;

public class BasedataProp extends FieldProp.Field {

    public BasedataProp(String parent, String name, JSONObject def, Map<String, FieldProp> siblings) {
        super(parent, name, def, siblings);
    }
}

// Stand-in for the platform's JSON serialisation: only the members this module calls.
package kd.bos.dataentity.serialization;

import com.alibaba.fastjson.JSON;

public class SerializationUtils {

    public static <T> T fromJsonString(String json, Class<T> cls) {
        return JSON.parseObject(json, cls);
    }

    public static String toJsonString(Object value) {
        return JSON.toJSONString(value);
    }
}

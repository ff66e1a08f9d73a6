// Stand-in for the platform's save service: writes through the stand-in's Store (new objects get their ids).
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.standin.Store;

public class SaveServiceHelper {

    public static DynamicObject[] save(DynamicObject[] objects) {
        for (DynamicObject o : objects) {
            Store.put(o);
        }
        return objects;
    }

    public static DynamicObject[] save(DynamicObjectType type, DynamicObject[] objects) {
        return save(objects);
    }

    public static void update(DynamicObject... objects) {
        save(objects);
    }
}

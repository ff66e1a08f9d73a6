// Stand-in for the platform's type of a DynamicObject: its entity name and property names.
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.Collection;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public class DynamicObjectType implements IDataEntityType {

    private final String name;
    private final DataEntityPropertyCollection properties;

    public DynamicObjectType(String name, Collection<String> propertyNames) {
        this.name = name;
        this.properties = new DataEntityPropertyCollection(propertyNames);
    }

    @Override
    public String getName() {
        return name;
    }

    public DataEntityPropertyCollection getProperties() {
        return properties;
    }
}

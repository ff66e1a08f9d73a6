// Stand-in for the platform's entity property: only the members this module calls.
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty {

    String getName();

    IDataEntityType getParent();
}

// Stand-in for the platform's entity type: only the members this module calls.
package kd.bos.dataentity.metadata;

public interface IDataEntityType {

    String getName();
}

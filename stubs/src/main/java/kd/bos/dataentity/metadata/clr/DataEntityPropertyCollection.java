// Stand-in for the platform's property collection of an entity type: only the members this module calls.
package kd.bos.dataentity.metadata.clr;

import java.util.Collection;
import java.util.Set;
import java.util.TreeSet;

public class DataEntityPropertyCollection {

    private final Set<String> names = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);

    public DataEntityPropertyCollection(Collection<String> names) {
        this.names.addAll(names);
    }

    public boolean containsKey(String name) {
        return names.contains(name);
    }
}

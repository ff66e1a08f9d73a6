// Stand-in for the platform's field handle: only the members this module calls.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.LocaleString;

public interface IFieldHandle {

    LocaleString getDisplayName();
}

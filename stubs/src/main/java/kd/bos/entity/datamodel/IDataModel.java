// Stand-in for the platform's form data model: only the members this module calls.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObjectCollection;

public interface IDataModel {

    Object getValue(String name);

    void setValue(String name, Object value);

    void setValue(String name, Object value, int rowIndex);

    void deleteEntryData(String entryKey);

    int[] batchCreateNewEntryRow(String entryKey, int count);

    DynamicObjectCollection getEntryEntity(String entryKey);

    void setDataChanged(boolean changed);
}

// Stand-in for the platform's entity metadata cache: the entity's fields from forms/<entity>.json.
package kd.bos.entity;

import kd.bos.standin.Metadata;

public class EntityMetadataCache {

    public static MainEntityType getDataEntityType(String entityNumber) {
        return new MainEntityType(entityNumber, Metadata.fields(entityNumber));
    }
}

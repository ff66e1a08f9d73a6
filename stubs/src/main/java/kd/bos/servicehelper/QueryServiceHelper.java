// Stand-in for the platform's query service: only the members this module calls.
package kd.bos.servicehelper;

import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

    public static boolean exists(String entity, QFilter[] filters) {
        return BusinessDataServiceHelper.load(entity, "id", filters).length > 0;
    }
}

// Stand-in for the platform's page cache (per open form): only the members this module calls.
package kd.bos.form;

public interface IPageCache {

    String get(String key);

    void put(String key, String value);

    void remove(String key);
}

// Stand-in for the platform's log factory: only the members this module calls.
package kd.bos.logging;

public class LogFactory {

    public static Log getLog(Class<?> cls) {
        return new Log(cls.getSimpleName());
    }
}

// Stand-in for the platform's request context: the stand-in's current user and language.
package kd.bos.context;

import kd.bos.lang.Lang;
import kd.bos.standin.Platform;

public class RequestContext {

    private static final RequestContext CONTEXT = new RequestContext();

    public static RequestContext get() {
        return CONTEXT;
    }

    public Lang getLang() {
        return Platform.getLang();
    }

    public String getUserId() {
        return Platform.getUserId();
    }
}

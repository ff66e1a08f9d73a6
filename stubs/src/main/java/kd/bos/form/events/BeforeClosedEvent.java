// Stand-in for the platform's before-close event: only a parameter type in this module.
package kd.bos.form.events;

import java.util.EventObject;

public class BeforeClosedEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    public BeforeClosedEvent(Object view) {
        super(view);
    }
}

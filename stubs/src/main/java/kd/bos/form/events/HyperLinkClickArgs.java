// Stand-in for the platform's list hyperlink click event: only the members this module calls.
package kd.bos.form.events;

public class HyperLinkClickArgs {

    private boolean cancel;

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }

    public boolean isCancel() {
        return cancel;
    }
}

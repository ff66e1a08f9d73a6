// Stand-in for the platform's toolbar item click event: only the members this module calls.
package kd.bos.form.control.events;

public class ItemClickEvent {

    private final String itemKey;

    public ItemClickEvent(String itemKey) {
        this.itemKey = itemKey;
    }

    public String getItemKey() {
        return itemKey;
    }
}

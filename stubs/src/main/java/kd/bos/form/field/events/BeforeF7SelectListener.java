// Stand-in for the platform's F7 (base data picker) listener: only the members this module calls.
package kd.bos.form.field.events;

public interface BeforeF7SelectListener {

    void beforeF7Select(BeforeF7SelectEvent evt);
}

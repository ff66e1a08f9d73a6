// Stand-in for the platform's form show types: only the members this module calls.
package kd.bos.form;

public enum ShowType {
    Modal
}

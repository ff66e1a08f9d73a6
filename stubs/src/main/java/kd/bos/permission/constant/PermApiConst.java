// Stand-in for the platform's permission constants: only the members this module calls.
package kd.bos.permission.constant;

public class PermApiConst {

    /** The admin role entry of the three-admin strategy. */
    public static final long THREE_STRATEGY_1_ADMIN_ENTRYID = 1L;
}

// Stand-in for the platform's form status: only the members this module calls.
package kd.bos.bill;

public enum OperationStatus {
    ADDNEW, EDIT
}

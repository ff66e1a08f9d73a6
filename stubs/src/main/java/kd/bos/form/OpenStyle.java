// Stand-in for the platform's open style of a shown form: only the members this module calls.
package kd.bos.form;

public class OpenStyle {

    private ShowType showType;

    public void setShowType(ShowType showType) {
        this.showType = showType;
    }
}

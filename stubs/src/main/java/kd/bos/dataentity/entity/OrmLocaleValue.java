// Stand-in for the platform's stored multilingual field value (what a mullang field holds).
package kd.bos.dataentity.entity;

public class OrmLocaleValue extends LocaleString {

    private static final long serialVersionUID = 1L;
}

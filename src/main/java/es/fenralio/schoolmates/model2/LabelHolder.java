package es.fenralio.schoolmates.model2;

public final class LabelHolder {

    /**
     * The empty default is always replaced, so keyword is null if null is passed.
     */
    public String keyword = "";

    public LabelHolder (final String keyword) {

        this.keyword = keyword;
    }

}

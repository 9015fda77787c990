package es.fenralio.schoolmates.model2;

public final class LabelHolder {

    /**
     * The empty default is always replaced, so label is null if null is passed.
     */
    public String label = "";

    public LabelHolder (final String label) {

        this.label = label;
    }

}

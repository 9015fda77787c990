package es.fenralio.schoolmates.model2;

public final class FlagHolder {

    /**
     * This default is always replaced by the constructor argument.
     */
    public boolean flag = false;

    public FlagHolder (final boolean flag) {

        this.flag = flag;
    }

}

/*
 * Holds one public boolean, set by the constructor and freely reassignable.
 */
package es.fenralio.schoolmates.model2;

public final class FlagHolder {

    public boolean secret = false;

    public FlagHolder (final boolean secret) {

        this.secret = secret;
    }

}

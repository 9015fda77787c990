/*
 * A final class without fields or methods, apart from its public constructor.
 */
package es.fenralio.schoolmates.model2;

public final   class Stub {

    public Stub () {}
}

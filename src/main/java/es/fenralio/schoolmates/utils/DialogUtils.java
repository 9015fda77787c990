/*
 * Declares an empty final class with no members or behavior.
 */
package es.fenralio.schoolmates.utils;

public final class DialogUtils {
}

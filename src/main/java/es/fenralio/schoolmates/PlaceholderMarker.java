/*
 * Declares an empty class with no fields or methods.
 */
package es.fenralio.schoolmates;

public class PlaceholderMarker {}

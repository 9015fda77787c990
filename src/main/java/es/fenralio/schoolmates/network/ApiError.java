/*
 * Holds an error message and a numeric code, both null until assigned.
 */
package es.fenralio.schoolmates.network;

import es.fenralio.schoolmates.PlaceholderMarker;

public class ApiError extends PlaceholderMarker {

    public String message = null;
    public Integer code = null;

}

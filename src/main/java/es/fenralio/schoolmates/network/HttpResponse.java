/*
 * Holds a reply's status code and body text; the body stays null when it could not be read.
 */
package es.fenralio.schoolmates.network;

public final class HttpResponse
{
  public String body;
  public int statusCode;
}

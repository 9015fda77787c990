/*
 * Receives a reply and its parsed JSON; both are null on cancel or failure.
 */
package es.fenralio.schoolmates.network;

import org.json.JSONObject;

public abstract interface ResponseListener
{
  public abstract void onResponse(HttpResponse response, JSONObject responseJson);
}

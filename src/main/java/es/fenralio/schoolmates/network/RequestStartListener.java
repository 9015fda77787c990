/*
 * Called on the main thread just before a request starts, and only when the network is up.
 */
package es.fenralio.schoolmates.network;

public abstract interface RequestStartListener
{
  public abstract void onStart();
}

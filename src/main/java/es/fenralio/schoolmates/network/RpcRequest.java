/*
 * Describes one remote call as a function name with optional positional args and keyword kwargs,
 * serialised to JSON by Gson.
 */
package es.fenralio.schoolmates.network;

import es.fenralio.schoolmates.PlaceholderMarker;

import java.util.ArrayList;

public final class RpcRequest
  extends PlaceholderMarker
{
  String function;

  ArrayList<Object> args;

  Object kwargs;

  public RpcRequest(String function)
  {
    this(function, null);
  }

  public RpcRequest(String function, ArrayList<Object> args)
  {
    this(function, args, null);
  }

  public RpcRequest(String function, Object kwargs)
  {
    this(function, null, kwargs);
  }

  public RpcRequest(String function, ArrayList<Object> args, Object kwargs)
  {
    this.function = function;
    this.args = args;
    this.kwargs = kwargs;
  }

  /**
   * Creates the list on first use and returns this so calls chain; new
   * RpcRequest("f").addToArgs(1).addToArgs(2) gives args [1, 2].
   */
  public final RpcRequest addToArgs(Object arg)
  {
    if (this.args == null) {
      this.args = new ArrayList();
    }
    this.args.add(arg);
    return this;
  }

  public final String getJsonString()
  {
    return new com.google.gson.Gson().toJson(this);
  }
}

/*
 * Single-method callback that receives a String result.
 */
package es.fenralio.schoolmates.callbacks;

public interface StringCallback
{
	public void onResult(String value);
}

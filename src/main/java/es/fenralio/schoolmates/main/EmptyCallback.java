/*
 * Request-start callback whose onStart does nothing, for requests that need no start hook.
 */
package es.fenralio.schoolmates.main;

import es.fenralio.schoolmates.network.RequestStartListener;

public final class EmptyCallback implements RequestStartListener {
    @Override
    public void onStart() {
    }

}

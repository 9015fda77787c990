/*
 * Request-start callback with an empty onStart; executeTask passes it to each HttpRequestTask.
 */
package es.fenralio.schoolmates.main;

import es.fenralio.schoolmates.network.RequestStartListener;

final class EmptyTaskCallback implements RequestStartListener {
    @Override
    public void onStart() {
    }
}

/*
 * Dialog click listener that re-runs its stored HttpRequestTask with its stored RpcRequest. It
 * ignores the dialog and which arguments, so any button it is set on triggers the same request.
 */
package es.fenralio.schoolmates.main;

import android.content.DialogInterface;

import es.fenralio.schoolmates.network.HttpRequestTask;
import es.fenralio.schoolmates.network.RpcRequest;

public final class RetryTaskClickListener implements DialogInterface.OnClickListener {

    final HttpRequestTask task;
    final RpcRequest request;

    public RetryTaskClickListener(HttpRequestTask task, RpcRequest request) {
        this.task = task;
        this.request = request;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        task.execute(request);
    }
}

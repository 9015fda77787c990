/*
 * Dialog click listener that starts its stored HttpRequestTask with its stored RpcRequest. It
 * ignores both the dialog and which arguments, so it acts the same on any button it is set on.
 */
package es.fenralio.schoolmates.main;

import android.content.DialogInterface;

import es.fenralio.schoolmates.network.HttpRequestTask;
import es.fenralio.schoolmates.network.RpcRequest;

public final class ConfirmTaskClickListener implements DialogInterface.OnClickListener {

    final HttpRequestTask task;
    final RpcRequest request;

    public ConfirmTaskClickListener(HttpRequestTask task, RpcRequest request) {
        this.task = task;
        this.request = request;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        task.execute(request);
    }
}

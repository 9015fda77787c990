/*
 * Dialog click listener that runs its stored HttpRequestTask with its RpcRequest. executeTask sets
 * it on the unfriend confirmation, so the remove request runs only from there.
 */
package es.fenralio.schoolmates.main;

import android.content.DialogInterface;

import es.fenralio.schoolmates.network.HttpRequestTask;
import es.fenralio.schoolmates.network.RpcRequest;

final class UnfriendClickListener implements DialogInterface.OnClickListener {

    final HttpRequestTask task;
    final RpcRequest request;

    UnfriendClickListener(HttpRequestTask task, RpcRequest request) {
        this.task = task;
        this.request = request;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        task.execute(request);
    }
}

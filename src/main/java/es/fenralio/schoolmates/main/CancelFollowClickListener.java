/*
 * Dialog click listener that runs its stored HttpRequestTask with its RpcRequest. executeTask puts
 * it on the unfollow confirmation, so the unfollow request is sent only from the dialog.
 */
package es.fenralio.schoolmates.main;

import android.content.DialogInterface;

import es.fenralio.schoolmates.network.HttpRequestTask;
import es.fenralio.schoolmates.network.RpcRequest;

final class CancelFollowClickListener implements DialogInterface.OnClickListener {

    final HttpRequestTask task;
    final RpcRequest request;

    CancelFollowClickListener(HttpRequestTask task, RpcRequest request) {
        this.task = task;
        this.request = request;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        task.execute(request);
    }
}

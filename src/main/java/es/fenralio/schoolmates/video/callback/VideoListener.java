package es.fenralio.schoolmates.video.callback;

/**
 * Reports either a success response with an extra string, or an error.
 */
public interface VideoListener {
    void onSuccess(String success_response, String other);

    void onError(String error);
}

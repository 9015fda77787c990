package es.fenralio.schoolmates.pm.callback;

/**
 * Asked to resend a failed message, by its app message id.
 */
public interface TitleUpdateListener {
    void onRetryMessage(String appMessageId);
}

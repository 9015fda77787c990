/*
 * Notified once the adapter has handled its first comment page reply.
 */
package es.fenralio.schoolmates.main.post;

public interface LoadCallback {
    void onLoaded();
}

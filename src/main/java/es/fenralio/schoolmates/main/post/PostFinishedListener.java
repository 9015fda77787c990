/*
 * One no-argument callback, onFinished, through which implementers receive a completion signal.
 */
package es.fenralio.schoolmates.main.post;

public interface PostFinishedListener {
    void onFinished();
}

/*
 * Callback that a guide page uses to tell its host to end.
 */
package es.fenralio.schoolmates.guide;

public interface OnGuideFinishListener {
    void onGuideFinished();
}

/*
 * Declares a recorder contract: start, stop and release a recording, get info events, and read the
 * peak amplitude and the output file path.
 */
package es.fenralio.schoolmates.audio;

import android.media.MediaRecorder;

public interface AudioRecorder {

    void start();

    void setInfoListener(MediaRecorder.OnInfoListener listener);

    void stop();

    void release();

    double getMaxAmplitude();

    String getOutputPath();
}

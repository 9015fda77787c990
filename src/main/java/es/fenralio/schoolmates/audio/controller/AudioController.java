/*
 * Lets ProgressHandler read the view, recording state and start time, and cap durations, without a
 * typed reference to the picker.
 */
package es.fenralio.schoolmates.audio.controller;

import android.view.View;

import es.fenralio.schoolmates.audio.view.contract.AudioView;

public interface AudioController {
    long limitDuration(long duration);

    AudioView getView();

    int getState();

    long getStartTime();

    void onClick(View v);
}

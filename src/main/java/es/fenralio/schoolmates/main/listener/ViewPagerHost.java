/*
 * Gives callers a host's refresh action, its AudioPlayer and its ViewPager.
 */
package es.fenralio.schoolmates.main.listener;

import android.support.v4.view.ViewPager;

import es.fenralio.schoolmates.utils.AudioPlayer;

public interface ViewPagerHost {
    void refresh();

    AudioPlayer getAudioPlayer();

    ViewPager getViewPager();
}

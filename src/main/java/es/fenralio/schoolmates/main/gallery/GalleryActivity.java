/*
 * Base gallery screen that sets up a Facebook share dialog with result toasts, acts on the
 * original-image and download buttons for the current pager page, and shuts down audio and video
 * as the lifecycle moves on. The viewPager, pagerAdapter and controlsOverlay fields are public and
 * are not assigned here, so they must be set before onClick or handleBackPress use them.
 * setContentView is overridden so that, once a layout is set, the VideoManager gets a fullscreen
 * controller when one fits and both players share the one MediaBinding.
 */
package es.fenralio.schoolmates.main.gallery;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.widget.ShareDialog;

import es.fenralio.R;
import es.fenralio.schoolmates.AppUtils;
import es.fenralio.schoolmates.base.PermissionActivity;
import es.fenralio.schoolmates.main.YoutubePlayerFragment;
import es.fenralio.schoolmates.utils.AudioPlayer;
import es.fenralio.schoolmates.video.FullscreenVideoController;
import es.fenralio.schoolmates.video.VideoManager;
import es.fenralio.schoolmates.views.MediaBinding;

public class GalleryActivity extends PermissionActivity implements View.OnClickListener {

    private final String tagName = getClass().getSimpleName();
    public ViewPager viewPager;
    public GalleryPagerAdapter pagerAdapter;
    public TextView titleText;
    public FrameLayout controlsOverlay;
    public CallbackManager callbackManager;
    public ShareDialog shareDialog;
    /**
     * Field initializers run in declaration order, so audioPlayer and videoController must
     * stay above playerBinder, which takes both.
     */
    public AudioPlayer audioPlayer = new AudioPlayer(this);
    public VideoManager videoController = new VideoManager(this);
    public MediaBinding playerBinder = new MediaBinding(this.audioPlayer, this.videoController);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        // Wire dialogs
        callbackManager = CallbackManager.Factory.create();
        shareDialog = new ShareDialog(this);
        shareDialog.registerCallback(callbackManager, new FacebookCallback() {
            @Override
            public void onSuccess(Object obj) {
                AppUtils.showToast(GalleryActivity.this, R.string.share_facebook_success);
            }

            @Override
            public void onCancel() {
                AppUtils.showToast(GalleryActivity.this, R.string.share_facebook_canceled);
            }

            @Override
            public void onError(FacebookException error) {
                // A failed share shows a toast only when AppUtils.checkNetwork returns true;
                // otherwise the error passes without a message.
                if (AppUtils.checkNetwork(GalleryActivity.this)) {
                    AppUtils.showToast(GalleryActivity.this, R.string.share_facebook_failed);
                }
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwarding the result lets the share dialog's registered callback fire, and it relies on
        // onCreate having set callbackManager.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v) {
        GalleryImageFragment fragment;
        switch (v.getId()) {
            case R.id.btnOriginal:
                // The fragment comes from the adapter's position map, which getItem fills. Setting
                // showOriginal before showImage makes it load the raw URL instead of the
                // thumbnail, and the zoom is reset first so the new image starts unzoomed.
                fragment = pagerAdapter.getFragment(viewPager.getCurrentItem());
                fragment.showOriginal = true;
                fragment.photoView.resetZoom();
                fragment.showImage();
                break;
            case R.id.btnDownload:
                // A new downloader is built on each click. currentPath picks the raw or thumbnail
                // URL of the current page from that fragment's showOriginal flag.
                PhotoDownloader photoDownloader = new PhotoDownloader(this, viewPager, pagerAdapter);
                String path = PhotoDownloader.currentPath(photoDownloader.viewPager, photoDownloader.adapter);
                photoDownloader.downloadPhoto(photoDownloader.context, path);
                break;
        }
    }

    // Cierra la capa de controles, el vídeo a pantalla completa o el fragmento de YouTube; devuelve si se ha cerrado algo
    public final boolean handleBackPress() {
        boolean handled = true;
        // Back is consumed in this order: a clickable controls overlay first, then fullscreen
        // video, then a fragment tagged "youtube". The method returns false only when none of
        // these applies.
        if (this.controlsOverlay == null || !this.controlsOverlay.isClickable()) {
            if (this.videoController == null || !this.videoController.isFullscreen) {
                Fragment fragmentYouTube = getSupportFragmentManager().findFragmentByTag("youtube");
                if (fragmentYouTube != null) {
                    if (fragmentYouTube instanceof YoutubePlayerFragment) {
                        YoutubePlayerFragment ypf = (YoutubePlayerFragment) fragmentYouTube;
                        if (ypf.youtubePlayer != null) {
                            // The player is released before the back stack is popped, while the
                            // fragment can still be reached.
                            ypf.youtubePlayer.release();
                        }
                    }
                    getSupportFragmentManager().popBackStack();
                } else {
                    // False tells the caller that nothing was closed, so it can run its default
                    // back behaviour.
                    handled = false;
                }
            } else {
                this.videoController.toggleFullscreen();
            }
            return handled;
        } else {
            // Closing the overlay also moves the pager back to page 0 and empties the adapter's
            // fragment map, so getFragment returns null until getItem creates pages again.
            this.controlsOverlay.setBackgroundResource(0);
            this.controlsOverlay.setClickable(false);
            this.controlsOverlay.setVisibility(View.GONE);
            if (this.pagerAdapter != null) {
                this.viewPager.setCurrentItem(0);
                if (pagerAdapter.fragments != null) {
                    pagerAdapter.fragments.clear();
                }
            }
            return true;
        }
    }

    @Override
    public void onPause() {
        // Leaving the screen pauses audio but fully releases the video player.
        this.audioPlayer.pausePlayback();
        if (this.videoController != null) {
            this.videoController.release();
        }
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // Audio is stopped and released, then the shared audio-active flag is cleared using the
        // player's own context.
        this.audioPlayer.stopAndRelease();
        this.audioPlayer.release();
        AppUtils.setAudioActive(this.audioPlayer.context, false);
        super.onDestroy();
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // The fullscreen container is optional; a layout without R.id.fullscreen keeps whatever
        // controller the VideoManager already has.
        View fullScreenContainer = findViewById(R.id.fullscreen);
        if (fullScreenContainer != null) {
            FullscreenVideoController fullscreenController = new FullscreenVideoController(videoController, fullScreenContainer);
            videoController.controller = fullscreenController;
        }
        // Both players are pointed at the same MediaBinding on every setContentView call, whatever
        // the layout.
        videoController.playerHolder = this.playerBinder;
        this.audioPlayer.trackItem = this.playerBinder;
    }
}

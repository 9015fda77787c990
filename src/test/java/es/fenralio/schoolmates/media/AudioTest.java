/*
 * Robolectric tests of voice-note attachments on the new-post screen, built on AttachImageTest's
 * helpers for opening screens, confirming dialogs, publishing and reading the server's calls.
 * setUp signs in a fresh user, grants recording and storage permissions, makes every media source
 * report 4000 ms and opens the new-post screen. recordAndKeep then drives AudioFragment through
 * recording, playback and pause before keeping the take. One test follows the note through upload
 * and publishing to playback in the opened post; the other reopens the attachment and deletes it.
 */
package es.fenralio.schoolmates.media;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import es.fenralio.R;
import es.fenralio.schoolmates.Harness;
import es.fenralio.schoolmates.audio.model.RecordingState;
import es.fenralio.schoolmates.audio.view.AudioFragment;
import es.fenralio.schoolmates.main.post.NewPostActivity;
import es.fenralio.schoolmates.main.post.PostPlusCommentActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A voice note recorded, previewed, posted and played in the post; one removed again. */
@RunWith(RobolectricTestRunner.class)
public class AudioTest {
    private Application app;
    private String token;
    private NewPostActivity post;
    private ViewGroup attachments;

    @Before
    public void setUp() {
        Harness.server();
        app = RuntimeEnvironment.getApplication();
        token = Harness.signIn(app, "voice" + System.nanoTime() + "@school.example");
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Every recording plays for 4 s on this device.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(4000, 0));
        post = AttachImageTest.newPost(app);
        attachments = post.findViewById(R.id.layoutImages);
    }

    /**
     * After a 50 ms pause for pending fragment transactions, this returns whatever fragment sits
     * in the container. The result is null once the recorder has closed.
     */
    private AudioFragment recorder() {
        Harness.waitFor(() -> false, 50);
        return (AudioFragment) post.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /** Records a take, plays it back and keeps it; returns the attachment's state. */
    private RecordingState recordAndKeep() {
        post.findViewById(R.id.btnAudio).performClick();
        AudioFragment screen = recorder();
        View record = screen.getView().findViewById(R.id.btnRecord);
        // Each tap on the single record button moves the state on: the first tap leads to STOP.
        record.performClick();
        assertEquals(AudioFragment.PlayState.STOP, screen.getState());
        // The second tap ends the take, and within 2 s playback reaches PLAY.
        record.performClick();
        assertTrue(Harness.waitFor(() -> screen.getState() == AudioFragment.PlayState.PLAY, 2000));
        // The text reads 00:04 because the media info provider in setUp reports 4000 ms for every
        // source.
        assertEquals("00:04", ((TextView) screen.getView().findViewById(R.id.txtDurationTime)).getText().toString());
        // The third tap on the same button pauses the playback.
        record.performClick();
        assertEquals(AudioFragment.PlayState.PAUSE, screen.getState());
        screen.getView().findViewById(R.id.btnDone).performClick();
        // Done must both close the recorder and add exactly one attachment. That attachment's tag
        // is the RecordingState returned.
        assertTrue(Harness.waitFor(() -> recorder() == null && attachments.getChildCount() == 1, 2000));
        return (RecordingState) attachments.getChildAt(0).getTag();
    }

    @After
    public void tearDown() {
        AttachImageTest.closeAll();
    }

    @Test
    public void recordedVoiceNoteIsUploadedPostedAndPlayed() {
        RecordingState audio = recordAndKeep();
        // pre_upload_media, the form upload, then post_upload_media's media id.
        assertTrue(Harness.waitFor(() -> audio.mediaId != null, 10000));
        // last() returns null when no call matched, so a missing post_upload_media fails here with
        // an exception rather than an assertion message.
        assertEquals("post_upload_media", AttachImageTest.last("post_upload_media").get("function").getAsString());
        assertEquals(audio.mediaId.longValue(), AttachImageTest.publish(post, "listen").getAsJsonArray("medias")
                .get(0).getAsJsonObject().get("media_id").getAsLong());

        PostPlusCommentActivity shown = AttachImageTest.showLatestPost(app, token);
        assertTrue(Harness.waitFor(() -> shown.findViewById(R.id.btnPlayPause) != null
                && shown.findViewById(R.id.btnPlayPause).isShown(), 5000));
        shown.findViewById(R.id.btnPlayPause).performClick();
        assertTrue(Harness.waitFor(() -> shown.audioPlayer.isPlaying(), 2000));
        // Only the end of the player's URL must equal the uploaded media_url, so any base-URL
        // prefix is allowed.
        assertTrue(shown.audioPlayer.getUrl().endsWith(audio.mediaJson.optString("media_url")));
        // A second tap on the same button stops playback, checked at once without waiting.
        shown.findViewById(R.id.btnPlayPause).performClick();
        assertFalse(shown.audioPlayer.isPlaying());
    }

    @Test
    public void attachedVoiceNoteCanBePreviewedAndRemoved() {
        recordAndKeep();
        // Tapping the attachment brings the recorder back as a preview. Its delete asks for
        // confirmation, which is accepted on the next line.
        attachments.getChildAt(0).performClick();
        recorder().getView().findViewById(R.id.btnDelete).performClick();
        AttachImageTest.confirm();
        assertTrue(Harness.waitFor(() -> recorder() == null && attachments.getChildCount() == 0, 2000));
    }
}

/*
 * Robolectric tests of video attachments on the new-post screen. setUp signs in a fresh user,
 * registers AttachImageTest.MediaStoreProvider, makes the package manager resolve a video
 * ACTION_PICK, and has every media source report 5000 ms. The first test gives Robolectric's
 * metadata retriever the clip's type, duration and first frame. It then walks the pick through
 * VideoPreviewActivity and VideoThumbnailActivity by hand, handing each result back to the screen
 * that asked for it, and finally publishes the post and plays the video inline and full screen.
 * The second test checks the limits in the video-capture intent.
 */
package es.fenralio.schoolmates.media;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;

import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;

import es.fenralio.R;
import es.fenralio.schoolmates.Harness;
import es.fenralio.schoolmates.main.post.NewPostActivity;
import es.fenralio.schoolmates.main.post.PostPlusCommentActivity;
import es.fenralio.schoolmates.video.VideoPreviewActivity;
import es.fenralio.schoolmates.video.VideoThumbnailActivity;
import es.fenralio.schoolmates.video.model.VideoFile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A video picked from the gallery, previewed, given a cover, posted and played in the post. */
@RunWith(RobolectricTestRunner.class)
public class VideoTest {
    private Application app;
    private String token;

    @Before
    public void setUp() {
        Harness.server();
        app = RuntimeEnvironment.getApplication();
        token = Harness.signIn(app, "video" + System.nanoTime() + "@school.example");
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Robolectric.buildContentProvider(AttachImageTest.MediaStoreProvider.class).create(MediaStore.AUTHORITY);
        ResolveInfo gallery = new ResolveInfo();
        gallery.activityInfo = new ActivityInfo();
        gallery.activityInfo.packageName = "com.example.gallery";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_PICK).setType("video/*"), gallery);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
    }

    @After
    public void tearDown() {
        AttachImageTest.closeAll();
    }

    @Test
    public void pickedVideoWithItsCoverIsUploadedPostedAndPlayed() throws Exception {
        // The device's gallery holds a 5 s mp4 whose first frame is a 64x36 picture.
        File video = new File(app.getCacheDir(), "clip.mp4");
        Files.write(video.toPath(), new byte[] {0, 0, 0, 24, 'f', 't', 'y', 'p'});
        // The provider now answers every query with this file's path, so the picked URI resolves
        // to clip.mp4.
        AttachImageTest.MediaStoreProvider.picture = video.getPath();
        Uri picked = Uri.parse("content://media/external/video/media/9");
        DataSource fromGallery = DataSource.toDataSource(app, picked);
        DataSource file = DataSource.toDataSource(video.getAbsolutePath());
        // The same MIME type and 5000 ms duration are registered for the content URI and for the
        // file path, so lookups by either source find them.
        for (DataSource source : new DataSource[] {fromGallery, file}) {
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_MIMETYPE, "video/mp4");
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, "5000");
        }
        // Only the file source gets a frame: a 64x36 bitmap at time 0.
        ShadowMediaMetadataRetriever.addFrame(file, 0, Bitmap.createBitmap(64, 36, Bitmap.Config.ARGB_8888));

        NewPostActivity post = AttachImageTest.newPost(app);
        post.findViewById(R.id.btnVideo).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        ShadowActivity.IntentForResult pick = shadowOf(post).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        shadowOf(post).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));

        // Preview, then the cover chooser, whose first frame is kept.
        ShadowActivity.IntentForResult previewed = shadowOf(post).getNextStartedActivityForResult();
        // Activities started for a result are recorded, not launched, so each one is built from
        // its recorded intent. Its result is then passed back with receiveResult, first from the
        // covers screen to the preview and then from the preview to the post.
        VideoPreviewActivity preview = Robolectric.buildActivity(VideoPreviewActivity.class, previewed.intent).setup().get();
        preview.findViewById(R.id.btnNext).performClick();
        Intent choose = shadowOf(preview).getNextStartedActivityForResult().intent;
        VideoThumbnailActivity covers = Robolectric.buildActivity(VideoThumbnailActivity.class, choose).setup().get();
        covers.findViewById(R.id.btnDone).performClick();
        // Done on the covers screen asks for confirmation before it finishes.
        AttachImageTest.confirm();
        assertTrue(Harness.waitFor(covers::isFinishing, 2000));
        shadowOf(preview).receiveResult(choose, shadowOf(covers).getResultCode(), shadowOf(covers).getResultIntent());
        assertTrue(preview.isFinishing());
        shadowOf(post).receiveResult(previewed.intent, shadowOf(preview).getResultCode(), shadowOf(preview).getResultIntent());

        ViewGroup attachments = post.findViewById(R.id.layoutImages);
        // The tag is read at once, so the attachment must already be in the row when the preview
        // result arrives.
        VideoFile sent = (VideoFile) attachments.getChildAt(0).getTag();
        // Both ids must arrive: the media id of the video and the image id of its cover.
        assertTrue(Harness.waitFor(() -> sent.mediaId != null && sent.imageId != null, 10000));

        JsonObject kwargs = AttachImageTest.publish(post, "watch");
        assertEquals(sent.mediaId.longValue(), kwargs.getAsJsonArray("medias").get(0).getAsJsonObject().get("media_id").getAsLong());
        // The cover goes into video_thumbnails, separately from the video in medias.
        assertEquals(sent.imageId.longValue(), kwargs.getAsJsonArray("video_thumbnails").get(0).getAsJsonObject().get("img_id").getAsLong());

        // The post plays the video inline, then full screen.
        PostPlusCommentActivity shown = AttachImageTest.showLatestPost(app, token);
        assertTrue(Harness.waitFor(() -> shown.findViewById(R.id.videoPlayer) != null
                && shown.findViewById(R.id.videoPlayer).isShown(), 5000));
        View inline = shown.findViewById(R.id.videoPlayer);
        inline.findViewById(R.id.imgCover).performClick();
        // A tap on the cover starts inline playback, after which the cover hides and the touch
        // panel shows.
        assertTrue(Harness.waitFor(() -> inline.findViewById(R.id.imgCover).getVisibility() == View.GONE
                && inline.findViewById(R.id.touchPanel).getVisibility() == View.VISIBLE, 3000));
        inline.findViewById(R.id.btnFullscreen).performClick();
        assertTrue(shown.videoController.isFullscreen);
        assertTrue(shown.findViewById(R.id.fullscreen).findViewById(R.id.surfaceView).isShown());
        // Back leaves full screen first and returns the surface to the inline player rather than
        // closing the post.
        shown.onBackPressed();
        assertTrue(!shown.videoController.isFullscreen && inline.findViewById(R.id.surfaceView).isShown());
    }

    @Test
    public void recordingIsCappedAt180Seconds() {
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        // This makes ACTION_VIDEO_CAPTURE resolve to an activity, as a camera app would on a
        // device.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_VIDEO_CAPTURE), camera);

        NewPostActivity post = AttachImageTest.newPost(app);
        post.findViewById(R.id.btnVideo).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        Intent record = shadowOf(post).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, record.getAction());
        // Camera apps read the limit with getIntExtra.
        assertEquals(180, record.getIntExtra(MediaStore.EXTRA_DURATION_LIMIT, 0));
        // The size limit is read as a long and must equal 18874368 exactly.
        assertEquals(18874368L, record.getLongExtra(MediaStore.EXTRA_SIZE_LIMIT, 0));
    }
}

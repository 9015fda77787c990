/*
 * A Robolectric test of the full-screen gallery for a post's pictures. The post is built directly
 * on the server: send() uploads two JPEGs with PUT image_upload and publishes them with a
 * publish_post RPC, so the new-post screen plays no part. The test then opens the post with
 * AttachImageTest.showLatestPost, taps the second picture, swipes to the first, shows its
 * original, downloads it into the photos folder and closes the gallery with Back.
 */
package es.fenralio.schoolmates.media;

import android.app.Application;
import android.view.View;
import android.view.ViewGroup;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import javax.imageio.ImageIO;

import es.fenralio.R;
import es.fenralio.schoolmates.FileUtils;
import es.fenralio.schoolmates.Harness;
import es.fenralio.schoolmates.main.post.PostPlusCommentActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** A post's pictures in the full-screen gallery: swipe, original, download, close. */
@RunWith(RobolectricTestRunner.class)
public class GalleryTest {
    /** Another client's request straight to the server (a JPEG PUT, or an RPC with kwargs). */
    private static JsonObject send(String token, String method, String path, byte[] body) throws Exception {
        // The body is written before the input stream is read, and reading the input stream is
        // what gets the reply. For an error status, getInputStream throws, so a refused request
        // fails the test.
        HttpURLConnection c = (HttpURLConnection) new URL(Harness.server().baseUrl() + path).openConnection();
        c.setRequestMethod(method);
        c.setDoOutput(true);
        c.setRequestProperty("Auth-Token", token);
        c.getOutputStream().write(body);
        // The reply must be a JSON object holding a body object, and only that inner object is
        // returned.
        return JsonParser.parseReader(new InputStreamReader(c.getInputStream())).getAsJsonObject().getAsJsonObject("body");
    }

    private static String picture(String token, File dir, int w, int h) throws Exception {
        // The file is named after its size, so the 60x40 and 40x60 pictures never overwrite each
        // other.
        File jpeg = AttachImageTest.picture(new File(dir, w + "x" + h + ".jpg"), w, h, 1);
        // This builds one entry of the images list, such as {"img_id":17}, from the id the upload
        // returned.
        return "{\"img_id\":" + send(token, "PUT", "image_upload", Files.readAllBytes(jpeg.toPath())).get("img_id") + "}";
    }

    @After
    public void tearDown() {
        AttachImageTest.closeAll();
    }

    @Test
    public void postPicturesOpenInTheGalleryAndDownload() throws Exception {
        Harness.server();
        Application app = RuntimeEnvironment.getApplication();
        String token = Harness.signIn(app, "gallery" + System.nanoTime() + "@school.example");
        // The kwargs list holds the 60x40 picture first and the 40x60 one second, which fixes the
        // gallery order checked below.
        String rpc = "{\"function\":\"publish_post\",\"args\":[\"realname\",\"friends\",\"\"],\"kwargs\":{\"images\":["
                + picture(token, app.getCacheDir(), 60, 40) + "," + picture(token, app.getCacheDir(), 40, 60) + "]}}";
        send(token, "POST", "api_v1", rpc.getBytes(StandardCharsets.UTF_8));
        PostPlusCommentActivity post = AttachImageTest.showLatestPost(app, token);

        // A tap on the second picture, once it has loaded, opens the gallery on it.
        assertTrue(Harness.waitFor(() -> {
            ViewGroup pictures = post.findViewById(R.id.mediaContainer);
            // A click listener on the second picture is taken as the sign that it has loaded and
            // can be tapped.
            return pictures != null && pictures.getChildCount() == 2 && pictures.getChildAt(1).hasOnClickListeners();
        }, 10000));
        ((ViewGroup) post.findViewById(R.id.mediaContainer)).getChildAt(1).performClick();
        // This is a 100 ms pause for the gallery to open before its overlay and title are read.
        Harness.waitFor(() -> false, 100);
        assertEquals(View.VISIBLE, post.controlsOverlay.getVisibility());
        assertEquals("2 / 2", post.titleText.getText().toString());

        // Swipe back to the first, show its original and download it.
        post.viewPager.setCurrentItem(0);
        // The pause lets the page change reach the title.
        Harness.waitFor(() -> false, 100);
        assertEquals("1 / 2", post.titleText.getText().toString());
        post.findViewById(R.id.btnOriginal).performClick();
        File photos = FileUtils.getPhotosDir();
        post.findViewById(R.id.btnDownload).performClick();
        assertTrue(Harness.waitFor(() -> photos.list().length > 0, 5000));
        File[] saved = photos.listFiles();
        Arrays.sort(saved);
        // Sorting the names and taking the last one picks a single file. A width of 60 shows that
        // the first, 60x40 picture was the one saved.
        assertEquals(60, ImageIO.read(saved[saved.length - 1]).getWidth());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(post.getString(R.string.downloaded_to)));

        // Back closes the gallery, not the post.
        post.onBackPressed();
        // Back only hides the gallery's overlay; the post activity stays open.
        assertEquals(View.GONE, post.controlsOverlay.getVisibility());
        assertTrue(!post.isFinishing());
    }
}

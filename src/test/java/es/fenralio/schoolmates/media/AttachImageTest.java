/*
 * Robolectric tests that drive picture attachments on the new-post screen and the crop screen
 * against the shared server reached through Harness. Each test signs in a fresh user, grants
 * camera and storage permissions and registers MediaStoreProvider under the media store authority,
 * so gallery and camera URIs resolve to a JPEG written on disk. Screens are opened through open(),
 * which records their controllers so that closeAll() can take them down after every test. The
 * static helpers newPost, publish, showLatestPost, confirm, last and picture are also used by the
 * other media tests in this package, and they share the opened list with them.
 */
package es.fenralio.schoolmates.media;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import es.fenralio.R;
import es.fenralio.schoolmates.AppUtils;
import es.fenralio.schoolmates.Harness;
import es.fenralio.schoolmates.main.gallery.UploadingImageFragment;
import es.fenralio.schoolmates.main.post.NewPostActivity;
import es.fenralio.schoolmates.main.post.PostPlusCommentActivity;
import es.fenralio.schoolmates.main.post.UploadState;
import es.fenralio.schoolmates.utils.CropActivity;
import es.fenralio.schoolmates.utils.ImagePicker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Pictures attached to a new post (camera, gallery, limit, full-size look) and cropped. */
@RunWith(RobolectricTestRunner.class)
public class AttachImageTest {
    /** The device's media store: whatever it is asked about is the file in {@code picture}. */
    public static class MediaStoreProvider extends ContentProvider {
        /**
         * Static so that a test can point every query at another file without holding the provider
         * instance. VideoTest swaps it for a video path.
         */
        static String picture;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The cursor has exactly one column, _data, and one row, whatever URI, projection or
            // selection is asked for. Every pick therefore resolves to the same path, and the id
            // in the URI only makes the URIs differ.
            MatrixCursor cursor = new MatrixCursor(new String[] {"_data"});
            cursor.addRow(new Object[] {picture});
            return cursor;
        }

        // @formatter:off
        @Override public boolean onCreate() { return true; }
        /**
         * Only query answers anything. The type is unknown, and inserts, deletes and updates
         * change nothing and report zero rows.
         */
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
        // @formatter:on
    }

    /** Screens the media tests open, closed after each so none stays subscribed to the EventBus. */
    static final List<ActivityController<?>> opened = new ArrayList<>();
    private Application app;
    private NewPostActivity post;
    /**
     * The row of attachment thumbnails on the new-post screen. uploaded() reads each child's tag
     * as its UploadState.
     */
    private ViewGroup images;

    @Before
    public void setUp() throws Exception {
        Harness.server();
        app = RuntimeEnvironment.getApplication();
        // The nanoTime suffix gives each test its own account, so last(), which filters by uid,
        // cannot match an earlier test's calls.
        Harness.signIn(app, "pics" + System.nanoTime() + "@school.example");
        // These are granted before any screen opens, so any permission check made by the camera or
        // gallery buttons already passes.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        Robolectric.buildContentProvider(MediaStoreProvider.class).create(MediaStore.AUTHORITY);
        // An upright 30x30 JPEG (orientation 1) is what every gallery pick resolves to, whatever
        // id its URI carries.
        MediaStoreProvider.picture = picture(new File(app.getCacheDir(), "gallery.jpg"), 30, 30, 1).getPath();
    }

    @After
    public void tearDown() {
        closeAll();
    }

    /**
     * This tears down every controller in the shared list, including those opened by AudioTest,
     * GalleryTest and VideoTest. Pause, stop and destroy run in lifecycle order, and the list is
     * cleared so that the next test starts empty.
     */
    static void closeAll() {
        for (ActivityController<?> c : opened) {
            c.pause().stop().destroy();
        }
        opened.clear();
    }

    static <T extends Activity> T open(ActivityController<T> controller) {
        opened.add(controller);
        return controller.get();
    }

    private void openNewPost() {
        post = newPost(app);
        images = post.findViewById(R.id.layoutImages);
    }

    /** The new-post screen as the home screen's button opens it (real-name), once ready. */
    static NewPostActivity newPost(Application app) {
        // setup() carries the activity through create, start and resume and makes it visible
        // before the readiness wait below.
        NewPostActivity post = open(Robolectric.buildActivity(NewPostActivity.class,
                new Intent(app, NewPostActivity.class).putExtra("isViewingSecret", false)).setup());
        // The Done button turning visible is taken as the screen being ready. If it does not
        // appear within 5 s, assertTrue fails the test.
        assertTrue(Harness.waitFor(() -> post.findViewById(R.id.btnDone).getVisibility() == View.VISIBLE, 5000));
        return post;
    }

    /** Writes the text, taps Done and confirms; returns the publish_post the server got. */
    static JsonObject publish(NewPostActivity post, String text) {
        ((EditText) post.findViewById(R.id.txtContent)).setText(text);
        // Done raises a confirmation dialog, and confirm() accepts it. The method then polls for
        // up to 5 s until this user's publish_post reaches the server.
        post.findViewById(R.id.btnDone).performClick();
        confirm();
        assertTrue(Harness.waitFor(() -> last("publish_post") != null, 5000));
        return last("publish_post").getAsJsonObject("kwargs");
    }

    /** The user's newest post, opened as a tap in the feed opens it. */
    static PostPlusCommentActivity showLatestPost(Application app, String token) {
        // The id comes from element 0 of the first array in page_user_posts' body, which is taken
        // as the user's newest post.
        long id = Harness.rpc(token, "page_user_posts", 1, 10).getAsJsonArray("body").get(0).getAsJsonArray()
                .get(0).getAsJsonObject().get("id").getAsLong();
        return open(Robolectric.buildActivity(PostPlusCommentActivity.class,
                new Intent(app, PostPlusCommentActivity.class).putExtra("postId", id)).setup());
    }

    /**
     * This clicks the positive button of whichever dialog appeared last, so it must run right
     * after the action that raised the dialog.
     */
    static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /** The signed-in user's newest call of the function (other tests' users share the server). */
    static JsonObject last(String function) {
        // String.valueOf on a JsonElement gives its JSON text. A uid sent as the number 42
        // therefore matches "42", a quoted string uid would not match, and a missing uid becomes
        // "null" and never matches.
        String uid = String.valueOf(AppUtils.getUid(RuntimeEnvironment.getApplication()));
        JsonObject found = null;
        // Every received call is scanned in order and found is overwritten on each match, so the
        // last matching call wins. The result is null when nothing matched.
        for (JsonObject o : Harness.server().received()) {
            if (o.has("function") && function.equals(o.get("function").getAsString())
                    && uid.equals(String.valueOf(o.get("uid")))) {
                found = o;
            }
        }
        return found;
    }

    /** Writes a w x h JPEG with the given EXIF orientation. */
    static File picture(File file, int w, int h, int orientation) throws Exception {
        // mkdirs is needed because the target, such as the camera's file location, may sit in a
        // folder that does not exist yet.
        file.getParentFile().mkdirs();
        // A blank w by h RGB image is saved as JPEG, and the orientation tag is written into the
        // saved file afterwards. The stored pixels keep the given size, and only the tag says how
        // to turn them.
        ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "jpg", file);
        ExifInterface exif = new ExifInterface(file.getAbsolutePath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
        exif.saveAttributes();
        return file;
    }

    /**
     * This polls for up to 10 s until a child exists at index and its UploadState has a payload,
     * which the tests treat as that picture's upload being done.
     */
    private UploadState uploaded(int index) {
        assertTrue(Harness.waitFor(() -> images.getChildCount() > index
                && ((UploadState) images.getChildAt(index).getTag()).payload != null, 10000));
        return (UploadState) images.getChildAt(index).getTag();
    }

    private void pickFromGallery(int id) {
        post.findViewById(R.id.btnGallery).performClick();
        // Robolectric records activities started for a result instead of launching them. The next
        // recorded one must be the gallery pick.
        ShadowActivity.IntentForResult gallery = shadowOf(post).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, gallery.intent.getAction());
        // The result is fed straight back to the screen with a media-store URI ending in id.
        shadowOf(post).receiveResult(gallery.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/media/" + id)));
    }

    @Test
    public void cameraAndGalleryPicturesAreUploadedAndPosted() throws Exception {
        openNewPost();
        // The camera writes a sideways 40x20 picture to the file it was given and hands back that
        // file's URI (the media store's newest picture is another one); it goes up upright.
        post.findViewById(R.id.btnCamera).performClick();
        // The capture intent is only recorded, so the test plays the camera itself by writing the
        // picture below.
        ShadowActivity.IntentForResult camera = shadowOf(post).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // ROTATE_90 on a 40x20 image means the upright picture is 20 wide and 40 high, which the
        // assertions check on what the server stored.
        picture(new File(ImagePicker.IMAGE_FILE_LOCATION), 40, 20, ExifInterface.ORIENTATION_ROTATE_90);
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        shadowOf(post).receiveResult(camera.intent, Activity.RESULT_OK, new Intent().setData(output));
        UploadState first = uploaded(0);
        // The stored image is fetched over HTTP from the server's base URL joined to the payload's
        // img_url.
        BufferedImage sent = ImageIO.read(new URL(Harness.server().baseUrl() + first.payload.img_url));
        assertEquals(20, sent.getWidth());
        assertEquals(40, sent.getHeight());

        // These two picks make three attachments in all, at indexes 0, 1 and 2.
        pickFromGallery(7);
        uploaded(1);
        pickFromGallery(8);
        UploadState third = uploaded(2);
        // The second is looked at full size (the uploading-picture screen) and removed there.
        images.getChildAt(1).performClick();
        // A condition that never holds turns waitFor into a 50 ms pause, which lets the fragment
        // transaction run before the container is read.
        Harness.waitFor(() -> false, 50);
        Fragment shown = post.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        assertTrue(shown instanceof UploadingImageFragment);
        shown.getView().findViewById(R.id.btnDelete).performClick();
        confirm();
        // Both conditions are awaited: the row drops to two children and the container no longer
        // holds the full-size fragment.
        assertTrue(Harness.waitFor(() -> images.getChildCount() == 2
                && post.getSupportFragmentManager().findFragmentById(R.id.fragment_container) == null, 2000));

        JsonArray sentImages = publish(post, "two pictures").getAsJsonArray("images");
        // With the second picture removed, the first and third are sent at positions 0 and 1 of
        // images, in that order.
        assertEquals(first.imageId.longValue(), sentImages.get(0).getAsJsonObject().get("img_id").getAsLong());
        assertEquals(third.imageId.longValue(), sentImages.get(1).getAsJsonObject().get("img_id").getAsLong());
    }

    @Test
    public void aFourthPictureIsRefused() {
        openNewPost();
        for (int i = 0; i < 3; i++) {
            // Gallery ids 0, 1 and 2 give three attachments.
            pickFromGallery(i);
        }
        // Waiting for the third upload ensures all three children exist before the camera button
        // is tried.
        uploaded(2);
        post.findViewById(R.id.btnCamera).performClick();
        // No capture intent is started at all. Instead, a toast shows the attachments note
        // formatted with 3.
        assertNull(shadowOf(post).getNextStartedActivityForResult());
        assertEquals(post.getString(R.string.upload_note_attachments, 3), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cropMakesTheSquarePictureTheProfileAsksFor() throws Exception {
        // A 120x80 source tagged ROTATE_90 is upright at 80 wide and 120 high.
        File input = picture(new File(app.getCacheDir(), "avatar.jpg"), 120, 80, ExifInterface.ORIENTATION_ROTATE_90);
        // The extras ProfileActivity passes for a new avatar.
        Intent intent = new Intent(app, CropActivity.class).putExtra("input_path", input.getPath())
                .putExtra("output_path", new File(app.getFilesDir(), "final_avatar").getPath())
                .putExtra("output_x", 192).putExtra("output_y", 192).putExtra("max_file_size_in_mb", 0.01F);
        // Opening the screen through open() lets closeAll destroy the crop screen as well.
        CropActivity crop = open(Robolectric.buildActivity(CropActivity.class, intent).setup());
        crop.findViewById(R.id.btnDone).performClick();
        // The result intent is read from the shadow, because no calling activity receives it in
        // this test.
        Intent result = shadowOf(crop).getResultIntent();
        assertTrue(crop.isFinishing() && result.getBooleanExtra("success", false));
        BufferedImage cropped = ImageIO.read(new File(result.getStringExtra("output_path")));
        // Fitted into 192x192 from a square crop (whose side may round one pixel off).
        assertEquals(192, Math.max(cropped.getWidth(), cropped.getHeight()));
        // Together with the check above, this accepts 192x191 or 191x192 but rejects 192x190.
        assertTrue(Math.abs(cropped.getWidth() - cropped.getHeight()) <= 1);
    }
}

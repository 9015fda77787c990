/*
 * Robolectric tests for the signed-in user's own profile: changing the avatar by camera and crop,
 * the edit form, and adding, editing and deleting school resumes. setUp signs in, opens
 * ProfileActivity and waits until its edit button shows. Every activity opened through open() is
 * recorded and destroyed in tearDown. The server is shared with other tests' users, so last() only
 * looks at entries carrying this user's uid.
 */
package es.fenralio.schoolmates.main.profile;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import es.fenralio.R;
import es.fenralio.schoolmates.AppUtils;
import es.fenralio.schoolmates.Harness;
import es.fenralio.schoolmates.school.SchoolPickerActivity;
import es.fenralio.schoolmates.utils.CropActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The own profile's avatar and its edit form (the edit button), with the school resumes. */
@RunWith(RobolectricTestRunner.class)
public class EditProfileTest {
    private Application app;
    private String token;
    private String uid;
    private ProfileActivity profile;
    /**
     * Controllers of every screen opened here, in order; tearDown closes them all and one test
     * takes the newest to recreate the form.
     */
    private final List<ActivityController<?>> opened = new ArrayList<>();

    @Before
    public void setUp() {
        Harness.server();
        app = RuntimeEnvironment.getApplication();
        token = Harness.signIn(app, "edit" + System.nanoTime() + "@school.example");
        // Kept as text because it is compared with the JSON text of each logged entry's "uid",
        // where a numeric uid prints as its digits.
        uid = String.valueOf(AppUtils.getUid(app));
        profile = open(Robolectric.buildActivity(ProfileActivity.class).setup());
        // The form can only be opened once the profile has loaded and shows its edit button.
        assertTrue(Harness.waitFor(() -> profile.findViewById(R.id.btnEdit).getVisibility() == View.VISIBLE, 5000));
    }

    /** Screens left open would stay subscribed to the EventBus of later tests. */
    @After
    public void tearDown() {
        for (ActivityController<?> c : opened) {
            // Takes each screen through pause, stop and destroy in that order, as Android would.
            c.pause().stop().destroy();
        }
    }

    private <T extends Activity> T open(ActivityController<T> controller) {
        opened.add(controller);
        return controller.get();
    }

    private UpdateProfileActivity openForm() {
        profile.findViewById(R.id.btnEdit).performClick();
        // The form is built from the intent the profile actually started, so it receives exactly
        // the extras the profile passes.
        return open(Robolectric.buildActivity(UpdateProfileActivity.class, shadowOf(profile).getNextStartedActivity()).setup());
    }

    /** This test's user's newest call or upload (the server is shared with other tests' users). */
    private JsonObject last(String key, String value) {
        List<JsonObject> all = Harness.server().received();
        // reduce((a, b) -> b) keeps the last match, which is the newest; null when there is none.
        return all.stream().filter(o -> o.has(key) && value.equals(o.get(key).getAsString())
                && uid.equals(String.valueOf(o.get("uid")))).reduce((a, b) -> b).orElse(null);
    }

    /** Shown at some point: screens earlier tests left open may toast after it. */
    private boolean toast(int text) {
        // showedToast accepts any toast ever shown with that text, not only the latest one.
        return Harness.waitFor(() -> ShadowToast.showedToast(app.getString(text)), 5000);
    }

    @Test
    public void cameraShotIsCroppedUploadedAndShown() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        profile.findViewById(R.id.imgAvatar).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        Intent camera = shadowOf(profile).getNextStartedActivity();
        assertEquals("android.media.action.IMAGE_CAPTURE", camera.getAction());
        // The camera app writes its shot where it was asked to.
        File shot = new File(ProfileAdapter.pendingAvatarPath);
        // The parent folder may not exist yet, and ImageIO.write does not create it.
        shot.getParentFile().mkdirs();
        ImageIO.write(new BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB), "jpg", shot);
        // The camera result comes back with no data intent, so the shot is read from the file.
        shadowOf(profile).receiveResult(camera, Activity.RESULT_OK, null);

        Intent cropIntent = shadowOf(profile).getNextStartedActivity();
        assertEquals(CropActivity.class.getName(), cropIntent.getComponent().getClassName());
        // The crop screen is run from the intent the profile sent, and its result is handed back
        // to the profile below.
        CropActivity crop = Robolectric.buildActivity(CropActivity.class, cropIntent).setup().get();
        crop.findViewById(R.id.btnDone).performClick();
        shadowOf(profile).receiveResult(cropIntent, Activity.RESULT_OK, shadowOf(crop).getResultIntent());

        assertTrue(toast(R.string.avatar_updated));
        // The upload has its own log entry, keyed "upload" rather than "function", carrying the
        // HTTP status.
        assertEquals(200, last("upload", "/avatar_upload").get("status").getAsInt());
        assertTrue(Harness.waitFor(() -> last("function", "get_avatar") != null, 5000));
        // The stored avatar_url must now be a plain JSON value such as a string, not null or
        // missing.
        assertTrue(Harness.rpc(token, "get_user_info").getAsJsonObject("body").get("avatar_url").isJsonPrimitive());
    }

    @Test
    public void savedFormUpdatesTheServerAndTheProfile() {
        UpdateProfileActivity form = openForm();
        ((EditText) form.findViewById(R.id.txtUserName)).setText("New Name");
        ((EditText) form.findViewById(R.id.txtPhone)).setText("5551234");
        ((EditText) form.findViewById(R.id.txtHobby)).setText("chess");
        form.findViewById(R.id.txtMale).performClick();
        form.findViewById(R.id.btnDone).performClick();

        // The form closes itself only after a successful save.
        assertTrue(Harness.waitFor(form::isFinishing, 5000));
        JsonObject sent = last("function", "update_profile").getAsJsonObject("kwargs");
        assertEquals("male", sent.get("gender").getAsString());
        // The birthday is left untouched here, so the value sent is the one the form loaded.
        assertEquals("2000-01-02", sent.get("birthday").getAsString());
        assertEquals("chess", sent.getAsJsonObject("details").get("hobby").getAsString());
        JsonObject me = Harness.rpc(token, "get_user_info").getAsJsonObject("body");
        assertEquals("New Name", me.get("name").getAsString());
        assertEquals("5551234", me.get("phone_number").getAsString());
        // The open profile shows the new name at once.
        assertEquals("New Name", ((TextView) profile.findViewById(R.id.txtTitle)).getText().toString());
    }

    @Test
    public void blankNameAndClearedBirthdayAreRefusedWithTheFieldMarks() {
        UpdateProfileActivity form = openForm();
        ((EditText) form.findViewById(R.id.txtUserName)).setText("   ");
        form.findViewById(R.id.btnBirthday).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((DatePickerDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        form.findViewById(R.id.btnDone).performClick();
        // Save is refused with one general toast, and each faulty field gets an error mark.
        assertEquals(app.getString(R.string.has_invalid_fields), ShadowToast.getTextOfLatestToast());
        // Tapping a field's error mark toasts the reason for that field.
        form.findViewById(R.id.errUserName).performClick();
        assertEquals(app.getString(R.string.error_no_empty_name), ShadowToast.getTextOfLatestToast());
        form.findViewById(R.id.errBirthday).performClick();
        assertEquals(app.getString(R.string.error_required_field), ShadowToast.getTextOfLatestToast());
        // The condition is never true, so this is a plain 300 ms pause that gives a save time to
        // finish, were one to start.
        Harness.waitFor(() -> false, 300);
        assertTrue(!form.isFinishing());
    }

    @Test
    public void collegeResumeIsAddedAndDeleted() {
        UpdateProfileActivity form = openForm();
        form.findViewById(R.id.layoutCollege).performClick();
        // A 100 ms pause for the resume editor to appear before its fields are used.
        Harness.waitFor(() -> false, 100);
        form.findViewById(R.id.txtSchool).performClick();
        Intent picker = shadowOf(form).getNextStartedActivity();
        assertEquals(SchoolPickerActivity.class.getName(), picker.getComponent().getClassName());
        // Feeds the picker's answer back as if school id 1 had been chosen.
        shadowOf(form).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra("KEY_PICKED_SCHOOL_ID", 1L));
        ((EditText) form.findViewById(R.id.txtSchoolYear)).setText("2015");
        form.findViewById(R.id.btnSave).performClick();
        assertTrue(toast(R.string.school_info_updated));
        // The year is sent as a full date, January 1 of that year.
        assertEquals("[1,\"2015-01-01\"]", last("function", "add_school_resume").get("args").toString());
        TextView college = (TextView) form.findViewById(R.id.txtCollege);
        // The college row shows the school's short name in brackets.
        assertTrue(college.getText().toString().startsWith("[HVC]"));
        // The year sent as 2015-01-01 reads back as 2015 in any time zone, here and in the reopened row.
        assertEquals("2015", ((TextView) form.findViewById(R.id.txtSecondarySchoolYear)).getText().toString());

        Harness.waitFor(() -> false, 100);
        // Reopens the same row to check that the saved year is shown again.
        form.findViewById(R.id.layoutCollege).performClick();
        Harness.waitFor(() -> false, 100);
        assertEquals("2015", ((EditText) form.findViewById(R.id.txtSchoolYear)).getText().toString());
        form.findViewById(R.id.btnDelete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The deleted resume leaves the college row empty.
        assertTrue(Harness.waitFor(() -> college.getText().length() == 0, 5000));
        assertEquals("", ((TextView) form.findViewById(R.id.txtSecondarySchoolYear)).getText().toString());
        // The server holds no school resume for this user after the delete.
        assertEquals(0, Harness.rpc(token, "get_user_info").getAsJsonObject("body").getAsJsonArray("school_resumes").size());
    }

    @Test
    public void resumeFormRecreatedMidEditStillUpdatesTheUniversityResume() {
        // The resume is created through a direct RPC before a new profile is opened, so the new
        // profile loads it (school 7, year 2010).
        long resumeId = Harness.rpc(token, "add_school_resume", 7, "2010-01-01").getAsJsonObject("body").get("id").getAsLong();
        // Replaces the profile from setUp; both stay in opened and are destroyed in tearDown.
        profile = open(Robolectric.buildActivity(ProfileActivity.class).setup());
        assertTrue(Harness.waitFor(() -> profile.findViewById(R.id.btnEdit).getVisibility() == View.VISIBLE, 5000));
        UpdateProfileActivity first = openForm();
        first.findViewById(R.id.layoutUniversity).performClick();
        // The Delete button exists only once the editor for an existing resume is showing.
        assertTrue(Harness.waitFor(() -> first.findViewById(R.id.btnDelete) != null, 5000));
        // The form is the newest entry in opened, because openForm was the last call to open().
        ActivityController<?> controller = opened.get(opened.size() - 1);
        controller.recreate();
        UpdateProfileActivity form = (UpdateProfileActivity) controller.get();
        // The form keeps the resume it edits: Delete shows, and Save updates that resume.
        assertEquals(View.VISIBLE, form.findViewById(R.id.btnDelete).getVisibility());
        form.findViewById(R.id.txtSchool).performClick();
        Intent picker = shadowOf(form).getNextStartedActivity();
        // Only the school changes after the recreate; the year stays as loaded.
        shadowOf(form).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra("KEY_PICKED_SCHOOL_ID", 8L));
        form.findViewById(R.id.btnSave).performClick();
        assertTrue(toast(R.string.school_info_updated));
        // The update carries the original resume id, the new school 8 and the unchanged date, so
        // the recreated form still knew which resume it edits.
        assertEquals("[" + resumeId + ",8,\"2010-01-01\"]", last("function", "update_school_resume").get("args").toString());
        assertTrue(((TextView) form.findViewById(R.id.txtUniversity)).getText().toString().startsWith("[SSPI]"));
    }
}

/*
 * An Android screen that edits a user profile passed in as JSON under the "user_info" intent
 * extra: onCreate parses it into userInfo, copies its fields into the form and closes the screen
 * if parsing fails. Clicks open single-choice dialogs, multi-select dialogs whose answers come
 * back through onResult, a date picker answered by getInitialDateParts, onDatePicked and
 * onDateCleared, or a SchoolUpdateFragment whose outcome arrives through the SchoolResumeCallback
 * methods and onActivityResult. The Done button validates name and birthday, sends an
 * "update_profile" RpcRequest and, on a true result, writes the form back into userInfo, posts it
 * in a ProfileHolder on EventBus and finishes. The school callbacks also mutate
 * userInfo.school_resumes and post a ProfileHolder, so listeners see school changes before the
 * profile is saved. schoolPickerFragment doubles as the marker that a school form is open, and
 * several methods consult or reset it.
 */
package es.fenralio.schoolmates.main.profile;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.TextView;

import de.greenrobot.event.EventBus;

import es.fenralio.R;
import es.fenralio.schoolmates.AppUtils;
import es.fenralio.schoolmates.DateFormats;
import es.fenralio.schoolmates.DialogUtils;
import es.fenralio.schoolmates.FeedMessageCache;
import es.fenralio.schoolmates.ViewUtils;
import es.fenralio.schoolmates.base.PermissionActivity;
import es.fenralio.schoolmates.main.DateAndLabelFormatter;
import es.fenralio.schoolmates.model2.ProfileHolder;
import es.fenralio.schoolmates.model2.Vacant;
import es.fenralio.schoolmates.network.HttpRequestTask;
import es.fenralio.schoolmates.network.HttpResponse;
import es.fenralio.schoolmates.network.RequestStartListener;
import es.fenralio.schoolmates.network.ResponseListener;
import es.fenralio.schoolmates.network.RpcRequest;
import es.fenralio.schoolmates.start.ProfileDetails;
import es.fenralio.schoolmates.utils.DatePickerFragment;
import es.fenralio.schoolmates.utils.ImageSelectionListener;
import es.fenralio.schoolmates.utils.IndexCallback;
import es.fenralio.schoolmates.utils.MultipleChoiceDialog;
import es.fenralio.schoolmates.utils.ResultCallback;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONObject;

public class UpdateProfileActivity
        extends PermissionActivity
        implements SchoolResumeCallback, ImageSelectionListener, ResultCallback {

    private final String tag = getClass().getSimpleName();

    private EditText nameEdit;
    private ImageView nameErrorIcon;
    private TextView emailText;
    private TextView birthdayText;
    private ImageView birthdayErrorIcon;
    private EditText phoneEdit;
    private TextView departmentText;

    EditText selfIntroductionEdit;
    private TextView relationshipText;
    private TextView bloodText;
    private TextView subjectText;
    /**
     * Encoded selection strings kept apart from the labels on screen; "0" is what they hold when
     * the profile has no selection, both here and after onCreate, and they are sent unchanged
     * inside ProfileEditData.
     */
    String subjectValue = "0";
    String sexOrientationValue = "0";

    private EditText jointSchoolActivityEdit;
    /**
     * Parsed from the intent in onCreate and then mutated in place, by a successful save and by
     * each school resume callback, before being posted in a ProfileHolder.
     */
    UserInfo userInfo;
    private TextView sexOrientationText;
    private EditText religionEdit;
    private EditText clubEdit;

    private EditText talentEdit;
    private EditText hobbyEdit;
    private EditText thingLikeEdit;
    private EditText thingHateEdit;
    private EditText botheringEdit;
    private EditText wantToBeEdit;
    private TextView collegeText;
    private TextView secondarySchoolYearText;
    private TextView universityText;
    private TextView universityYearText;

    RadioButton maleRadio;
    private RadioButton femaleRadio;
    ScrollView scrollView;

    private String[] relationshipOptions;
    private String[] bloodOptions;
    /**
     * The birthday text that Done checks against the yyyy-MM-dd pattern and sends in
     * ProfileEditData; set in onCreate, replaced by a picked date, emptied by onDateCleared.
     */
    String birthday = "";
    /**
     * Stays null until the birthday button is first clicked, so the date callbacks return early
     * before that.
     */
    private TextView birthdayPickerView;
    /**
     * First level 3 and level 2 resumes found by refreshSchoolResumes, or null when none; they
     * seed the school form opened for that level.
     */
    private SchoolResume universityResume;
    private SchoolResume collegeResume;
    /**
     * Non-null only while a school form is in use: onClick opens a new one just when this is null,
     * and the school callbacks and navigateBack set it back to null.
     */
    private SchoolUpdateFragment schoolPickerFragment;
    /**
     * Indexes into relationshipOptions and bloodOptions; 0 is shown as an empty label and is also
     * what a missing profile value becomes.
     */
    int relationshipStatus = 0;
    int bloodType = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppUtils.logActivityName(this);
        setContentView(R.layout.activity_update_profile);
        // Registered before the validity check, so even the early finish below still passes
        // through onDestroy, which unregisters.
        EventBus.getDefault().register(this);

        ((TextView) findViewById(R.id.txtTitle)).setText(getString(R.string.title_update_user_info));

        // Becomes true only when the extra exists and UserInfo.fromJson returns non-null;
        // everything after the check dereferences userInfo.
        boolean valid = false;

        Intent intent = getIntent();
        if (intent != null) {
            String userInfoString = intent.getStringExtra("user_info");
            if (userInfoString != null) {
                userInfo = UserInfo.fromJson(userInfoString);
                if (userInfo != null)
                    valid = true;
            }
        }

        if (!valid) {
            finish();
            return;
        }

        emailText = (TextView) findViewById(R.id.txtEmail);
        scrollView = (ScrollView) findViewById(R.id.scrollView);
        nameEdit = (EditText) findViewById(R.id.txtUserName);
        phoneEdit = (EditText) findViewById(R.id.txtPhone);
        birthdayText = (TextView) findViewById(R.id.btnBirthday);
        selfIntroductionEdit = (EditText) findViewById(R.id.txtSelfIntroduction);
        relationshipText = (TextView) findViewById(R.id.txtRelationship);
        bloodText = (TextView) findViewById(R.id.txtBlood);
        maleRadio = (RadioButton) findViewById(R.id.txtMale) ;
        femaleRadio = (RadioButton) findViewById(R.id.txtFemale);
        sexOrientationText = (TextView) findViewById(R.id.btnSexOrientation);
        religionEdit = (EditText) findViewById(R.id.txtReligion);
        clubEdit = (EditText) findViewById(R.id.txtClub);
        jointSchoolActivityEdit = (EditText) findViewById(R.id.txtJointSchoolActivity);
        talentEdit = (EditText) findViewById(R.id.txtTalent);
        hobbyEdit = (EditText) findViewById(R.id.txtHobby);
        thingLikeEdit = (EditText) findViewById(R.id.txtThingLike);
        thingHateEdit = (EditText) findViewById(R.id.txtThingHate);
        botheringEdit = (EditText) findViewById(R.id.txtBothering);
        wantToBeEdit = (EditText) findViewById(R.id.txtWantToBe);
        birthdayErrorIcon = (ImageView) findViewById(R.id.errBirthday);
        nameErrorIcon = (ImageView) findViewById(R.id.errUserName);
        collegeText = (TextView) findViewById(R.id.txtCollege);
        secondarySchoolYearText = (TextView) findViewById(R.id.txtSecondarySchoolYear);
        subjectText = (TextView) findViewById(R.id.btnSubject);
        universityText = (TextView) findViewById(R.id.txtUniversity);
        universityYearText = (TextView) findViewById(R.id.txtUniversityYear);
        departmentText = (TextView) findViewById(R.id.txtDepartment);

        this.setTextOrEmpty(emailText, userInfo.email);
        this.setTextOrEmpty(nameEdit, userInfo.name);
        this.setTextOrEmpty(phoneEdit, userInfo.phone_number);
        ViewUtils.setFormattedDate(this, birthdayText, DateAndLabelFormatter.formatDate(userInfo.birthday));
        this.setTextOrEmpty(selfIntroductionEdit, userInfo.self_description);

        relationshipOptions = AppUtils.getRelationshipOptions(this);
        bloodOptions = AppUtils.getBloodTypes(this);

        // Null values are replaced with 0 so the int assignments below cannot fail on unboxing;
        // the stored value is also expected to be a valid index into its options array.
        if (userInfo.relationship_status == null)
            userInfo.relationship_status = 0;
        if (userInfo.blood_type == null)
            userInfo.blood_type = 0;

        relationshipStatus = userInfo.relationship_status;
        if (relationshipStatus == 0)
            relationshipText.setText("");
        else
            relationshipText.setText(relationshipOptions[relationshipStatus]);

        bloodType = userInfo.blood_type;
        if (bloodType == 0)
            bloodText.setText("");
        else
            bloodText.setText(bloodOptions[bloodType]);

        setGender(DateAndLabelFormatter.isMale(userInfo.gender));

        setTextOrEmpty(sexOrientationText, DateAndLabelFormatter.formatSelectedLabels(this, userInfo.sex_orientation));
        // With no details object these edits keep whatever text the layout gave them.
        if (userInfo.details != null) {
            this.setTextOrEmpty(religionEdit, userInfo.details.religion);
            this.setTextOrEmpty(clubEdit, userInfo.details.club);
            this.setTextOrEmpty(jointSchoolActivityEdit, userInfo.details.joint_school_activity);
            this.setTextOrEmpty(talentEdit, userInfo.details.talent);
            this.setTextOrEmpty(hobbyEdit, userInfo.details.hobby);
            this.setTextOrEmpty(thingLikeEdit, userInfo.details.thing_like);
            this.setTextOrEmpty(thingHateEdit, userInfo.details.thing_hate);
            this.setTextOrEmpty(botheringEdit, userInfo.details.bothering);
            this.setTextOrEmpty(wantToBeEdit, userInfo.details.want_to_be);
            setTextOrEmpty(departmentText, userInfo.details.department);
        }

        setTextOrEmpty(subjectText, DateAndLabelFormatter.formatAllSelectedLabels(this, userInfo.subjects));
        // An empty or null subjects string is normalised to "0", the same value the field starts
        // with.
        if (userInfo.subjects != null && !userInfo.subjects.isEmpty())
            subjectValue = userInfo.subjects;
        else
            subjectValue = "0";

        if (userInfo.sex_orientation != null && !userInfo.sex_orientation.isEmpty())
            sexOrientationValue = userInfo.sex_orientation;
        else
            sexOrientationValue = "0";

        // Taken from the same formatDate result that fills the birthday view, so Done validates
        // exactly what the user sees.
        birthday = DateAndLabelFormatter.formatDate(userInfo.birthday);

        // Must run after userInfo is set and the school views are found, since it reads both.
        refreshSchoolResumes();
        // A school form restored with this screen is the one that the picked school goes to.
        schoolPickerFragment = (SchoolUpdateFragment) getSupportFragmentManager()
                .findFragmentByTag(SchoolUpdateFragment.class.getName());
    }

    /**
     * A null view is skipped and null text shown as an empty string, so optional profile fields
     * never display "null".
     */
    private static void setTextOrEmpty(TextView view, String txt) {
        if(view == null )
            return;
        if (txt != null)
            view.setText(txt);
        else
            view.setText("");
    }

    /**
     * Dispatches on the clicked view's id; ids not listed fall through to the empty default.
     */
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnBirthday:
                TextView text = birthdayText;
                // 2001 marks the birthday date picker
                text.setTag(R.id.key_date_type, 2001);
                // Remembered so getInitialDateParts and onDatePicked know which view the date picker
                // is editing.
                birthdayPickerView = text;
                new DatePickerFragment().show(getSupportFragmentManager(), "datePicker");
                break;
            case R.id.txtMale:
                setGender(true);
                break;
            case R.id.txtFemale:
                setGender(false);
                break;
            case R.id.btnSubject:
                // The reply is handled by onResult, whose tag 1 branch stores the subject
                // selection; tag 2 serves the sex orientation dialog opened below.
                ViewUtils.showSubjectOptional(this, subjectValue);
                break;

            case R.id.txtRelationship:
                // The dialog starts on the current index; the callback stores the new index and
                // shows its label, or an empty label for 0.
                DialogUtils.createChoiceDialog(this, getString(R.string.relation_status), relationshipOptions, relationshipStatus,
                        new IndexCallback() {
                            @Override
                            public void onIndex(int idx) {
                                relationshipStatus = idx;
                                if (idx == 0) {
                                    relationshipText.setText("");
                                } else {
                                    relationshipText.setText(relationshipOptions[idx]);
                                }
                            }
                        }).show();
                break;
            case R.id.btnSexOrientation:
                ViewUtils.showSexOrientation(this, sexOrientationValue);
                break;
            case R.id.txtBlood:
                DialogUtils.createChoiceDialog(this, getString(R.string.profile_blood_type), bloodOptions, bloodType,
                        new IndexCallback() {
                            @Override
                            public void onIndex(int idx) {
                                bloodType = idx;
                                if (idx == 0) {
                                    bloodText.setText("");
                                } else {
                                    bloodText.setText(bloodOptions[idx]);
                                }
                            }
                        }).show();
                break;
            // Opens the level 2 school form seeded with the current college resume, which may be
            // null; the null check keeps a second form from being stacked on an open one.
            case R.id.layoutCollege:
                if(schoolPickerFragment == null) {
                    schoolPickerFragment = SchoolUpdateFragment.newInstance(2, collegeResume);
                    ViewUtils.replaceFragment(this, schoolPickerFragment);
                }
                break;
            // Same as the college case, but for level 3 with the university resume.
            case R.id.layoutUniversity:
                if(schoolPickerFragment == null) {
                    schoolPickerFragment = SchoolUpdateFragment.newInstance(3, universityResume);
                    ViewUtils.replaceFragment(this, schoolPickerFragment);
                }
                break;
            case R.id.btnReturn:
                navigateBack();
                break;
            // Both error icons are hidden first so only fields failing this attempt show an error.
            case R.id.btnDone:
                AppUtils.hideKeyboard(this);
                View focusView = null;
                boolean cancel = false;

                birthdayErrorIcon.setVisibility(View.GONE);
                nameErrorIcon.setVisibility(View.GONE);

                // A name of only spaces fails the trimmed check but not the raw one: "" gets the
                // required-field message, "   " gets the no-empty-name message.
                if (getName().trim().isEmpty()) {
                    cancel = true;
                    if (getName().isEmpty())
                        setErrorClick(nameErrorIcon, getString(R.string.error_required_field));
                    else
                        setErrorClick(nameErrorIcon, getString(R.string.error_no_empty_name));
                    // resolveFocusView keeps the first value set, so with one or both errors the
                    // target is the titleInfo view.
                    focusView = resolveFocusView(focusView);
                }

                // The birthday must both parse with the yyyy-MM-dd pattern and match four digits,
                // dash, two digits, dash, two digits; an empty birthday after a clear fails here.
                boolean pass = DateAndLabelFormatter.isValidDate(birthday, "yyyy-MM-dd", "\\d{4}-\\d{2}-\\d{2}");

                if (!pass) {
                    cancel = true;
                    setErrorClick(birthdayErrorIcon, getString(R.string.error_required_field));
                    focusView = resolveFocusView(focusView);
                }

                if (cancel) {
                    if (focusView != null) {
                        final View target = focusView;
                        // The scroll is posted to run after the current UI work, so it happens
                        // once the error icons just made visible have been laid out.
                        new Handler().post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.smoothScrollTo(0, target != null ? target.getTop() : 0 );
                            }
                        });
                    }
                    AppUtils.showToast(this, R.string.has_invalid_fields);
                } else {
                    // When checkNetwork returns false no request is built and the form stays as it
                    // is.
                    if (AppUtils.checkNetwork(this)) {
                        // Read once so the value sent and the value stored in userInfo on success
                        // are the same string.
                        final String phone = phoneEdit.getText().toString();

                        HttpRequestTask task = new HttpRequestTask(this, false, new RequestStartListener() {
                            @Override
                            public void onStart() {
                                showProgress(getString(R.string.update_profile_msg_saving) + "...", false);
                            }
                        });

                        task.listener = new ResponseListener() {
                            @Override
                            public void onResponse(HttpResponse response, JSONObject json) {
                                hideProgress();

                                // Starts true and is cleared only by a 200 reply with a JSON body,
                                // or by a 406 reply with a false result whose error message is
                                // non-null; a 500, or a 200 without JSON, ends in the
                                // connection_problem toast.
                                boolean error = true;

                                if (response != null) {
                                    switch (response.statusCode) {
                                        case 200:
                                            if (json != null) {
                                                // On success the form is copied back into userInfo;
                                                // apart from phone, these values are read from the
                                                // views now, when the reply arrives, not when the
                                                // request was sent.
                                                if (json.optBoolean("result")) {
                                                    userInfo.name = getName().trim();
                                                    userInfo.gender = maleRadio.isChecked() ? "male" : "female";

                                                    try {
                                                        // Stored as epoch seconds: a parsed time of 86400000
                                                        // ms becomes 86400; if parsing fails the previous
                                                        // birthday is kept.
                                                        Date date = DateFormats.dateFormat.parse(birthday);
                                                        userInfo.birthday = date.getTime() / 1000L;
                                                    } catch (ParseException e) {
                                                        AppUtils.noOp();
                                                    }

                                                    userInfo.phone_number = phone;
                                                    userInfo.relationship_status = relationshipStatus;
                                                    userInfo.sex_orientation = sexOrientationValue;
                                                    userInfo.blood_type = bloodType;

                                                    userInfo.details = buildProfileDetails();
                                                    userInfo.self_description = selfIntroductionEdit.getText().toString();
                                                    userInfo.subjects = subjectValue;

                                                    // Posted before finish so subscribers get the
                                                    // updated userInfo while this screen is closing.
                                                    EventBus.getDefault().post(new ProfileHolder(userInfo));
                                                    AppUtils.showToast(UpdateProfileActivity.this, R.string.saved);
                                                    finish();
                                                } else {
                                                    // A 200 reply with a false result clears error
                                                    // below, so only the unable_to_save toast appears.
                                                    AppUtils.showToast(UpdateProfileActivity.this, R.string.unable_to_save);
                                                }
                                                error = false;
                                            }
                                            break;
                                        case 406:
                                            if (json != null) {
                                                // Only a false result yields an error check here,
                                                // and the generic toast is suppressed only when
                                                // handleErrorMessage returns a message.
                                                if (!json.optBoolean("result")) {
                                                    String msg = AppUtils.handleErrorMessage(UpdateProfileActivity.this, json);
                                                    if (msg != null) {
                                                        error = false;
                                                    }
                                                }
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                }

                                if (error) {
                                    AppUtils.showToast(UpdateProfileActivity.this, R.string.connection_problem);
                                }
                            }
                        };

                        // The request carries the trimmed name, a "male" or "female" gender string
                        // and birthday as text, while userInfo later stores birthday as seconds.
                        ProfileEditData profileData = new ProfileEditData(getName().trim(), maleRadio.isChecked() ? "male" : "female",
                                birthday, phone, relationshipStatus,
                                selfIntroductionEdit.getText().toString(), bloodType, sexOrientationValue, subjectValue, buildProfileDetails());

                        task.execute(new RpcRequest("update_profile", profileData));
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * With this EventBus, a method named onEvent taking Vacant receives every posted Vacant while
     * registered, and each one closes the screen.
     */
    public void onEvent(Vacant v) {
        finish();
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    public final Integer[] getInitialDateParts() {
        // Uses the key_date tag of the view being edited; with no view yet an empty string is
        // parsed instead.
        String inText = birthdayPickerView != null ? (String) birthdayPickerView.getTag(R.id.key_date) : "";
        return DateAndLabelFormatter.parseDateParts(inText);
    }

    @Override
    public final void onDatePicked(String txt) {
        // Picks made while a school form is attached are ignored here; otherwise only a view
        // tagged 2001 updates birthday and its displayed text.
        if(schoolPickerFragment == null || !schoolPickerFragment.isAdded()) {
            if(birthdayPickerView == null)
                return;

            Integer type = (Integer) birthdayPickerView.getTag(R.id.key_date_type);
            if (type == null)
                return;

            switch (type) {
                case 2001:
                    birthday = txt;
                    ViewUtils.setFormattedDate(this, birthdayPickerView, txt);
                    break;
            }
        }
    }

    @Override
    public final void onDateCleared() {
        // Clearing the birthday empties it, so the next Done fails the date check and shows the
        // birthday error icon.
        if(birthdayPickerView == null)
            return;
        Integer type = (Integer) birthdayPickerView.getTag(R.id.key_date_type);
        if (type == null)
            return;
        switch (type) {
            case 2001:
                birthday = "";
                ViewUtils.setTextWithDateTag(birthdayPickerView, "");
                break;
        }
    }

    /**
     * Returns the raw, untrimmed text; callers trim where the value is saved or checked.
     */
    final String getName() {
        return nameEdit.getText().toString();
    }

    private View resolveFocusView(View focusView) {
        if (focusView != null)
            return focusView;
        else return findViewById(R.id.titleInfo);
    }

    /**
     * Each call replaces the icon's click listener, so tapping it toasts the latest message for
     * that field.
     */
    private void setErrorClick(View view, final String msg) {
        view.setVisibility(View.VISIBLE);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.showToastText(UpdateProfileActivity.this, msg);
            }
        });
    }

    /**
     * Argument order must match the ProfileDetails constructor; department falls back to the
     * stored value, or "", only when departmentText is null.
     */
    final ProfileDetails buildProfileDetails() {
        return new ProfileDetails(religionEdit.getText().toString(), clubEdit.getText().toString(), jointSchoolActivityEdit.getText().toString(),
                talentEdit.getText().toString(), hobbyEdit.getText().toString(), thingLikeEdit.getText().toString(), thingHateEdit.getText().toString(),
                botheringEdit.getText().toString(), wantToBeEdit.getText().toString(),
                departmentText != null ? departmentText.getText().toString() : (userInfo.details != null ? userInfo.details.department : ""));
    }

    @Override
    public final void onResult(int tag, String value) {
        switch (tag) {
            case 1:
                subjectValue = value;
                ViewUtils.setSelectedCount(this, subjectText, subjectValue);
                break;
            case 2:
                sexOrientationValue = value;
                // No selected entries shows an empty label instead of the formatted one.
                int selected = MultipleChoiceDialog.countSelected(sexOrientationValue);
                if (selected > 0) {
                    sexOrientationText.setText(DateAndLabelFormatter.formatSelectedLabels(this, sexOrientationValue));
                } else
                    sexOrientationText.setText("");
                break;
        }
    }

    /**
     * Setting both buttons opposite keeps exactly one of the two checked.
     */
    private void setGender(boolean male) {
        maleRadio.setChecked(male);
        femaleRadio.setChecked(!male);
    }

    @Override
    public final void deleteSchoolResume(long resumeId) {
        if (userInfo != null && userInfo.school_resumes != null) {
            for (int i = userInfo.school_resumes.size() - 1; i >= 0; i--) {
                if (userInfo.school_resumes.get(i).id.equals(resumeId)) {
                    userInfo.school_resumes.remove(i);
                    break;
                }
            }
            refreshSchoolResumes();
        }
        // Reset so the next school row click can open a fresh form.
        schoolPickerFragment = null;

        EventBus.getDefault().post(new ProfileHolder(userInfo));
    }

    @Override
    public final void onSchoolResumeAdded(SchoolResume resume) {
        if (userInfo != null && userInfo.school_resumes != null) {
            userInfo.school_resumes.add(resume);
            refreshSchoolResumes();
        }
        schoolPickerFragment = null;

        AppUtils.showToast(this, R.string.school_info_updated);

        EventBus.getDefault().post(new ProfileHolder(userInfo));
    }

    @Override
    public final void onSchoolResumeEdited(SchoolResume resume) {
        if (userInfo != null && userInfo.school_resumes != null) {
            for (int i = userInfo.school_resumes.size() - 1; i >= 0; i--) {
                if (userInfo.school_resumes.get(i).id.equals(resume.id)) {
                    userInfo.school_resumes.remove(i);
                    break;
                }
            }
            userInfo.school_resumes.add(resume);
            refreshSchoolResumes();
        }
        schoolPickerFragment = null;

        AppUtils.showToast(this, R.string.school_info_updated);

        EventBus.getDefault().post(new ProfileHolder(userInfo));
    }

    /**
     * The first level 2 resume fills the college row and the first level 3 one the university row,
     * the same levels the school forms are opened with; school_year holds seconds and is
     * multiplied by 1000 to get milliseconds before formatting as a GMT year, so 1000 becomes
     * 1000000 ms.
     */
    private void refreshSchoolResumes() {
        ArrayList<SchoolResume> list = ViewUtils.filterByLevel(userInfo.school_resumes, 2);
        if (!list.isEmpty()) {
            setTextOrEmpty(collegeText, ViewUtils.formatSchoolName(list.get(0).school));
            secondarySchoolYearText.setText(DateFormats.gmtYearFormat.format(new Date(list.get(0).school_year.longValue() * 1000L)));
            collegeResume = list.get(0);
        } else {
            setTextOrEmpty(collegeText, "");
            secondarySchoolYearText.setText("");
            collegeResume = null;
        }

        list = ViewUtils.filterByLevel(userInfo.school_resumes, 3);
        if (!list.isEmpty()) {
            setTextOrEmpty(universityText, ViewUtils.formatSchoolName(list.get(0).school));
            universityYearText.setText(DateFormats.gmtYearFormat.format(new Date(list.get(0).school_year.longValue() * 1000L)));
            universityResume = list.get(0);
        } else {
            setTextOrEmpty(universityText, "");
            universityYearText.setText("");
            universityResume = null;
        }
    }

    @Override
    public void onBackPressed() {
        navigateBack();
    }

    private void navigateBack() {
        // Popping the last back stack entry closes the school form, so the marker is reset only
        // when exactly one entry remains.
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            if(getSupportFragmentManager().getBackStackEntryCount() == 1)
                schoolPickerFragment = null;
            getSupportFragmentManager().popBackStack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(resultCode == RESULT_OK) {
            switch (requestCode) {
                case 10:
                    // -1999 is returned when no school id was passed back
                    long schoolId = data.getLongExtra("KEY_PICKED_SCHOOL_ID", -1999L);
                    if(schoolId != -1999L && schoolId != -1L && schoolPickerFragment != null) {
                        schoolPickerFragment.schoolId = schoolId;
                        // A non-negative id found in FeedMessageCache shows its formatted name and
                        // returns; an id not in the cache, or another negative such as -5, still
                        // sets schoolId but clears the text.
                        if(schoolId >= 0) {
                            School school = FeedMessageCache.getSchoolInfo(schoolId);
                            if (school != null) {
                                schoolPickerFragment.schoolView.setText(ViewUtils.formatSchoolName(school));
                                return;
                            }
                        }
                        schoolPickerFragment.schoolView.setText("");
                    }
                    break;
                default:
                    return;
            }


        }
    }
}

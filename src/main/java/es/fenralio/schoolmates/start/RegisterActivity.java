/*
 * Runs the account sign-up screen: it collects account, personal, school and optional profile
 * fields, checks them, and sends them to the server in one RPC call. onCreate binds every view.
 * When the launching intent carries KEY_FB set to true, it switches to the `facebookLogin` path,
 * which hides the password rows, prefills name, email, birthday and gender, and keeps the token
 * and uid for later calls. Clicks, picker dialogs, the school picker result and the date picker
 * callbacks all write into shared fields (ids, indices, bit strings, view tags), which
 * validateForm checks and the btnDone branch reads to build the request. On the `facebookLogin`
 * path a successful `facebook_register` is followed by a `facebook_auth` call whose token is
 * posted on the EventBus; the plain path shows a confirmation dialog instead.
 */
package es.fenralio.schoolmates.start;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Patterns;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.TextView;

import de.greenrobot.event.EventBus;
import es.fenralio.R;
import es.fenralio.numberpicker.NumberPickListener;
import es.fenralio.numberpicker.NumberPickerDialog;
import es.fenralio.schoolmates.AppUtils;
import es.fenralio.schoolmates.DialogUtils;
import es.fenralio.schoolmates.FeedMessageCache;
import es.fenralio.schoolmates.JsonOptions;
import es.fenralio.schoolmates.ViewUtils;
import es.fenralio.schoolmates.base.PermissionActivity;
import es.fenralio.schoolmates.main.DateAndLabelFormatter;
import es.fenralio.schoolmates.main.WebActivity;
import es.fenralio.schoolmates.main.profile.School;
import es.fenralio.schoolmates.model2.TextHolder;
import es.fenralio.schoolmates.network.HttpRequestTask;
import es.fenralio.schoolmates.network.HttpResponse;
import es.fenralio.schoolmates.network.RequestStartListener;
import es.fenralio.schoolmates.network.ResponseListener;
import es.fenralio.schoolmates.network.RpcRequest;
import es.fenralio.schoolmates.school.SchoolPickerActivity;
import es.fenralio.schoolmates.utils.DatePickerFragment;
import es.fenralio.schoolmates.utils.ImageSelectionListener;
import es.fenralio.schoolmates.utils.IndexCallback;
import es.fenralio.schoolmates.utils.MultipleChoiceDialog;
import es.fenralio.schoolmates.utils.PasswordValidator;
import es.fenralio.schoolmates.utils.ResultCallback;

import org.json.JSONObject;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Besides its own click handling, this activity receives multiple-choice results through onResult
 * (ResultCallback) and overrides the date picker hooks getInitialDateParts, onDatePicked and
 * onDateCleared. All of these hooks act on the fields below.
 */
public class RegisterActivity extends PermissionActivity implements ImageSelectionListener, ResultCallback {


    private final String className = getClass().getSimpleName();
    private EditText userNameEdit;
    private EditText emailEdit;
    private EditText passwordEdit;
    private TextView birthdayView;
    private RadioButton maleRadio;
    private RadioButton femaleRadio;
    private TextView subjectView;
    private TextView sexOrientationView;
    private TextView relationshipView;
    private TextView bloodView;
    private EditText passwordRepeatEdit;
    /**
     * Set only in onCreate, from the KEY_FB intent extra; it then decides which validation rules
     * apply and which RPC the done button sends.
     */
    private boolean facebookLogin = false;
    private TextView collegeView;
    private TextView universityView;
    private TextView secondarySchoolYearView;
    /**
     * Bit-string selections start as "0". onResult replaces them with the string returned by the
     * subject and orientation dialogs, and they are sent as-is in the register request.
     */
    private String subjectBits = "0";
    private String sexOrientationBits = "0";
    private EditText selfIntroEdit;
    private EditText departmentEdit;
    private EditText religionEdit;
    private EditText clubEdit;
    private EditText jointActivityEdit;
    private EditText talentEdit;
    private EditText hobbyEdit;
    private EditText likeEdit;
    private EditText hateEdit;
    private EditText botheringEdit;
    private EditText wantToBeEdit;
    private String[] relationOptions;
    private String[] bloodOptions;
    /**
     * Indices into relationOptions and bloodOptions; 0 means nothing chosen and clears the label,
     * but the index is still sent to the server.
     */
    private int relationshipIndex = 0;
    private int bloodIndex = 0;
    ScrollView scrollView;
    private TextView universityYearView;
    private EditText phoneEdit;
    /**
     * -1 means no school picked. validateForm rejects a negative secondarySchoolId, and the
     * university entry is added to the request only when universityId is not -1.
     */
    private long secondarySchoolId = -1;
    private long universityId = -1L;
    private View userNameError;
    private View birthdayError;
    private View passwordError;
    private View passwordRepeatError;
    private View emailError;
    private View secondarySchoolError;
    private View secondarySchoolYearError;
    private View universityError;
    private View universityYearError;
    private View departmentError;
    private CheckBox agreeCheckBox;
    /**
     * Only the birthday button sets this, so it is null until the date picker has been opened
     * once; the date callbacks check for null before using it.
     */
    private TextView pendingDateView;
    private ViewGroup overlayView;
    private View otherInfoLayout;
    private ImageView otherInfoArrow;
    /**
     * Filled from the KEY_FB_TOKEN and KEY_FB_UID extras; both are sent as the first two arguments
     * of `facebook_register` and later `facebook_auth`.
     */
    String facebookUid;
    String facebookToken;

    /**
     * Holds the latest registration task; each press of the done button that passes validation
     * replaces it with a new task.
     */
    private HttpRequestTask pendingRequest = null;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppUtils.logActivityName(this);

        // A restored instance is closed rather than rebuilt, so a half-filled form is not restored
        // after the process or activity is recreated; the user starts again from the launching
        // screen.
        if (savedInstanceState != null) {
            finish();
            return;
        }

        setContentView(R.layout.activity_register_new);

        TextView title = (TextView) findViewById(R.id.txtTitle);
        title.setText(getString(R.string.register));

        overlayView = (ViewGroup) findViewById(R.id.overlay);

        // Option arrays for the two choice dialogs; index 0 of each is treated as "none" by the
        // dialog callbacks in onClick.
        relationOptions = AppUtils.getRelationshipOptions(this);
        bloodOptions = AppUtils.getBloodTypes(this);

        Intent i = getIntent();


        this.scrollView = (ScrollView) findViewById(R.id.scrollView);
        this.userNameEdit = (EditText) findViewById(R.id.txtUserName);
        this.emailEdit = (EditText) findViewById(R.id.txtEmail);
        this.passwordEdit = (EditText) findViewById(R.id.txtPassword);
        this.passwordRepeatEdit = (EditText) findViewById(R.id.txtPasswordRepeat);
        phoneEdit = findViewById(R.id.txtPhone);
        this.birthdayView = (TextView) findViewById(R.id.btnBirthday);
        this.selfIntroEdit = (EditText) findViewById(R.id.txtSelfIntroduction);
        this.maleRadio = (RadioButton) findViewById(R.id.txtMale);
        this.femaleRadio = (RadioButton) findViewById(R.id.txtFemale);
        this.subjectView = (TextView) findViewById(R.id.btnSubject);
        this.sexOrientationView = (TextView) findViewById(R.id.btnSexOrientation);
        // Cleared at start so the labels stay empty until onResult sets them from a non-empty
        // selection.
        subjectView.setText("");
        sexOrientationView.setText("");
        otherInfoArrow = (ImageView) findViewById(R.id.imgOther);
        otherInfoLayout = findViewById(R.id.layoutOtherInfo);

        religionEdit = (EditText) findViewById(R.id.txtReligion);
        clubEdit = (EditText) findViewById(R.id.txtClub);
        jointActivityEdit = (EditText) findViewById(R.id.txtJointSchoolActivity);
        talentEdit = (EditText) findViewById(R.id.txtTalent);
        hobbyEdit = (EditText) findViewById(R.id.txtHobby);
        likeEdit = (EditText) findViewById(R.id.txtThingLike);
        hateEdit = (EditText) findViewById(R.id.txtThingHate);
        botheringEdit = (EditText) findViewById(R.id.txtBothering);
        wantToBeEdit = (EditText) findViewById(R.id.txtWantToBe);

        birthdayError = findViewById(R.id.errBirthday);
        departmentError = findViewById(R.id.errDepartment);
        emailError = findViewById(R.id.errEmail);
        passwordError = findViewById(R.id.errPassword);
        passwordRepeatError = findViewById(R.id.errPasswordRepeat);
        secondarySchoolError = findViewById(R.id.errSecondarySchool);
        secondarySchoolYearError = findViewById(R.id.errSecondarySchoolYear);
        universityError = findViewById(R.id.errUniversity);
        universityYearError = findViewById(R.id.errUniversityYear);
        userNameError = findViewById(R.id.errUserName);

        collegeView = (TextView) findViewById(R.id.txtCollege);
        universityView = (TextView) findViewById(R.id.txtUniversity);
        relationshipView = (TextView) findViewById(R.id.txtRelationship);
        bloodView = (TextView) findViewById(R.id.txtBlood);
        secondarySchoolYearView = (TextView) findViewById(R.id.txtSecondarySchoolYear);
        universityYearView = (TextView) findViewById(R.id.txtUniversityYear);
        departmentEdit = (EditText) findViewById(R.id.txtDepartment);
        agreeCheckBox = findViewById(R.id.cbAgree);
        TextView txtAgree = findViewById(R.id.txtAgree);
        txtAgree.setMovementMethod(LinkMovementMethod.getInstance());
        final String textAgree_1 = getString(R.string.register_txt_agree_1);
        final String textAgree_2 = getString(R.string.register_txt_agree_2);
        final String textAgree_3 = getString(R.string.register_txt_agree_3);
        final String textAgree_4 = getString(R.string.register_txt_agree_4);
        // The agreement text is the four string resources joined in order, so the span offsets
        // below are running sums of their lengths.
        String txt = textAgree_1 + textAgree_2 + textAgree_3 + textAgree_4;
        SpannableStringBuilder ssb = new SpannableStringBuilder(txt);
        // Part 2 becomes a link that opens WebActivity with page 0. For example, with part lengths
        // 10, 8, 5 and 12, this span covers characters 10 to 18.
        ssb.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                Intent webIntent = new Intent(RegisterActivity.this, WebActivity.class);
                webIntent.putExtra("KEY_WEB_PAGE", 0);
                startActivity(webIntent);
            }
        }, textAgree_1.length(), textAgree_1.length() + textAgree_2.length(), 0);
        // The offset skips parts 1 to 3, so part 3 stays plain text. With the lengths above,
        // offset is 23 and part 4 spans 23 to 35 and opens page 2.
        int offset = textAgree_1.length() + textAgree_2.length() +textAgree_3.length();
        ssb.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                Intent webIntent = new Intent(RegisterActivity.this, WebActivity.class);
                webIntent.putExtra("KEY_WEB_PAGE", 2);
                startActivity(webIntent);
            }
        }, offset, offset + textAgree_4.length(), 0);
        // Without the LinkMovementMethod set above, the ClickableSpans would render but not react
        // to taps.
        txtAgree.setText(ssb, TextView.BufferType.SPANNABLE);
        // hasExtra is checked before the boolean so that an intent without KEY_FB falls through to
        // the normal password-based form.
        if (i != null && i.hasExtra("KEY_FB") && i.getBooleanExtra("KEY_FB", false)) {
            facebookLogin = true;

            facebookToken = i.getStringExtra("KEY_FB_TOKEN");
            facebookUid = i.getStringExtra("KEY_FB_UID");

            String name = i.getStringExtra("KEY_NAME");
            String birthday = i.getStringExtra("KEY_BIRTHDAY");
            String gender = i.getStringExtra("KEY_GENDER");
            String email = i.getStringExtra("KEY_EMAIL");

            // On this path no password is collected: both the inputs and their rows are hidden,
            // and validateForm skips the password checks.
            passwordEdit.setVisibility(View.GONE);
            passwordRepeatEdit.setVisibility(View.GONE);
            findViewById(R.id.rowPassword).setVisibility(View.GONE);
            findViewById(R.id.rowPasswordRepeat).setVisibility(View.GONE);

            userNameEdit.setText(name);
            emailEdit.setText(email);
            emailEdit.setTextColor(getResources().getColor(R.color.gray_500));
            // The prefilled email is locked: it cannot take focus and a tap only shows a warning
            // toast. The same value is sent as the email argument of `facebook_register`.
            emailEdit.setFocusable(false);
            emailEdit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AppUtils.showToast(RegisterActivity.this, R.string.warn_email_cannot_change);
                }
            });

            if (!birthday.isEmpty()) {
                // MM/dd/yyyy
                String pattern = "MM/dd/yyyy";
                // \d{2}\/\d{2}\/\d{4}
                String rePattern = "\\d{2}/\\d{2}/\\d{4}";
                // Only a value that matches both the regex and the parser is used; anything else
                // leaves the birthday empty, which validateForm later reports as required.
                if (matchesDateFormat(birthday, pattern, rePattern)) {
                    // Reorders month/day/year into year-month-day. For example, "07/15/1995"
                    // splits into ["07","15","1995"] and becomes "1995-07-15", the form
                    // validateForm expects in the key_date tag.
                    String[] parts = birthday.split("/");
                    ViewUtils.setFormattedDate(this, birthdayView, parts[2] + "-" + parts[0] + "-" + parts[1]);
                }
            }
            // Gender from the intent decides which radio button is checked; the plain path
            // defaults to female.
            setGender(DateAndLabelFormatter.isMale(gender));
        } else {
            setGender(false);
        }

    }

    /**
     * Two checks must both pass: the regex fixes the digit layout, and the SimpleDateFormat parse
     * must accept the text. A null input returns false, which is how an unset birthday tag fails
     * validation.
     */
    private static boolean matchesDateFormat(String dateString, String pattern, String rePattern) {
        if (dateString != null) {
            // Locale.US keeps the digit parsing independent of the device locale.
            DateFormat dateFormat = new SimpleDateFormat(pattern, Locale.US);
            return dateString.matches(rePattern) && tryParse(dateFormat, dateString);
        }
        return false;
    }

    /**
     * Turns a ParseException into false so callers can use the parse as a plain boolean test; the
     * parsed Date itself is discarded.
     */
    private static boolean tryParse(DateFormat dateFormat, String string) {
        try {
            dateFormat.parse(string);
            return true;
        } catch (ParseException e) {
            return false;
        }
    }

    /**
     * Keeps the two radio buttons mutually exclusive by setting both; getGender reads only
     * femaleRadio.
     */
    private void setGender(boolean male) {
        this.maleRadio.setChecked(male);
        this.femaleRadio.setChecked(!male);
    }


    /**
     * Single click handler for the screen, dispatching on the view id. Most branches open a picker
     * whose callback writes a field, and btnDone validates and sends everything collected so far.
     */
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnReturn:
                AppUtils.hideKeyboard(this);
                this.finish();
                break;
            case R.id.btnBirthday: {
                final TextView birthdayView = this.birthdayView;
                // 2001: birthday date type
                birthdayView.setTag(R.id.key_date_type, 2001);
                // pendingDateView tells the date picker callbacks (getInitialDateParts, onDatePicked,
                // onDateCleared) which view to read and update.
                pendingDateView = birthdayView;
                // The chosen date comes back through onDatePicked or onDateCleared, which use
                // pendingDateView and its key_date_type tag set just above.
                new DatePickerFragment().show(getSupportFragmentManager(), "datePicker");
                break;
            }
            case R.id.btnSubject:
                // Both dialogs get the current bit string so earlier choices show as selected; the
                // result arrives in onResult with which set to 1 or 2.
                ViewUtils.showSubjectOptional(this, subjectBits);
                break;
            case R.id.btnSexOrientation:
                ViewUtils.showSexOrientation(this, sexOrientationBits);
                break;
            case R.id.btnDone:
                AppUtils.hideKeyboard(this);
                // Without a network connection the press does nothing more: no validation, no
                // request.
                if (!AppUtils.checkNetwork(this)) return;

                if (facebookLogin) {
                    // Validation runs before the task is created, so an invalid form never
                    // replaces pendingRequest.
                    if (!validateForm()) return;

                    pendingRequest = new HttpRequestTask(this, new RequestStartListener() {
                        @Override
                        public void onStart() {
                            showProgress(getString(R.string.register_msg_registering) + "...", false);
                        }
                    }, (byte) 0);
                    // Outer response for `facebook_register`. The connection toast at the end
                    // appears unless the call was handled or a 406 produced a readable error
                    // message from handleErrorMessage.
                    pendingRequest.listener = new ResponseListener() {
                        @Override
                        public void onResponse(HttpResponse response, JSONObject result) {
                            boolean handled = false;
                            boolean isNetworkError = true;
                            hideProgress();
                            if (response != null) {
                                switch (response.statusCode) {
                                    case 200:
                                        // Only a 200 with result=true starts the second step: a
                                        // `facebook_auth` call with the same token and uid to
                                        // obtain a session token.
                                        if (result != null && result.optBoolean("result")) {
                                            if (AppUtils.checkNetwork(RegisterActivity.this)) {
                                                HttpRequestTask request = new HttpRequestTask(RegisterActivity.this, new RequestStartListener() {
                                                    @Override
                                                    public void onStart() {
                                                        showProgress(getString(R.string.fb_reg_login_progress) + "...", false);
                                                    }
                                                }, (byte) 0);
                                                // Inner response for `facebook_auth`. Every outcome
                                                // ends in finish(), so the screen closes whether
                                                // login succeeded or not.
                                                request.listener = new ResponseListener() {
                                                    @Override
                                                    public void onResponse(HttpResponse response, JSONObject result) {
                                                        boolean handled = false;
                                                        hideProgress();
                                                        if (response != null && result != null) {
                                                            switch (response.statusCode) {
                                                                case 200:
                                                                    if (result.optBoolean("result")) {
                                                                        JSONObject body = result.optJSONObject("body");
                                                                        if (body != null) {
                                                                            String token = JsonOptions.optString(body, "token");
                                                                            if (token != null && !token.isEmpty()) {
                                                                                // The token is handed on as a TextHolder event on
                                                                                // the default EventBus; a subscriber elsewhere is
                                                                                // expected to use it. An empty or missing token
                                                                                // shows the login-failed toast instead.
                                                                                EventBus.getDefault().post(new TextHolder(token));
                                                                            } else {
                                                                                // Error message
                                                                                AppUtils.showToast(RegisterActivity.this, R.string.error_login_fail_reg);
                                                                            }
                                                                        } else {
                                                                            // Error message
                                                                            AppUtils.showToast(RegisterActivity.this, R.string.error_user_not_exist_reg);
                                                                        }
                                                                    } else {
                                                                        AppUtils.showToast(RegisterActivity.this, R.string.error_unknown_login_again);
                                                                    }
                                                                    handled = true;
                                                                    break;
                                                                // A 406 counts as handled only when
                                                                // handleErrorMessage returns a message; otherwise
                                                                // the generic network-and-login toast appears below.
                                                                case 406:
                                                                    if (!result.optBoolean("result")) {
                                                                        String message = AppUtils.handleErrorMessage(RegisterActivity.this, result);
                                                                        if (message != null) {
                                                                            handled = true;
                                                                        }
                                                                    }

                                                                    break;

                                                            }
                                                        }

                                                        if (!handled) {
                                                            AppUtils.showToast(RegisterActivity.this, R.string.error_network_and_login);
                                                        }
                                                        finish();
                                                    }

                                                };
                                                // Arguments are token first, then uid, matching the
                                                // order used in `facebook_register`.
                                                RpcRequest rpcRequest = new RpcRequest("facebook_auth").addToArgs(facebookToken).addToArgs(facebookUid);
                                                request.start(rpcRequest);
                                            } else {
                                                AppUtils.showToast(RegisterActivity.this, R.string.error_network_and_login);
                                                finish();
                                            }
                                            // Marks the outer call handled so the connection toast
                                            // is not added on top of the login flow.
                                            handled = true;

                                        } else {
                                            AppUtils.showToast(RegisterActivity.this, R.string.unknown_error_fb_reg);
                                        }
                                        break;
                                    // Server-side rejection: if handleErrorMessage yields a
                                    // message, isNetworkError is cleared so the generic connection
                                    // toast is suppressed.
                                    case 406:
                                        if (result != null && !result.optBoolean("result")) {
                                            String message = AppUtils.handleErrorMessage(RegisterActivity.this, result);
                                            if (message != null) {
                                                isNetworkError = false;
                                            }
                                        }

                                        break;

                                }
                            }
                            if (!handled && isNetworkError) {
                                AppUtils.showToast(RegisterActivity.this, R.string.connection_problem);
                            }
                        }


                    };
                    // Each education entry is a pair of school id and join date, with the year
                    // padded to January 1st. For example, id 42 and year "2010" give ["42",
                    // "2010-01-01"]. The secondary school is always present because validation
                    // requires it.
                    ArrayList<String[]> educationItems = new ArrayList<>();
                    educationItems.add(new String[]{"" + secondarySchoolId, "" + secondarySchoolYearView.getText().toString() + "-01-01"});
                    // The university is optional: its pair is added only when a school was picked,
                    // and validateForm then also requires its year.
                    if (universityId != -1) {
                        educationItems.add(new String[]{universityId + "", "" + universityYearView.getText().toString() + "-01-01"});
                    }
                    String phoneNumber = phoneEdit.getText().toString();
                    // An empty phone field is sent as null instead of an empty string.
                    if (phoneNumber.isEmpty()) phoneNumber = null;

                    // Argument order matters to the server. Birthday comes from the key_date tag
                    // on birthdayView, not from its displayed text, and the optional profile
                    // fields are packed into one ProfileDetails as the last argument.
                    RpcRequest request = new RpcRequest("facebook_register")
                            .addToArgs(facebookToken)
                            .addToArgs(facebookUid)
                            .addToArgs(emailEdit.getText().toString())
                            .addToArgs(phoneNumber)
                            .addToArgs(getUserName().trim())
                            .addToArgs(getGender())
                            .addToArgs(birthdayView.getTag(R.id.key_date))
                            .addToArgs(educationItems)
                            .addToArgs(relationshipIndex)
                            .addToArgs(selfIntroEdit.getText().toString())
                            .addToArgs(bloodIndex)
                            .addToArgs(sexOrientationBits)
                            .addToArgs(subjectBits)
                            .addToArgs(buildRegistrationData());

                    pendingRequest.execute(request);
                } else {
                    if (!validateForm()) return;

                    pendingRequest = new HttpRequestTask(this, new RequestStartListener() {
                        @Override
                        public void onStart() {
                            showProgress(getString(R.string.register_msg_registering) + "...", false);
                        }
                    }, (byte) 0);
                    // Response for the plain `register` call. Any 200 with a non-null body counts
                    // as handled; a false result shows the server's own message text.
                    pendingRequest.listener = new ResponseListener() {
                        @Override
                        public void onResponse(HttpResponse response, JSONObject result) {
                            boolean handled = false;
                            boolean isNetworkError = true;
                            hideProgress();
                            if (response != null) {
                                switch (response.statusCode) {
                                    case 200:
                                        if (result != null) {
                                            handled = true;
                                            if (result.optBoolean("result")) {
                                                // OK
                                                DialogUtils.createOkDialog(RegisterActivity.this, false,
                                                        getString(R.string.registration_cofirmation_email_message),
                                                        getString(R.string.registration_cofirmation_email_dialog_title),
                                                        new DialogInterface.OnClickListener() {
                                                            @Override
                                                            public void onClick(DialogInterface dialog, int which) {
                                                                RegisterActivity.this.finish();
                                                            }
                                                        })
                                                        .show();
                                            } else {
                                                AppUtils.showToastText(RegisterActivity.this, result.optString("message"));
                                            }
                                        }

                                        break;
                                    // Same 406 handling as the `facebookLogin` path: a readable
                                    // error from handleErrorMessage suppresses the connection
                                    // toast.
                                    case 406:
                                        if (result != null && !result.optBoolean("result")) {
                                            String message = AppUtils.handleErrorMessage(RegisterActivity.this, result);
                                            if (message != null) {
                                                isNetworkError = false;
                                            }
                                        }

                                        break;

                                }
                            }
                            if (!handled && isNetworkError) {
                                AppUtils.showToast(RegisterActivity.this, R.string.connection_problem);
                            }
                        }


                    };
                    ArrayList<String[]> educationItems = new ArrayList<>();
                    educationItems.add(new String[]{"" + secondarySchoolId, "" + secondarySchoolYearView.getText().toString() + "-01-01"});
                    if (universityId != -1) {
                        educationItems.add(new String[]{universityId + "", "" + universityYearView.getText().toString() + "-01-01"});
                    }
                    String phoneNumber = phoneEdit.getText().toString();
                    if (phoneNumber.isEmpty()) phoneNumber = null;

                    // Same layout as `facebook_register`, except that email and password replace
                    // the token and uid at the front.
                    RpcRequest request = new RpcRequest("register")
                            .addToArgs(emailEdit.getText().toString())
                            .addToArgs(passwordEdit.getText().toString())
                            .addToArgs(phoneNumber)
                            .addToArgs(getUserName().trim())
                            .addToArgs(getGender())
                            .addToArgs(birthdayView.getTag(R.id.key_date))
                            .addToArgs(educationItems)
                            .addToArgs(relationshipIndex)
                            .addToArgs(selfIntroEdit.getText().toString())
                            .addToArgs(bloodIndex)
                            .addToArgs(sexOrientationBits)
                            .addToArgs(subjectBits)
                            .addToArgs(buildRegistrationData());

                    pendingRequest.execute(request);

                }
                break;
            case R.id.txtMale:
                setGender(true);
                break;
            case R.id.txtFemale:
                setGender(false);
                break;
            case R.id.txtSecondarySchoolYear:
                // The picker opens at 1999 when the field is empty or its text fails to parse;
                // otherwise it starts at the current value.
                int year = 1999;
                try {
                    String yearText = secondarySchoolYearView.getText().toString();
                    if (!yearText.isEmpty()) {
                        year = Integer.parseInt(yearText);
                    }
                } catch (NumberFormatException e) {
                }
                NumberPickerDialog.show(this, getString(R.string.register_hint_join_school_year), year,
                        new NumberPickListener() {
                            @Override
                            public void onCleared() {
                                // Clearing empties the label, which validateForm then reports as a
                                // required field.
                                secondarySchoolYearView.setText("");
                            }

                            @Override
                            public void onPicked(int number) {
                                secondarySchoolYearView.setText(String.valueOf(number));
                            }
                        },
                        this);
                break;
            case R.id.txtCollege:
                // The second argument picks the school type that comes back as KEY_SCHOOL_TYPE in
                // onActivityResult: 2 fills the secondary school and 3 the university.
                SchoolPickerActivity.launch(this, 2, true);
                break;
            case R.id.txtUniversity:
                SchoolPickerActivity.launch(this, 3, true);
                break;
            case R.id.txtRelationship:
                DialogUtils.createChoiceDialog(this, getString(R.string.relation_status), relationOptions, relationshipIndex, new IndexCallback() {
                    @Override
                    public void onIndex(int index) {
                        // The index is stored even when it is 0, so the request always carries the
                        // latest choice; only the label treats 0 as blank.
                        relationshipIndex = index;
                        if (index == 0) {
                            relationshipView.setText("");
                        } else {
                            relationshipView.setText(relationOptions[index]);
                        }
                    }
                }).show();
                break;
            case R.id.txtBlood:
                DialogUtils.createChoiceDialog(this, getString(R.string.profile_blood_type), bloodOptions, bloodIndex, new IndexCallback() {
                    @Override
                    public void onIndex(int index) {
                        bloodIndex = index;
                        if (index == 0) {
                            bloodView.setText("");
                        } else {
                            bloodView.setText(bloodOptions[index]);
                        }
                    }
                }).show();
                break;
            case R.id.txtOtherInfo:
                // Toggles the optional profile section and flips the arrow to match; hidden fields
                // keep their text and are still sent by buildRegistrationData.
                if (AppUtils.isViewVisible(otherInfoLayout)) {
                    otherInfoLayout.setVisibility(View.GONE);
                    otherInfoArrow.setImageResource(R.drawable.ic_arrow_down);
                } else {
                    otherInfoLayout.setVisibility(View.VISIBLE);
                    otherInfoArrow.setImageResource(R.drawable.ic_arrow_up);
                }
                break;
            case R.id.txtUniversityYear:
                // Same default and parsing rule as the secondary school year picker above.
                int uYear = 1999;
                try {
                    String yearText = universityYearView.getText().toString();
                    if (!yearText.isEmpty()) {
                        uYear = Integer.parseInt(yearText);
                    }
                } catch (NumberFormatException e) {

                }
                NumberPickerDialog.show(this, getString(R.string.register_hint_join_school_year), uYear, new NumberPickListener() {
                    @Override
                    public void onCleared() {
                        universityYearView.setText("");
                    }

                    @Override
                    public void onPicked(int number) {
                        universityYearView.setText(String.valueOf(number));
                    }
                }, this);
                break;
        }
    }

    /**
     * Raw text with no trimming; callers trim when sending and when checking for blank input.
     */
    private String getUserName() {
        return userNameEdit.getText().toString();
    }

    /**
     * Checks every rule and collects all errors rather than stopping at the first one, showing an
     * error icon next to each failing field. It returns true only when all pass; otherwise it
     * scrolls to the first failing section and shows a toast.
     */
    private boolean validateForm() {
        boolean valid = true;
        View firstErrorTarget = null;

        // All icons are hidden first so that icons from a previous attempt disappear once their
        // field is fixed.
        birthdayError.setVisibility(View.GONE);
        departmentError.setVisibility(View.GONE);
        emailError.setVisibility(View.GONE);
        passwordError.setVisibility(View.GONE);
        passwordRepeatError.setVisibility(View.GONE);
        secondarySchoolError.setVisibility(View.GONE);
        secondarySchoolYearError.setVisibility(View.GONE);
        universityError.setVisibility(View.GONE);
        universityYearError.setVisibility(View.GONE);
        userNameError.setVisibility(View.GONE);

        String pw = passwordEdit.getText().toString();
        String pwr = passwordRepeatEdit.getText().toString();
        String email = emailEdit.getText().toString();
        if (email.isEmpty()) {
            valid = false;
            showFieldError(emailError, getString(R.string.error_required_field));
            // firstErrorTarget keeps the first section header found, so the checks run top to
            // bottom: account, then info, then school, then the agreement.
            firstErrorTarget = firstErrorTarget(firstErrorTarget, R.id.titleAccount);
        } else if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            valid = false;
            showFieldError(emailError, getString(R.string.invalid_email));
            firstErrorTarget = firstErrorTarget(firstErrorTarget, R.id.titleAccount);
        }


        // The password checks apply only to the plain path; on the `facebookLogin` path both rows
        // are hidden and are not checked.
        if (!facebookLogin) {
            boolean pwEmpty = false;
            if (pw.isEmpty()) {
                valid = false;
                pwEmpty = true;
                showFieldError(passwordError, getString(R.string.error_required_field));
                firstErrorTarget = firstErrorTarget(firstErrorTarget, R.id.titleAccount);
            }
            boolean pwValid = true;
            // The format check is skipped for an empty password so the icon keeps the "required"
            // message instead of the format hint.
            if (!pwEmpty && !PasswordValidator.isValidPassword(pw)) {
                valid = false;
                pwValid = false;
                showFieldError(passwordError, getString(R.string.profile_hint_password));
                firstErrorTarget = firstErrorTarget(firstErrorTarget, R.id.titleAccount);
            }

            boolean rwEmpty = false;
            if (pwr.isEmpty()) {
                valid = false;
                rwEmpty = true;
                showFieldError(passwordRepeatError, getString(R.string.error_required_field));
                firstErrorTarget = firstErrorTarget(firstErrorTarget, R.id.titleAccount);
            }
            boolean rwValid = true;
            if (!rwEmpty && !PasswordValidator.isValidPassword(pwr)) {
                valid = false;
                rwValid = false;
                showFieldError(passwordRepeatError, getString(R.string.profile_hint_password));
                firstErrorTarget = firstErrorTarget(firstErrorTarget, R.id.titleAccount);
            }


            // The match check runs only when both entries are non-empty and well-formed. For
            // example, "abc12345" and "abc12346" would pass the earlier checks and then both show
            // the mismatch message, replacing the tap message set earlier on those icons.
            if (!pwEmpty && !rwEmpty && pwValid && rwValid && !pw.equals(pwr)) {
                valid = false;
                showFieldError(passwordError, getString(R.string.password_not_matched));
                showFieldError(passwordRepeatError, getString(R.string.password_not_matched));
                firstErrorTarget = firstErrorTarget(firstErrorTarget, R.id.titleAccount);
            }

        }


        // Whitespace-only input gets its own message: "" shows the required-field error, while "
        // " trims to empty and shows the no-empty-name error.
        if (getUserName().trim().isEmpty()) {
            if (getUserName().isEmpty()) {
                showFieldError(userNameError, getString(R.string.error_required_field));
            } else {
                showFieldError(userNameError, getString(R.string.error_no_empty_name));
            }
            firstErrorTarget = firstErrorTarget(firstErrorTarget, R.id.titleInfo);
            valid = false;
        }

        // Reads the date stored in the tag, not the label text. A missing tag gives null, which
        // matchesDateFormat rejects.
        String birthday = (String) birthdayView.getTag(R.id.key_date);
        String datePattern = "yyyy-MM-dd";
        String reDatePattern = "\\d{4}-\\d{2}-\\d{2}";

        if (!matchesDateFormat(birthday, datePattern, reDatePattern)) {
            showFieldError(birthdayError, getString(R.string.error_required_field));
            valid = false;
            firstErrorTarget = firstErrorTarget(firstErrorTarget, R.id.titleInfo);
        }

        if (secondarySchoolId < 0) {
            showFieldError(secondarySchoolError, getString(R.string.error_required_field));
            valid = false;
            firstErrorTarget = firstErrorTarget(firstErrorTarget, R.id.titleSchool);
        }

        String secondarySchoolYear = secondarySchoolYearView.getText().toString();
        if (secondarySchoolYear == null || secondarySchoolYear.isEmpty()) {
            showFieldError(secondarySchoolYearError, getString(R.string.error_required_field));
            valid = false;
            firstErrorTarget = firstErrorTarget(firstErrorTarget, R.id.titleSchool);
        }

        Long universityNumber = universityId;
        String universityYear = universityYearView.getText().toString();

        // The university group is all-or-nothing. If any of school, year or department is filled,
        // both school and year become required; the department itself is never required. For
        // example, a department of "Math" alone flags both the university and its year.
        if ((universityNumber != null && universityNumber != -1)
                || (universityYear != null && !universityYear.isEmpty())
                || !departmentEdit.getText().toString().isEmpty()) {
            if (universityNumber == null || universityNumber == -1) {
                valid = false;
                showFieldError(universityError, getString(R.string.error_required_field));
                firstErrorTarget = firstErrorTarget(firstErrorTarget, R.id.titleSchool);
            }
            if (universityYear == null || universityYear.isEmpty()) {
                valid = false;
                showFieldError(universityYearError, getString(R.string.error_required_field));
                firstErrorTarget = firstErrorTarget(firstErrorTarget, R.id.titleSchool);
            }
        }

        boolean agreeShowed = false;
        // The agreement box is checked only once everything else is valid, so the user first sees
        // field errors and only then the agreement warning.
        if (valid && !agreeCheckBox.isChecked()) {
            valid = false;
            agreeShowed = true;
            AppUtils.showToast(RegisterActivity.this, R.string.register_warn_check_agree_box);
            firstErrorTarget = firstErrorTarget(firstErrorTarget, R.id.sectionAgree);
        }


        if (!valid) {
            if (firstErrorTarget != null) {
                final View target = firstErrorTarget;
                // Posting the scroll to the main thread lets it run after the layout pass that the
                // visibility changes above trigger, so getTop reflects the final layout.
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        scrollView.smoothScrollTo(0, target != null ? target.getTop() : 0);
                    }
                });
            }
            // When the agreement toast was shown, the generic invalid-fields toast is skipped so
            // only one message appears.
            if (!agreeShowed) {
                AppUtils.showToast(this, R.string.has_invalid_fields);
            }
        }

        return valid;
    }

    /**
     * Returns the existing target when one is already set, so only the first failing section is
     * looked up and kept.
     */
    private View firstErrorTarget(View firstErrorTarget, int id) {
        if (null == firstErrorTarget)
            firstErrorTarget = findViewById(id);
        return firstErrorTarget;
    }


    /**
     * Any state other than female checked, including neither button checked, is sent as "male".
     */
    private String getGender() {
        if (femaleRadio.isChecked()) {
            return "female";
        } else {
            return "male";
        }
    }

    @Override
    public void onBackPressed() {
        // Back first dismisses the overlay if it is showing; only a second press leaves the
        // screen.
        if (AppUtils.isGroupVisible(overlayView)) {
            AppUtils.hideAndClearViews(overlayView);
        } else {
            AppUtils.hideKeyboard(this);
            super.onBackPressed();
        }
    }

    /**
     * Receives the multiple-choice result: which 1 is subjects, shown as a selected count, and 2
     * is sexual orientation, shown as joined labels. The bit string is stored for the request.
     */
    @Override
    public final void onResult(int which, String selection) {
        switch (which) {
            case 1:
                subjectBits = selection;
                ViewUtils.setSelectedCount(this, subjectView, subjectBits);
                break;
            case 2:
                sexOrientationBits = selection;
                // A selection with nothing set clears the label instead of showing an empty label
                // list.
                int count = MultipleChoiceDialog.countSelected(sexOrientationBits);
                if (count > 0) {
                    String label = DateAndLabelFormatter.formatSelectedLabels(this, sexOrientationBits);
                    sexOrientationView.setText(label);
                } else {
                    sexOrientationView.setText("");
                }
                break;
        }
    }

    /**
     * Packs the optional free-text fields, plus department, into one object sent as the last RPC
     * argument; empty fields go as empty strings, not null.
     */
    private ProfileDetails buildRegistrationData() {
        return new ProfileDetails(religionEdit.getText().toString(),
                clubEdit.getText().toString(),
                jointActivityEdit.getText().toString(),
                talentEdit.getText().toString(),
                hobbyEdit.getText().toString(),
                likeEdit.getText().toString(),
                hateEdit.getText().toString(),
                botheringEdit.getText().toString(),
                wantToBeEdit.getText().toString(),
                departmentEdit.getText().toString());
    }

    /**
     * Shows the icon and binds its tap to a toast with this message; a later call for the same
     * icon replaces the message.
     */
    private void showFieldError(View errIcon, final String message) {
        errIcon.setVisibility(View.VISIBLE);
        errIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.showToastText(RegisterActivity.this, message);
            }
        });
    }


    private static final int PICK_SCHOOL = 10;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed picks are ignored, so the previous school choice stays in place.
        if (resultCode == RESULT_OK) {
            if (requestCode == PICK_SCHOOL) {
                int type = data.getIntExtra("KEY_SCHOOL_TYPE", -1);
                // -1999 means nothing was picked; -1 means the choice was cleared
                long schoolId = data.getLongExtra("KEY_PICKED_SCHOOL_ID", -1999L);
                if (schoolId != -1999L) {
                    switch (type) {
                        case 2:
                            secondarySchoolId = schoolId;
                            if (schoolId == -1) {
                                collegeView.setText("");
                            } else {
                                // The label comes from FeedMessageCache; if the school is not
                                // cached, the id is still stored but the label keeps its old text.
                                School school = FeedMessageCache.getSchoolInfo(schoolId);
                                if (school != null) {
                                    collegeView.setText(ViewUtils.formatSchoolName(school));
                                }
                            }
                            break;
                        case 3:
                            // Same handling as the secondary school case, applied to the
                            // university id and label.
                            universityId = schoolId;
                            if (schoolId == -1) {
                                universityView.setText("");
                            } else {
                                School school = FeedMessageCache.getSchoolInfo(schoolId);
                                if (school != null) {
                                    universityView.setText(ViewUtils.formatSchoolName(school));
                                }
                            }
                            break;
                    }
                }
            }
        }
    }

    @Override
    public final Integer[] getInitialDateParts() {
        // Without a pending view an empty string is parsed, so the picker falls back to whatever
        // parseDateParts returns for no date.
        String dateTag = pendingDateView != null ? (String) pendingDateView.getTag(R.id.key_date) : "";
        return DateAndLabelFormatter.parseDateParts(dateTag);
    }

    @Override
    public final void onDatePicked(String s) {
        if (pendingDateView != null) {
            // The key_date_type tag selects how the picked date is written: 2001 (birthday) uses
            // the formatted-date helper and 2002 uses the plain text-with-tag helper. Other values
            // do nothing.
            Integer type = (Integer) pendingDateView.getTag(R.id.key_date_type);
            if (type != null) {
                switch (type) {
                    case 2001:
                        ViewUtils.setFormattedDate(this, pendingDateView, s);
                        break;
                    case 2002:
                        ViewUtils.setTextWithDateTag(pendingDateView, s);
                        break;
                }
            }
        }
    }

    @Override
    public final void onDateCleared() {
        if (pendingDateView != null) {
            Integer type = (Integer) pendingDateView.getTag(R.id.key_date_type);
            if (type != null) {
                switch (type) {
                    case 2001:
                        // Clearing passes an empty date through the same helper as picking, so the
                        // birthday tag no longer matches the yyyy-MM-dd check and validation flags
                        // it as required.
                        ViewUtils.setFormattedDate(this, pendingDateView, "");
                        break;
                    case 2002:
                        ViewUtils.setTextWithDateTag(pendingDateView, "");
                        break;
                }
            }
        }
    }
}

/*
 * Lets a user ask for a password reset by email and birthday. Tapping done checks the email
 * against Android's EMAIL_ADDRESS pattern, then checks that a birthday was picked, and sends a
 * forgot_password request only when both pass. The request's start listener shows progress, and
 * the response handler hides it. On success it opens an OK dialog; otherwise it lets
 * AppUtils.handleErrorMessage report the error, or falls back to a connection-problem toast.
 */
package es.fenralio.schoolmates.start;

import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Patterns;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import es.fenralio.R;
import es.fenralio.schoolmates.AppUtils;
import es.fenralio.schoolmates.DialogUtils;
import es.fenralio.schoolmates.base.PermissionActivity;
import es.fenralio.schoolmates.main.DateAndLabelFormatter;
import es.fenralio.schoolmates.network.HttpRequestTask;
import es.fenralio.schoolmates.network.HttpResponse;
import es.fenralio.schoolmates.network.RequestStartListener;
import es.fenralio.schoolmates.network.ResponseListener;
import es.fenralio.schoolmates.network.RpcRequest;
import es.fenralio.schoolmates.utils.DatePickerFragment;
import es.fenralio.schoolmates.utils.ImageSelectionListener;

import org.json.JSONObject;

/**
 * Sends the email and birthday to the server so it can send a password email. The birthday is set
 * only through onDatePicked.
 */
public class ForgetPasswordActivity extends PermissionActivity implements ImageSelectionListener  {

    private TextView birthdayView;
    private EditText emailView;

    /**
     * Empty until a date is picked; btnDone refuses to send while it is empty, and its text is
     * sent unchanged.
     */
    private String birthday = "";

    public ForgetPasswordActivity() {

    }

    /************************************************************************************/
    /******** OVERRIDE ******************************************************************/
    /************************************************************************************/

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        AppUtils.logActivityName(this);

        setContentView(R.layout.activity_forget_password);

        ((TextView)findViewById(R.id.txtTitle)).setText(getString(R.string.forget_password_title));

        birthdayView = (TextView)findViewById(R.id.txtBirthday);
        emailView    = (EditText)findViewById(R.id.txtEmail);
    }

    /**
     * Dispatches by view id: return finishes, the birthday field opens the date picker, and done
     * validates and sends.
     */
    public void onClick(View v) {

        switch(v.getId()) {

            case R.id.btnReturn:

                finish();
                break;

            case R.id.txtBirthday:

                DatePickerFragment dialog = new DatePickerFragment();
                // The tag datePicker names the fragment in the support fragment manager.
                dialog.show(getSupportFragmentManager(), "datePicker");

                break;

            case R.id.btnDone:

                boolean hasInfo = true;

                // The email is matched exactly as typed, with no trimming, so a trailing space
                // fails the check.
                if(!Patterns.EMAIL_ADDRESS.matcher(emailView.getText().toString()).matches()) {

                    hasInfo = false;

                    AppUtils.showToast(this, R.string.invalid_email);
                }
                else if(birthday.isEmpty()) {

                    // Reached only with a valid email, so at most one warning toast shows per tap.
                    hasInfo = false;

                    AppUtils.showToast(this, R.string.forgot_password_msg_enter_birthday);
                }

                if(hasInfo) {

                    final HttpRequestTask requestTask = new HttpRequestTask(this, new RequestStartListener() {
                        @Override
                        public void onStart() {
                            showProgress(getString(R.string.processing) + "...", false);
                        }
                    }, (byte) 0);

                    requestTask.listener = new ResponseListener() {

                        @Override
                        public void onResponse(HttpResponse response, JSONObject result) {

                            // Hidden first so that every outcome below, success or failure, clears
                            // the progress.
                            hideProgress();

                            if (response != null && result != null) {

                                // A missing or unreadable result key counts as failure.
                                if (result.optBoolean("result", false)) {

                                    DialogUtils.createOkDialog(ForgetPasswordActivity.this, false,
                                            getString(R.string.forget_password_email_sent), getString(R.string.forget_password),
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {

                                                    // Confirming the dialog closes the screen.
                                                    finish();
                                                }
                                            }).show();

                                    return;

                                } else if (AppUtils.handleErrorMessage(ForgetPasswordActivity.this, result) != null) {

                                    // A non-null return from handleErrorMessage is taken to mean
                                    // the error was already reported, so the generic toast is
                                    // skipped.
                                    return;
                                }
                            }

                            // Reached on a null response or result, or on a failure for which
                            // handleErrorMessage returned null.
                            AppUtils.showToast(ForgetPasswordActivity.this, R.string.connection_problem);
                        }
                    };

                    // Arguments: the email as typed, then the birthday text exactly as set by
                    // onDatePicked.
                    requestTask.execute(new RpcRequest("forgot_password").addToArgs(emailView.getText().toString()).addToArgs(birthday));
                }

                break;
        }
    }

    /************************************************************************************/
    /******** DATE PICKER ***************************************************************/
    /************************************************************************************/

    @Override
    public final Integer[] getInitialDateParts() {

        // Parses the current birthday text into date parts for the picker's starting date.
        return DateAndLabelFormatter.parseDateParts(birthday);
    }

    @Override
    public final void onDatePicked(String text) {

        this.birthday = text;

        // The label shows the same text that will be sent.
        birthdayView.setText(birthday);
    }

    /**
     * Clearing leaves the stored birthday and its label unchanged.
     */
    @Override
    public final void onDateCleared() {

    }
}

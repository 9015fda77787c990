/*
 * Holds the edit form's state between the host and two server requests. newInstance puts level and
 * resume into the arguments, onCreate reads them back, and onCreateView fills the form and wires
 * the buttons. The host writes schoolId and schoolView from the picker result, so a view must
 * exist before save runs. save and delete share progressListener, hideProgress, failed and close,
 * so both requests show the same progress, error handling and exit.
 */
package es.fenralio.schoolmates.main.profile;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import es.fenralio.R;
import es.fenralio.schoolmates.AppUtils;
import es.fenralio.schoolmates.DateFormats;
import es.fenralio.schoolmates.DialogUtils;
import es.fenralio.schoolmates.FeedMessageCache;
import es.fenralio.schoolmates.ViewUtils;
import es.fenralio.schoolmates.network.HttpRequestTask;
import es.fenralio.schoolmates.network.HttpResponse;
import es.fenralio.schoolmates.network.RequestStartListener;
import es.fenralio.schoolmates.network.ResponseListener;
import es.fenralio.schoolmates.network.RpcRequest;
import es.fenralio.schoolmates.school.SchoolPickerActivity;

import java.util.Date;

import org.json.JSONObject;

/**
 * Edits one school resume of a level (2 secondary school, 3 university) inside
 * UpdateProfileActivity's fragment_container. The school comes back from SchoolPickerActivity
 * through the host's onActivityResult (request 10), which writes schoolId and schoolView. Saving
 * sends add_school_resume [school_id, "yyyy-01-01"] for a new resume or update_school_resume
 * [resume_id, school_id, "yyyy-01-01"] for a shown one; deleting sends delete_school_resume
 * [resume_id]. The host hears of each success through SchoolResumeCallback and the fragment closes.
 */
public final class SchoolUpdateFragment extends Fragment {

    /**
     * Chooses the title and is passed to the school picker.
     */
    private int level;
    /**
     * Null means a new resume is being added; otherwise its id is sent by update and delete.
     */
    private SchoolResume resume;

    /**
     * The picked school, -1 while none is picked. Written by the host from the picker result.
     */
    public long schoolId = -1L;
    public TextView schoolView;
    private EditText yearEdit;

    public static SchoolUpdateFragment newInstance(int level, SchoolResume resume) {
        SchoolUpdateFragment fragment = new SchoolUpdateFragment();
        Bundle args = new Bundle();
        args.putInt("KEY_LEVEL", level);
        args.putSerializable("KEY_RESUME", resume);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read from the arguments, so a fragment recreated with its activity keeps them.
        level = getArguments().getInt("KEY_LEVEL");
        resume = (SchoolResume) getArguments().getSerializable("KEY_RESUME");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_school_update, container, false);
        ((TextView) view.findViewById(R.id.txtTitle)).setText(level == 3
                ? R.string.school_resume_university : R.string.school_resume_secondary_school);
        schoolView = (TextView) view.findViewById(R.id.txtSchool);
        yearEdit = (EditText) view.findViewById(R.id.txtSchoolYear);
        View deleteButton = view.findViewById(R.id.btnDelete);

        // The delete button only shows for a resume with a school, so delete(), which reads
        // resume.id, can only run for a shown resume.
        if (resume != null && resume.school != null) {
            schoolId = resume.school.id;
            schoolView.setText(ViewUtils.formatSchoolName(resume.school));
            if (resume.school_year != null) {
                // school_year is read as seconds since the epoch and turned into milliseconds for
                // Date, so 1262304000 is 2010-01-01 UTC.
                yearEdit.setText(DateFormats.gmtYearFormat.format(new Date(resume.school_year * 1000L)));
            }
            deleteButton.setVisibility(View.VISIBLE);
        } else {
            deleteButton.setVisibility(View.GONE);
        }

        schoolView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picked school returns through the host's onActivityResult, not this
                // fragment.
                SchoolPickerActivity.launch(getActivity(), level, false);
            }
        });
        view.findViewById(R.id.btnReturn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });
        view.findViewById(R.id.btnSave).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogUtils.createConfirmDialog(getActivity(), true,
                        getString(R.string.school_resume_delete) + "?",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                delete();
                            }
                        }).show();
            }
        });
        return view;
    }

    private void save() {
        String year = yearEdit.getText().toString().trim();
        // The school is checked before the year, so with neither given only the missing-school
        // toast appears.
        if (schoolId < 0) {
            AppUtils.showToast(getActivity(), R.string.school_resume_no_school);
            return;
        }
        // matches needs the whole trimmed string to be four digits: "2010" passes, "10" and
        // "2010a" fail.
        if (!year.matches("\\d{4}")) {
            AppUtils.showToast(getActivity(), R.string.school_resume_no_year);
            return;
        }
        // Kept final so the response handler picks the added or edited callback for the request
        // actually sent.
        final boolean adding = resume == null;
        RpcRequest request = adding ? new RpcRequest("add_school_resume")
                : new RpcRequest("update_school_resume").addToArgs(resume.id);
        request.addToArgs(schoolId).addToArgs(year + "-01-01");
        // Copies schoolId at send time, so the cache lookup uses the school that was sent even if
        // the host changes schoolId before the reply.
        final long pickedId = schoolId;
        HttpRequestTask task = new HttpRequestTask(getActivity(), false, progressListener);
        task.listener = new ResponseListener() {
            @Override
            public void onResponse(HttpResponse response, JSONObject json) {
                hideProgress();
                // body stays null when json is missing or result is false.
                JSONObject body = json != null && json.optBoolean("result") ? json.optJSONObject("body") : null;
                SchoolResume saved = SchoolResume.fromJson(body);
                // A reply without an id counts as a failure, as it cannot be edited or deleted
                // later.
                if (saved == null || saved.id == null) {
                    failed(response, json);
                    return;
                }
                // A reply without the school object is completed from the cached school list.
                if (saved.school == null) {
                    saved.school = FeedMessageCache.getSchoolInfo(pickedId);
                }
                // The instanceof check is also false when getActivity() is null after detaching,
                // so a late reply skips the callback.
                if (getActivity() instanceof SchoolResumeCallback) {
                    if (adding) {
                        ((SchoolResumeCallback) getActivity()).onSchoolResumeAdded(saved);
                    } else {
                        ((SchoolResumeCallback) getActivity()).onSchoolResumeEdited(saved);
                    }
                }
                close();
            }
        };
        task.start(request);
    }

    private void delete() {
        // Read before the request starts, so the callback reports the id that was deleted.
        final long resumeId = resume.id;
        HttpRequestTask task = new HttpRequestTask(getActivity(), false, progressListener);
        task.listener = new ResponseListener() {
            @Override
            public void onResponse(HttpResponse response, JSONObject json) {
                hideProgress();
                if (json == null || !json.optBoolean("result")) {
                    failed(response, json);
                    return;
                }
                if (getActivity() instanceof SchoolResumeCallback) {
                    ((SchoolResumeCallback) getActivity()).deleteSchoolResume(resumeId);
                }
                close();
            }
        };
        task.start(new RpcRequest("delete_school_resume").addToArgs(resumeId));
    }

    /**
     * Passed to each task as its start listener; progress only shows when the host is
     * UpdateProfileActivity.
     */
    private final RequestStartListener progressListener = new RequestStartListener() {
        @Override
        public void onStart() {
            if (getActivity() instanceof UpdateProfileActivity) {
                ((UpdateProfileActivity) getActivity()).showProgress(getString(R.string.update_profile_msg_saving) + "...", false);
            }
        }
    };

    private void hideProgress() {
        if (getActivity() instanceof UpdateProfileActivity) {
            ((UpdateProfileActivity) getActivity()).hideProgress();
        }
    }

    private void failed(HttpResponse response, JSONObject json) {
        // The generic toast shows only when handleErrorResponse returns null, and only while the
        // fragment is still added.
        if (isAdded() && AppUtils.handleErrorResponse(getActivity(), response, json) == null) {
            AppUtils.showToast(getActivity(), R.string.unable_to_save);
        }
    }

    private void close() {
        // A reply can arrive after the fragment is detached; the guard skips popping the back
        // stack then.
        if (isAdded()) {
            getFragmentManager().popBackStack();
        }
    }
}

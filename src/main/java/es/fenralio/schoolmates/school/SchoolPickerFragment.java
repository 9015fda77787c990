/*
 * Lets the user follow or unfollow a school from the local school list, depending on the isFollow
 * argument. newInstance packs the mode, the user id and the followed ids, and onCreate reads them
 * and loads every school, since schoolType stays -1. The first onResume replaces that list with a
 * search that excludes followed schools when following, or keeps only them when unfollowing. A tap
 * asks for confirmation and then sends the follow or unfollow request. On success it posts a
 * KeyedStamp for the user's school section and finishes the host activity; on failure it shows a
 * toast.
 */
package es.fenralio.schoolmates.school;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import de.greenrobot.event.EventBus;

import es.fenralio.R;
import es.fenralio.dao.SchoolDBData;
import es.fenralio.schoolmates.AppUtils;
import es.fenralio.schoolmates.DialogUtils;
import es.fenralio.schoolmates.base.BaseFragment;
import es.fenralio.schoolmates.main.profile.PagingCallback;
import es.fenralio.schoolmates.main.profile.ProfileAdapter;
import es.fenralio.schoolmates.model2.KeyedStamp;
import es.fenralio.schoolmates.network.RequestStartListener;
import es.fenralio.schoolmates.utils.IdListHolder;

import java.util.ArrayList;
import java.util.List;

public final class SchoolPickerFragment extends BaseFragment implements OnSchoolPickListener {

    private SchoolPickerAdapter adapter;
    /**
     * Never changed in this class, so every query uses levelCondition(-1), which matches any
     * non-null level.
     */
    private int schoolType = -1;
    private List<SchoolDBData> schoolList;
    private ArrayList<Long> followedIds;
    private boolean isFollow;
    private long userId;
    /**
     * Makes onResume run the initial search only once. Later resumes keep whatever results the
     * last search call left.
     */
    private boolean firstResume = true;

    public static SchoolPickerFragment newInstance(boolean isFollow, long uid,
            IdListHolder followedSchoolIds) {
        SchoolPickerFragment result = new SchoolPickerFragment();
        Bundle bundle = new Bundle();
        bundle.putBoolean("KEY_IS_FOLLOW", isFollow);
        bundle.putLong("KEY_UID", uid);
        bundle.putSerializable("KEY_FOLLOWED_IDS", followedSchoolIds);
        result.setArguments(bundle);
        return result;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isFollow = getArguments().getBoolean("KEY_IS_FOLLOW");
        // -1999 is the sentinel for a missing uid. The host activity is then finished and the rest
        // of setup is skipped, which leaves followedIds and schoolList unset.
        userId = getArguments().getLong("KEY_UID", -1999L);
        if (userId == -1999L) {
            getActivity().finish();
            return;
        }
        IdListHolder idListHolder = (IdListHolder) getArguments().getSerializable("KEY_FOLLOWED_IDS");
        // A holder with null ids becomes an empty list, so search always has a list to pass into
        // the id conditions.
        followedIds = idListHolder.ids == null ? new ArrayList<Long>() : idListHolder.ids;
        schoolList = SchoolQueries.loadSchools(schoolType);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_school_picker, container, false);
        ListView list = (ListView) view.findViewById(R.id.listView);
        // No recent schools, no id colouring and no none row are given. As a result, searchSchools
        // never adds a recent section here and -1 is never picked.
        adapter = new SchoolPickerAdapter(getActivity(), null, null, null, schoolList, false, this);
        list.setAdapter(adapter);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (firstResume) {
            // initialize the adapter with the full list
            search("", "FFFFFFFF", "FFFFFFFF", "FFFFFFFF",
                    "FFFFFFFF", "FFFFFFFF", "FFFFFFFF");
            firstResume = false;
        }
    }

    /**
     * 搜索学校
     */
    public void search(String searchText, String levelFilter, String genderFilter,
            String districtFilter, String modesFilter, String languageFilter, String religionFilter) {
        // When following, the followed ids go in as excludedSchoolIds. When unfollowing, they go in
        // as schoolIds.
        if (isFollow) {
            SchoolQueries.searchSchools(getActivity(), adapter, searchText, schoolType, null, followedIds,
                    levelFilter, genderFilter, districtFilter, modesFilter, languageFilter,
                    religionFilter);
        } else {
            SchoolQueries.searchSchools(getActivity(), adapter, searchText, schoolType, followedIds,
                    null, levelFilter, genderFilter, districtFilter, modesFilter, languageFilter,
                    religionFilter);
        }

    }

    @Override
    public void onSchoolPicked(final long dcnOfSchool) {
        // The dialog text is the follow or unfollow question followed by "?". The request starts
        // only when the confirm listener runs.
        DialogUtils.createConfirmDialog(getActivity(), true,
                (isFollow ? getString(R.string.want_to_follow) : getString(R.string.want_to_unfollow))
                        + "?", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (isFollow) {
                    // The RequestStartListener shows a progress dialog when the request starts,
                    // and both callbacks hide it.
                    AppUtils.followSchool(getActivity(), dcnOfSchool, new PagingCallback() {
                        @Override
                        public void onSuccess() {
                            hideProgress();
                            // Posts a KeyedStamp for the SCHOOL section and this user. It then
                            // finishes the host only if the fragment is still attached, because
                            // the reply can arrive after detach.
                            EventBus.getDefault().post(new KeyedStamp(ProfileAdapter.ProfileSection.SCHOOL, userId));
                            if (getActivity() != null) {
                                getActivity().finish();
                            }
                        }

                        @Override
                        public void onFailure() {
                            hideProgress();
                            if (getActivity() != null) {
                                // Failures in both follow and unfollow show this same message.
                                AppUtils.showToast(getActivity(), R.string.unable_to_follow_school);
                            }
                        }
                    }, new RequestStartListener() {
                        @Override
                        public void onStart() {
                            showProgress(getString(R.string.processing), true);
                        }
                    });
                } else {
                    // Same as the follow branch, with the same event, progress handling and
                    // failure message.
                    AppUtils.unfollowSchool(getActivity(), dcnOfSchool, new PagingCallback() {
                        @Override
                        public void onSuccess() {
                            hideProgress();
                            EventBus.getDefault().post(new KeyedStamp(ProfileAdapter.ProfileSection.SCHOOL, userId));
                            if (getActivity() != null) {
                                getActivity().finish();
                            }
                        }

                        @Override
                        public void onFailure() {
                            hideProgress();
                            if (getActivity() != null) {
                                AppUtils.showToast(getActivity(), R.string.unable_to_follow_school);
                            }
                        }
                    }, new RequestStartListener() {
                        @Override
                        public void onStart() {
                            showProgress(getString(R.string.processing), true);
                        }
                    });
                }
            }
        }).show();
    }
}

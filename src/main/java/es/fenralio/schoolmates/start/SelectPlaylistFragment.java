/*
 * Lets a new user pick playlists of schools to follow and sends the ids of the schools in the
 * picked playlists in one follow request. onCreate builds the ordered playlist list from the
 * catalog and preselects some entries from the arguments. onCreateView draws one row per playlist,
 * keeping each checkbox at the same index in checkBoxes, and the Done handler reads the ticks from
 * those views. Tapping a playlist's name or its school list reports the playlist id to the host
 * instead of toggling the tick. The host activity, if it implements FollowSchoolListener, is told
 * when following finishes or is skipped.
 */
package es.fenralio.schoolmates.start;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import es.fenralio.R;
import es.fenralio.dao.SchoolDBData;
import es.fenralio.schoolmates.AppUtils;
import es.fenralio.schoolmates.FeedMessageCache;
import es.fenralio.schoolmates.LocaleUtils;
import es.fenralio.schoolmates.base.BaseFragment;
import es.fenralio.schoolmates.network.HttpRequestTask;
import es.fenralio.schoolmates.network.HttpResponse;
import es.fenralio.schoolmates.network.RequestStartListener;
import es.fenralio.schoolmates.network.ResponseListener;
import es.fenralio.schoolmates.network.RpcRequest;
import es.fenralio.schoolmates.playlist.Playlist;
import es.fenralio.schoolmates.playlist.PlaylistCatalog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

public final class SelectPlaylistFragment extends BaseFragment {
    FollowSchoolListener listener;
    private String token;
    /**
     * submitting blocks repeated Done taps while a follow request is in flight; isFacebook is only
     * passed back to the listener.
     */
    boolean isFacebook, submitting = false;
    private boolean hasUniversity;
    private View doneButton;
    /**
     * Same order and length as playlists; the Done handler reads each tick from these views.
     */
    private View[] checkBoxes;
    private int[] collegeDistricts;
    private List<Playlist> playlists;

    public static SelectPlaylistFragment newInstance(String token, boolean isFacebook, int[] collegeDistrict, boolean hasUniversity) {
        SelectPlaylistFragment fragment = new SelectPlaylistFragment();
        Bundle b = new Bundle();
        b.putString("KEY_TOKEN", token);
        b.putBoolean("KEY_IS_FACEBOOK", isFacebook);
        b.putIntArray("KEY_COLLEGE_DISTRICTS", collegeDistrict);
        b.putBoolean("KEY_HAS_UNIVERSITY", hasUniversity);
        fragment.setArguments(b);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity != null && activity instanceof FollowSchoolListener) {
            listener = (FollowSchoolListener) activity;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle b = getArguments();
        token = b.getString("KEY_TOKEN");
        isFacebook = b.getBoolean("KEY_IS_FACEBOOK");
        hasUniversity = b.getBoolean("KEY_HAS_UNIVERSITY");
        collegeDistricts = b.getIntArray("KEY_COLLEGE_DISTRICTS");

        // The new list is a shallow copy, so resetting selected changes the Playlist objects held
        // by the catalog itself.
        playlists = new ArrayList<>(Arrays.asList(PlaylistCatalog.allCategories));
        for (Playlist p : playlists) {
            p.selected = false;
        }

        // Index 3 is removed before index 0, because removing index 0 first would shift the list
        // and drop the entry that was at index 4. The catalog must hold at least four entries.
        playlists.remove(3);
        playlists.remove(0);

        ArrayList<Playlist> local = new ArrayList<>();
        for (Playlist p : playlists) {
            if (p.districtIds != null) {
                // A playlist is local when any of its district ids appears in collegeDistricts;
                // the array must be non-null whenever some playlist has district ids.
                for (int dis : collegeDistricts) {
                    if (p.districtIds.contains(dis)) {
                        local.add(p);
                        break;
                    }
                }
            }
        }

        // With a university, the playlist with id 3 is moved to the front and ticked.
        if (hasUniversity) {
            Playlist uni = null;
            for (Playlist p : playlists) {
                if (p.id == 3) {
                    uni = p;
                    break;
                }
            }
            if (uni != null) {
                playlists.remove(uni);
                playlists.add(0, uni);
                uni.selected = true;
            }
        }

        // Each local playlist is inserted at index 0 in turn, so the locals end up ahead of the
        // university playlist in reverse order: locals A then B give B, A, university, then the
        // rest.
        for (Playlist p : local) {
            playlists.remove(p);
            playlists.add(0, p);
            p.selected = true;
        }

        // The playlist with id 2 is preselected and always goes first

        Playlist priPlaylist = null;
        for (Playlist p : playlists) {
            if (p.id == 2) {
                priPlaylist = p;
                priPlaylist.selected = true;
                break;
            }
        }
        // Moved to the front last, so it lands ahead of both the locals and the university
        // playlist.
        if (priPlaylist != null) {
            playlists.remove(priPlaylist);
            playlists.add(0, priPlaylist);
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_select_playlist, container, false);

        doneButton = v.findViewById(R.id.btnDone);
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Returns without doing anything while a request is in flight, when there is no
                // network, or when the fragment is no longer added.
                if (submitting) {
                    return;
                }
                if (!AppUtils.checkNetwork(getActivity())) {
                    return;
                }
                if (!isAdded()) {
                    return;
                }

                submitting = true;

                // Collects the ids of every school in each ticked playlist, judged by the row's
                // view state rather than Playlist.selected. The contains check sends a school
                // found in several ticked playlists only once.
                ArrayList<Long> selectedId = new ArrayList<>();
                for (int i = 0; i < playlists.size(); i++) {
                    if (checkBoxes[i].isSelected()) {
                        Playlist item = playlists.get(i);
                        // Passes null as the last argument here, unlike the 20 used for each row's
                        // preview list.
                        List<SchoolDBData> schools = FeedMessageCache.searchSchools(getActivity(), item, null);
                        for (SchoolDBData school : schools) {
                            Long sid = school.getId();
                            if (!selectedId.contains(sid)) {
                                selectedId.add(sid);
                            }
                        }
                    }
                }

                // With no schools found, the listener is told right away and no request is sent.
                if (selectedId.isEmpty()) {
                    if (listener != null) {
                        listener.onFollowResult(isFacebook);
                    }
                } else {
                    final HttpRequestTask followTask = new HttpRequestTask(getActivity(), new RequestStartListener() {
                        @Override
                        public void onStart() {
                            showProgress(getString(R.string.processing) + "...", false);
                        }
                    }, token);
                    followTask.listener = new ResponseListener() {
                        @Override
                        public void onResponse(HttpResponse resp, JSONObject result) {
                            // Cleared first, so that after a failed request Done can be tapped
                            // again.
                            submitting = false;
                            hideProgress();
                            if (isAdded()) {
                                if (resp != null && result != null && result.optBoolean("result")) {
                                    if (listener != null) {
                                        listener.onFollowResult(isFacebook);
                                    }
                                } else {
                                    AppUtils.showToast(getActivity(), R.string.connection_problem);
                                }
                            }
                        }
                    };
                    followTask.execute(new RpcRequest("follow_schools").addToArgs(selectedId));
                }
            }
        });

        TextView txtTitle = (TextView) v.findViewById(R.id.txtTitle);
        txtTitle.setText(getString(R.string.follow_schools));

        ViewGroup playlistLayout = (ViewGroup) v.findViewById(R.id.layoutPlayList);
        checkBoxes = new View[playlists.size()];

        // Each row stores its checkbox at the list index, so the Done handler can match views to
        // playlists.
        for (int i = 0; i < playlists.size(); i++) {
            final Playlist item = playlists.get(i);
            View itemView = inflater.inflate(R.layout.item_first_playlist, playlistLayout, false);

            View.OnClickListener openPlaylistListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (null != listener) {
                        // The playlist id is narrowed to int for the listener.
                        listener.onPlaylistSelected((int) item.id);
                    }
                }
            };

            View checkBox = itemView.findViewById(R.id.checkbox);
            checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Toggling changes only the view; Done reads this state when it is tapped.
                    view.setSelected(!view.isSelected());
                }
            });
            checkBoxes[i] = checkBox;

            ImageView imgIcon = (ImageView) itemView.findViewById(R.id.imgIcon);
            imgIcon.setImageResource(item.iconResId);

            TextView txtName = (TextView) itemView.findViewById(R.id.txtPlayListName);
            txtName.setText(LocaleUtils.isChinese() ? item.chineseName : item.englishName);
            txtName.setOnClickListener(openPlaylistListener);

            TextView txtSchoolList = (TextView) itemView.findViewById(R.id.txtSchoolList);
            txtSchoolList.setOnClickListener(openPlaylistListener);
            // The preview puts one school per line, as the short name in brackets followed by the
            // Chinese or English name depending on the locale. Null entries are skipped, and j
            // adds a newline only between entries, so two schools give two lines with no trailing
            // newline.
            List<SchoolDBData> schools = FeedMessageCache.searchSchools(getActivity(), item, 20);
            String schoolList = "";
            int j = 0;
            for (SchoolDBData school : schools) {
                if (school != null) {
                    if (j > 0) {
                        schoolList += "\n";
                    }
                    schoolList += "[" + school.getShort_name() + "] " +
                            (LocaleUtils.isChinese() ? school.getChinese_name() : school.getEnglish_name());
                    j++;
                }
            }
            txtSchoolList.setText(schoolList);

            // The initial tick comes from the preselection made in onCreate.
            checkBox.setSelected(item.selected);

            playlistLayout.addView(itemView);
        }


        return v;
    }


}

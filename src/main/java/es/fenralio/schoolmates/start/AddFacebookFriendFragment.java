/*
 * Pages through the user's Facebook friends from the server, 25 at a time, lets the user tick any
 * of them and sends the ticked ids in one add request. onResume triggers the first page load.
 * loadPage appends each response to the shared friends list and then calls showPage, which
 * rebuilds the visible rows from that cache. The Next button either redraws a page already cached
 * or asks for another, and the loading flag keeps only one page request outstanding. The host
 * activity, if it implements AddFriendListener, is told when adding finishes or is skipped.
 */
package es.fenralio.schoolmates.start;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import es.fenralio.R;
import es.fenralio.schoolmates.AppUtils;
import es.fenralio.schoolmates.base.BaseFragment;
import es.fenralio.schoolmates.main.ImageUtils;
import es.fenralio.schoolmates.main.profile.UserInfo;
import es.fenralio.schoolmates.network.HttpRequestTask;
import es.fenralio.schoolmates.network.HttpResponse;
import es.fenralio.schoolmates.network.RequestStartListener;
import es.fenralio.schoolmates.network.ResponseListener;
import es.fenralio.schoolmates.network.RpcRequest;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public final class AddFacebookFriendFragment extends BaseFragment {
    /**
     * Set only when the host activity implements AddFriendListener and null otherwise, so every
     * call on it is null-checked.
     */
    AddFriendListener listener;
    private String token;
    private TextView indicatorText;
    private ScrollView scrollLayout;
    private ViewGroup friendListLayout;
    private View doneButton;
    private View nextButton, prevButton;
    /**
     * Rows per page; it is also sent as the page size of each request and used to slice the cached
     * list.
     */
    private final int pageSize = 25;
    /**
     * currentPage 0 means no page has been shown yet; totalPages stays -1 until a response shows
     * that the last page has been reached.
     */
    private int currentPage = 0, totalPages = -1;
    /**
     * Parallel to friends: index i holds whether friends[i] is ticked, so ticks survive moving
     * between pages.
     */
    private ArrayList<Boolean> checkedStates = new ArrayList<>();
    ArrayList<UserInfo> friends = new ArrayList<>();
    /**
     * loading is true while a page request is outstanding; firstLoad makes onResume fetch page 1
     * only once.
     */
    private boolean loading = false, firstLoad = true;

    public AddFacebookFriendFragment() {
    }

    /**
     * onCreate reads the token back from these arguments; a fragment built without this factory
     * has null arguments, and onCreate then throws.
     */
    public static AddFacebookFriendFragment newInstance(String token) {
        AddFacebookFriendFragment fragment = new AddFacebookFriendFragment();
        Bundle args = new Bundle();
        args.putString("KEY_TOKEN", token);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity != null && activity instanceof AddFriendListener) {
            listener = (AddFriendListener) activity;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        token = args.getString("KEY_TOKEN");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_add_facebook_friend, container, false);

        scrollLayout = (ScrollView) v.findViewById(R.id.layoutScroll);

        TextView txtTitle = (TextView) v.findViewById(R.id.txtTitle);
        txtTitle.setText(getString(R.string.add_facebook_friends));

        indicatorText = (TextView) v.findViewById(R.id.txtIndicator);
        indicatorText.setVisibility(View.GONE);

        doneButton = v.findViewById(R.id.btnDone);
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Gathers the uid of every ticked friend by its index in the cached list, across
                // all pages loaded so far.
                ArrayList<Long> selectedId = new ArrayList<>();
                for (int i = 0; i < checkedStates.size(); i++) {
                    if (!checkedStates.get(i)) {
                        continue;
                    }
                    UserInfo friend = friends.get(i);
                    selectedId.add(friend.uid);
                }

                // With nothing ticked, no request is made and the listener is told straight away.
                if (selectedId.isEmpty()) {
                    if (listener != null) {
                        listener.onFriendsAdded();
                    }
                } else {
                    final HttpRequestTask addTask = new HttpRequestTask(getActivity(), new RequestStartListener() {
                        @Override
                        public void onStart() {
                            showProgress(getString(R.string.adding_friend) + "...", false);
                        }
                    }, token);
                    addTask.listener = new ResponseListener() {
                        @Override
                        public void onResponse(HttpResponse resp, JSONObject result) {
                            hideProgress();
                            // The response can arrive after the fragment has left its activity, so
                            // the UI and listener are touched only while it is still added.
                            if (isAdded()) {
                                if (resp != null && result != null && result.optBoolean("result")) {
                                    if (listener != null) {
                                        listener.onFriendsAdded();
                                    }
                                } else {
                                    AppUtils.showToast(getActivity(), R.string.connection_problem);
                                }
                            }
                        }
                    };
                    addTask.execute(new RpcRequest("add_friends").addToArgs(selectedId));
                }
            }
        });

        friendListLayout = (ViewGroup) v.findViewById(R.id.layoutFriendList);


        prevButton = v.findViewById(R.id.btnPrev);
        prevButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (loading) {
                    return;
                }

                if (currentPage > 1) {
                    showPage(currentPage - 1);
                }
            }
        });
        prevButton.setEnabled(false);

        nextButton = v.findViewById(R.id.btnNext);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (loading) {
                    return;
                }
                int nextP = currentPage + 1;
                // When the last page is known, Next only moves within it. Otherwise tp counts the
                // full pages already cached: with 50 friends cached, currentPage 1 shows page 2
                // from the cache, and currentPage 2 requests page 3.
                if (totalPages != -1) {
                    if (currentPage < totalPages) {
                        showPage(currentPage + 1);
                    }
                } else {
                    int tp = friends.size() / pageSize;
                    if (nextP <= tp) {
                        showPage(currentPage + 1);
                    } else {
                        loadPage(currentPage + 1);
                    }
                }
            }
        });
        nextButton.setEnabled(false);

        // When the view is rebuilt after a page was already shown, the page is redrawn from the
        // cached list instead of being fetched again.
        if (currentPage > 0) {
            showPage(currentPage);
        }

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();

        // onResume runs on every return to the fragment; the flag limits the automatic fetch to
        // the first return.
        if (firstLoad) {
            firstLoad = false;
            loadPage(currentPage + 1);
        }
    }

    private void loadPage(final int page) {
        if (loading) {
            return;
        }

        // Without an activity or a network nothing is sent and loading stays false, so a later
        // Next tap can try again.
        if (getActivity() != null && AppUtils.checkNetwork(getActivity())) {
            loading = true;

            final HttpRequestTask pageTask = new HttpRequestTask(getActivity(), new RequestStartListener() {
                @Override
                public void onStart() {
                    showProgress(getString(R.string.finding_fb_friend) + "...", false);
                }
            }, token);

            pageTask.listener = new ResponseListener() {
                @Override
                public void onResponse(HttpResponse resp, JSONObject result) {
                    hideProgress();
                    // Cleared on success, on failure and while detached, so Next can retry after an error.
                    loading = false;
                    if (isAdded()) {
                        boolean success = false;
                        // The body must be an array whose element 0 is the array of user objects;
                        // element 1, when present, is the total friend count.
                        if (resp != null && result != null && result.optBoolean("result") && result.optJSONArray("body") != null
                                && result.optJSONArray("body").optJSONArray(0) != null) {
                            success = true;
                            JSONArray ar = result.optJSONArray("body");
                            JSONArray arUserInfo = ar.optJSONArray(0);
                            // A missing count stays 0, which makes the first page loaded also the
                            // last.
                            long count = 0;
                            if (ar.length() >= 2) {
                                count = ar.optLong(1);
                            }

                            for (int i = 0; i < arUserInfo.length(); i++) {
                                JSONObject user = arUserInfo.optJSONObject(i);
                                UserInfo u = UserInfo.fromJson(user);
                                // Users that fail to parse are skipped; each kept user gets an
                                // unticked entry, so both lists stay the same length.
                                if (null != u) {
                                    friends.add(u);
                                    checkedStates.add(false);
                                }
                            }

                            // Marks the last page once the requested page reaches the total. With
                            // a count of 60, page 2 covers 50 and page 3 covers 75, so totalPages
                            // becomes 3.
                            if (page * pageSize >= count) {
                                totalPages = currentPage + 1;
                            }
                            // Shows the page just appended, which also advances currentPage and
                            // updates the buttons.
                            showPage(currentPage + 1);
                        }
                        if (!success && getActivity() != null) {
                            AppUtils.showToast(getActivity(), R.string.connection_problem);
                        }
                    }
                }
            };

            // The arguments are the 1-based page number followed by the page size.
            pageTask.start(new RpcRequest("page_user_facebook_friends")
                    .addToArgs(page)
                    .addToArgs(pageSize));
        }
    }

    /**
     * Rebuilds the rows for a 1-based page from the cached friends without any request, then
     * records that page as currentPage.
     */
    public void showPage(int page) {
        if (getActivity() == null) {
            return;
        }

        // Slice bounds: page 3 with 55 cached friends gives si 50 and ei 55; a page past the cache
        // gives ei no greater than si, and so no rows.
        int si = (page - 1) * pageSize, ei = Math.min(page * pageSize, friends.size());

        friendListLayout.removeAllViews();
        scrollLayout.scrollTo(0, 0);

        for (int i = si; i < ei; i++) {
            final int position = i;
            final UserInfo user = friends.get(i);

            View v = LayoutInflater.from(getActivity()).inflate(R.layout.item_first_add_friend, friendListLayout, false);
            ImageView imgAvatar = (ImageView) v.findViewById(R.id.imgAvatar);

            TextView txtName = (TextView) v.findViewById(R.id.txtName);
            txtName.setText(user.name);

            View checkBox = v.findViewById(R.id.checkbox);
            // position is the absolute index in friends, so the tick is stored against the right
            // friend whichever page is shown.
            checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    boolean wasSelected = view.isSelected();
                    view.setSelected(!wasSelected);
                    checkedStates.set(position, !wasSelected);
                }
            });
            // Restores the tick saved earlier for this friend.
            checkBox.setSelected(checkedStates.get(i));


            friendListLayout.addView(v);

            ImageUtils.displayAvatar(ImageUtils.buildHttpUrl(user.avatar_host, user.avatar_url), imgAvatar, true, R.drawable.ic_avatar_social);
        }

        // An empty slice, such as a page that returned no users, shows the no-more message instead
        // of rows.
        if (ei - si <= 0) {
            indicatorText.setText(getString(R.string.no_more_2));
            indicatorText.setVisibility(View.VISIBLE);
        } else {
            indicatorText.setVisibility(View.GONE);
        }

        this.currentPage = page;

        prevButton.setEnabled(this.currentPage > 1);
        // Next stays enabled while the page count is unknown, so the user can keep asking for
        // more.
        nextButton.setEnabled(totalPages < 0 || currentPage < totalPages);
    }
}

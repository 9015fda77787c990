/*
 * Feeds a ListView for one user's profile screen that switches between posts, bookmarks, user
 * lists, followed schools and profile details. Each section owns a list in sectionItems, kept in
 * the same order as sections, and currentSection with currentItems picks the one drawn; rows 0 and
 * 1 are always drawn as spacers. A shared footer view carries a FooterInfo tag with page counters
 * and per-section load states. Tapping the footer or scrolling to the end sends the next page
 * request through HttpRequestTask with a page callback, which appends to sectionItems and resets
 * the footer. The scroll listener also moves floatView so it follows the list.
 */
package es.fenralio.schoolmates.main.profile;

import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;

import de.greenrobot.event.EventBus;

import es.fenralio.R;
import es.fenralio.schoolmates.AppUtils;
import es.fenralio.schoolmates.DateFormats;
import es.fenralio.schoolmates.DialogUtils;
import es.fenralio.schoolmates.LocaleUtils;
import es.fenralio.schoolmates.SchoolmatesApi;
import es.fenralio.schoolmates.main.DateAndLabelFormatter;
import es.fenralio.schoolmates.main.ProfileActions;
import es.fenralio.schoolmates.main.UserViewHolder;
import es.fenralio.schoolmates.main.post.Post;
import es.fenralio.schoolmates.main.post.PostTypeUtils;
import es.fenralio.schoolmates.main.post.PostViewHolder;
import es.fenralio.schoolmates.model2.Blank;
import es.fenralio.schoolmates.network.HttpRequestTask;
import es.fenralio.schoolmates.network.RpcRequest;
import es.fenralio.schoolmates.school.FollowUnFollowActivity;
import es.fenralio.schoolmates.utils.ActionCallback;
import es.fenralio.schoolmates.utils.AudioPlayer;
import es.fenralio.schoolmates.utils.MyTabPageIndicator;
import es.fenralio.schoolmates.utils.ToggleCallback;
import es.fenralio.schoolmates.video.VideoManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Items are untyped because sections store different row models: Post, UserInfo or School.
 * USER_INFO rows are drawn from profile, not from their item.
 */
public final class ProfileAdapter extends ArrayAdapter<Object> {
    private final String logTag = getClass().getSimpleName();

    private final VideoManager videoManager;
    public final ListView listView;
    /**
     * The page callbacks write tabTitles by section index, so its order has to match sections.
     */
    final MyTabPageIndicator tabIndicator;
    /**
     * Chosen section; getView and both paging listeners branch on it. It must match currentItems,
     * or getView casts items to the wrong model.
     */
    public ProfileSection currentSection;
    /**
     * User whose profile is shown. Its uid goes into the paging requests, and its flags decide the
     * school header and which detail rows appear.
     */
    UserInfo profile;
    public final ProfileActivity activity;
    public final ArrayList<ProfileSection> sections;
    /**
     * One list per entry of sections, in the same order. Callbacks append to these lists in place,
     * and resetSection replaces the BLOCKED and SCHOOL lists.
     */
    public final ArrayList<List<Object>> sectionItems;
    /**
     * List from sectionItems that getCount and getItem read.
     */
    public List<Object> currentItems;
    private AudioPlayer audioPlayer;
    /**
     * Its tag must hold a FooterInfo before any load starts, since listeners and callbacks cast
     * getTag() unchecked. For POST, BOOKMARK and SCHOOL, its clickable flag also serves as the
     * guard against a second load.
     */
    public final TextView footerView;
    private View profileTopView;
    /**
     * Its layout params must be RelativeLayout.LayoutParams, because onScroll casts them.
     */
    public View floatView;
    private final ToggleCallback toggleCallback;

    public static String pendingAvatarPath;

    public ProfileAdapter(final ProfileActivity activity, AudioPlayer audioPlayer,
                          ArrayList<ProfileSection> sections, ListView listView,
                          final TextView footerView, ArrayList<List<Object>> sectionItems,
                          UserInfo profile, MyTabPageIndicator tabIndicator,
                          View floatView, View profileTopView, VideoManager videoManager, ToggleCallback toggleCallback) {
        super(activity, -1);
        this.audioPlayer = audioPlayer;
        this.videoManager = videoManager;
        this.toggleCallback = toggleCallback;
        new StringBuilder("float_profile height = ").append(floatView.getHeight());
        new StringBuilder("profile_top_view height = ").append(profileTopView.getHeight());
        this.profileTopView = profileTopView;
        this.profile = profile;
        this.activity = activity;
        this.sections = sections;
        this.sectionItems = sectionItems;
        this.listView = listView;
        this.floatView = floatView;
        this.tabIndicator = tabIndicator;

        // The first section is shown first, so sections and sectionItems each need at least one
        // entry.
        currentSection = sections.get(0);
        currentItems = sectionItems.get(0);
        this.footerView = footerView;
        this.footerView.setClickable(true);
        // A tap asks for the shown section's counter plus one. The callback advances the counter
        // only after a good reply, so a failed page is asked for again.
        this.footerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (currentSection) {
                    case POST:
                        // Clickable is cleared before sending, so a second tap cannot resend the
                        // same page until the callback sets it again.
                        if (footerView.isClickable()) {
                            footerView.setClickable(false);
                            footerView.setText(activity.getString(R.string.loading));

                            final long page = ((FooterInfo) footerView.getTag()).pagePost + 1;
                            HttpRequestTask task = new HttpRequestTask(activity, false, null);
                            task.listener = new PostPageCallback(ProfileAdapter.this, page);
                            // Args are page, page size 10 and the profile's uid. PostPageCallback
                            // uses the same 10 in its end check.
                            task.start(new RpcRequest("page_user_posts")
                                    .addToArgs(page)
                                    .addToArgs(10)
                                    .addToArgs(ProfileAdapter.this.profile.uid));
                        }
                        break;

                    case BOOKMARK:
                        if (footerView.isClickable()) {
                            footerView.setClickable(false);
                            footerView.setText(activity.getString(R.string.loading));
                            final long page = ((FooterInfo) footerView.getTag()).pageBookmark + 1;
                            HttpRequestTask task = new HttpRequestTask(activity, false, null);
                            task.listener = new BookmarkPageCallback(ProfileAdapter.this, page);
                            // Only page and page size 10 are sent; no uid is passed for bookmarks.
                            task.start(new RpcRequest("page_commented_posts")
                                    .addToArgs(page)
                                    .addToArgs(10));
                        }
                        break;
                    case FRIEND:
                    case FOLLOWER:
                    case FOLLOWING:
                    case BLOCKED:
                        ProfileSection type = currentSection;
                        new StringBuilder("grab more profile for the type ").append(type.name());

                        // The four user-list sections guard on loadingMore instead of clickable.
                        // UserListPageCallback clears it after every reply, good or bad.
                        if (!loadingMore) {
                            loadingMore = true;

                            footerView.setClickable(false);
                            footerView.setVisibility(View.VISIBLE);
                            footerView.setText(R.string.loading);

                            final FooterInfo fi = (FooterInfo) footerView.getTag();

                            // Every user list uses page size 5, the size UserListPageCallback
                            // checks against.
                            RpcRequest req;
                            long page;
                            if (type == ProfileSection.FOLLOWER) {
                                page = fi.pageFollower + 1;
                                req = new RpcRequest("page_user_followers")
                                        .addToArgs(page).addToArgs(5).addToArgs(ProfileAdapter.this.profile.uid);
                            } else if (type == ProfileSection.FOLLOWING) {
                                page = fi.pageFollowing + 1;
                                req = new RpcRequest("page_following_users")
                                        .addToArgs(page).addToArgs(5).addToArgs(ProfileAdapter.this.profile.uid);
                            } else if (type == ProfileSection.FRIEND) {
                                page = fi.pageFriend + 1;
                                req = new RpcRequest("page_friends")
                                        .addToArgs(page).addToArgs(5).addToArgs(ProfileAdapter.this.profile.uid);
                            } else {
                                // BLOCKED is the remaining case, and its request carries no uid.
                                page = fi.pageBlocked + 1;
                                req = new RpcRequest("page_blocked_users")
                                        .addToArgs(page).addToArgs(5);
                            }

                            HttpRequestTask task = new HttpRequestTask(activity, false, null);
                            task.listener = new UserListPageCallback(ProfileAdapter.this, type, page);
                            task.start(req);
                        }

                        break;

                    case SCHOOL:
                        if (footerView.isClickable()) {
                            footerView.setClickable(false);
                            footerView.setText(activity.getString(R.string.loading));

                            final long page = ((FooterInfo) footerView.getTag()).pageSchool + 1;
                            HttpRequestTask task = new HttpRequestTask(activity, false, null);
                            task.listener = new SchoolPageCallback(ProfileAdapter.this, page);
                            // Five schools per page, matching SchoolPageCallback's end check.
                            task.start(new RpcRequest("page_following_schools")
                                    .addToArgs(page)
                                    .addToArgs(5)
                                    .addToArgs(ProfileAdapter.this.profile.uid));
                        }
                        break;
                }
            }
        });

        // USER_INFO has no paging case above, so the footer is hidden when it is the first
        // section.
        if (currentSection == ProfileSection.USER_INFO) {
            this.footerView.setVisibility(View.GONE);
        } else {
            this.footerView.setVisibility(View.VISIBLE);
        }

        // With pauseOnScroll false and pauseOnFling true, Universal Image Loader pauses image
        // loading only during flings and forwards every scroll event to scrollListener. That field
        // is already set here, because instance field initializers run before the constructor
        // body.
        listView.setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(), false, true, scrollListener));
    }

    /**
     * Adapter positions come from the sections list through sectionIndex, not from the order of
     * these constants.
     */
    public enum ProfileSection {
        POST,
        BOOKMARK,
        FRIEND,
        FOLLOWER,
        FOLLOWING,
        SCHOOL,
        USER_INFO,
        BLOCKED,
    }

    /**
     * Searches from the end, so with duplicates the last match wins. A section that is absent
     * yields 0, the first section's slot. With sections [POST, USER_INFO], sectionIndex(SCHOOL)
     * returns 0, so school data would go into the POST list.
     */
    public final int sectionIndex(ProfileSection s) {
        for (int i = sections.size() - 1; i >= 0; i--) {
            if (sections.get(i) == s)
                return i;
        }
        return 0;
    }

    @Override
    public int getCount() {
        return currentItems.size();
    }

    @Override
    public Object getItem(int position) {
        return currentItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Must cover the four TYPE_ values 0 to 3 that getItemViewType returns, since ListView keeps
     * recycled views per type.
     */
    @Override
    public int getViewTypeCount() {
        return 4;
    }

    private static final int TYPE_INITIAL_BLANK = 0;
    private static final int TYPE_NAVIGATION = 1;
    private static final int TYPE_SCHOOL_HEADER = 2;
    private static final int TYPE_PRIMARY = 3;

    /**
     * Positions 0 and 1 never use their item. Position 2 becomes the school header only in the
     * current user's own SCHOOL list; another user's SCHOOL list returns TYPE_PRIMARY there and
     * binds it as a School.
     */
    @Override
    public int getItemViewType(int position) {
        if (position == 0) {
            return TYPE_INITIAL_BLANK;
        } else if (position == 1) {
            return TYPE_NAVIGATION;
        } else {
            if (position == 2 && currentSection == ProfileSection.SCHOOL
                    && profile.is_current_user != null && profile.is_current_user) {
                return TYPE_SCHOOL_HEADER;
            } else
                return TYPE_PRIMARY;
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        switch (getItemViewType(position)) {
            // These two spacer rows are inflated anew on each call, and convertView is not reused
            // for them.
            case TYPE_INITIAL_BLANK:
                return activity.getLayoutInflater().inflate(
                        R.layout.empty_profile_top_view, parent, false);
            case TYPE_NAVIGATION:
                return activity.getLayoutInflater().inflate(
                        R.layout.empyt_navigation_bar, parent, false);
            case TYPE_SCHOOL_HEADER:
                SchoolButtonsHolder holder;
                // The tag check keeps a recycled view from another layout from being cast to the
                // wrong holder.
                if (convertView == null || !(convertView.getTag() instanceof SchoolButtonsHolder)) {
                    convertView = activity.getLayoutInflater()
                            .inflate(R.layout.layout_followed_school_add_button, parent, false);
                    holder = new SchoolButtonsHolder(convertView);
                    convertView.setTag(holder);
                } else {
                    holder = (SchoolButtonsHolder) convertView.getTag();
                }
                // Listeners are set on every bind because the holder may be reused. The add button
                // opens FollowUnFollowActivity with true and the remove button with false, both
                // for this profile's uid.
                if (profile.is_current_user != null && profile.is_current_user) {
                    holder.addSchoolButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            FollowUnFollowActivity.start(getContext(), true, profile.uid);
                        }
                    });
                    holder.removeSchoolButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            FollowUnFollowActivity.start(getContext(), false, profile.uid);
                        }
                    });
                    convertView.setVisibility(View.VISIBLE);
                } else {
                    convertView.setVisibility(View.GONE);
                }
                return convertView;
            case TYPE_PRIMARY:
                // All these branches share TYPE_PRIMARY, so a recycled view can come from any
                // section. That is why each branch checks the tag's type before reusing the view.
                switch (currentSection) {
                    case POST:
                    case BOOKMARK:
                        PostViewHolder postHolder;
                        if (convertView == null || !(convertView.getTag() instanceof PostViewHolder)) {
                            convertView = activity.getLayoutInflater()
                                    .inflate(R.layout.layout_news_feed_view, parent, false);
                            postHolder = PostViewHolder.bind(convertView, null, null, videoManager);
                            convertView.setTag(postHolder);
                        } else {
                            postHolder = (PostViewHolder) convertView.getTag();
                        }
                        // POST and BOOKMARK lists must hold Post objects at every position from 2
                        // on, or this cast fails.
                        final Post available = (Post) currentItems.get(position);
                        final Boolean isAnonymousPost = PostTypeUtils.isAnonymous(available.post_type);
                        PostTypeUtils.bindPostDefault(activity, postHolder, isAnonymousPost,
                                available, audioPlayer);
                        // videoManager may be null, and then posts are bound without video
                        // handling.
                        if (videoManager != null)
                            videoManager.attachToPost(postHolder);
                        break;
                    case FRIEND:
                    case FOLLOWER:
                    case FOLLOWING:
                    case BLOCKED:
                        UserViewHolder userHolder;
                        if (convertView == null || !(convertView.getTag() instanceof UserViewHolder)) {
                            convertView = activity.getLayoutInflater()
                                    .inflate(R.layout.item_profile, parent, false);
                            userHolder = UserViewHolder.fromView(convertView);
                            convertView.setTag(userHolder);
                        } else {
                            userHolder = (UserViewHolder) convertView.getTag();
                        }
                        // A null entry is not bound. It is hidden, and an error report is sent
                        // instead.
                        final UserInfo user = (UserInfo) currentItems.get(position);
                        if (user != null) {
                            ProfileActions.bind(activity, user, userHolder);
                            // Only BLOCKED rows get the unblock button. After the user confirms,
                            // unblockUser runs, and on success a toast shows and a Blank event is
                            // posted on the default EventBus.
                            if (currentSection == ProfileSection.BLOCKED) {
                                final View.OnClickListener clicker = new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        if (activity != null) {
                                            activity.showDialog(DialogUtils.createConfirmDialog(activity,
                                                    true,
                                                    activity.getString(R.string.profile_unblock_user) + "?",
                                                    new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            SchoolmatesApi.unblockUser(activity, user.uid, new ActionCallback() {
                                                                @Override
                                                                public void onSuccess() {
                                                                    AppUtils.showToast(activity, R.string.unblock_user_success);
                                                                    EventBus.getDefault().post(new Blank());
                                                                }

                                                                @Override
                                                                public void onFailure() {
                                                                    AppUtils.showToast(activity, R.string.unblock_user_failed);
                                                                }
                                                            });
                                                        }
                                                    }));
                                        }
                                    }
                                };
                                if (userHolder.unblockButton != null) {
                                    userHolder.unblockButton.setVisibility(View.VISIBLE);
                                    userHolder.unblockButton.setOnClickListener(clicker);
                                }
                            } else {
                                // Without this, a row recycled from the BLOCKED section would keep
                                // its unblock button.
                                userHolder.hideUnblockButton();
                            }

                            convertView.setVisibility(View.VISIBLE);
                        } else {
                            // The report carries whether this is the current user, the section
                            // name and the position.
                            convertView.setVisibility(View.GONE);

                            final StringBuilder message = new StringBuilder();
                            message.append("Report B76")
                                    .append("\ncurr_user = ")
                                    .append(profile != null && profile.is_current_user != null
                                            && profile.is_current_user)
                                    .append(" type = ").append(currentSection != null ? currentSection.name() : "null")
                                    .append(" pos = ").append(position)
                                    .append(" ");

                            final String report = message.toString();
                            AppUtils.reportError(activity, report);
                        }
                        break;
                    case SCHOOL:
                        SchoolViewHolder schoolHolder;
                        if (convertView == null || !(convertView.getTag() instanceof SchoolViewHolder)) {
                            convertView = activity.getLayoutInflater()
                                    .inflate(R.layout.item_school, parent, false);
                            schoolHolder = new SchoolViewHolder(convertView);
                            convertView.setTag(schoolHolder);
                        } else {
                            schoolHolder = (SchoolViewHolder) convertView.getTag();
                        }
                        // SCHOOL lists must hold School objects at their data positions. For the
                        // current user, position 2 is taken by the header row instead.
                        School schoolInfo = (School) currentItems.get(position);
                        SchoolViewHolder.bind(activity, schoolHolder, schoolInfo);
                        break;
                    case USER_INFO:
                        UserInfoHolder infoHolder;
                        if (convertView == null || !(convertView.getTag() instanceof UserInfoHolder)) {
                            convertView = activity.getLayoutInflater()
                                    .inflate(R.layout.layout_profile_profile, parent, false);
                            infoHolder = new UserInfoHolder(convertView);
                            convertView.setTag(infoHolder);
                        } else {
                            infoHolder = (UserInfoHolder) convertView.getTag();
                        }
                        // This branch reads only profile, never currentItems. It sets every row's
                        // visibility on each bind, so a recycled view shows no stale rows.
                        infoHolder.nameView.setText(profile.name);
                        // gender must not be null, and any value other than "male" shows the
                        // female label.
                        infoHolder.genderView.setText(profile.gender.equals("male") ?
                                activity.getString(R.string.male) : activity.getString(R.string.female));

                        new StringBuilder("show long = ").append(profile.birthday);
                        String birthday = DateAndLabelFormatter.formatDate(profile.birthday);
                        // Birthday shows only to the user themself or to friends. A null flag
                        // counts as false.
                        if ((profile.is_current_user != null && profile.is_current_user) ||
                                profile.are_friends != null && profile.are_friends) {
                            infoHolder.birthdayRow.setVisibility(View.VISIBLE);
                            infoHolder.birthdayView.setText(DateAndLabelFormatter.formatWithLabel(activity, birthday));
                        } else {
                            infoHolder.birthdayRow.setVisibility(View.GONE);
                        }

                        if (profile.phone_number != null && !profile.phone_number.isEmpty()) {
                            infoHolder.phoneView.setText(profile.phone_number);
                            infoHolder.phoneRow.setVisibility(View.VISIBLE);
                        } else {
                            infoHolder.phoneRow.setVisibility(View.GONE);
                        }
                        // relationship_status indexes the options array, so null and 0 hide the
                        // row and other values must lie within that array.
                        if (profile.relationship_status != null && profile.relationship_status > 0) {
                            infoHolder.relationshipView.setText(
                                    AppUtils.getRelationshipOptions(activity)[(int) profile.relationship_status]);
                            infoHolder.relationshipRow.setVisibility(View.VISIBLE);
                        } else {
                            infoHolder.relationshipRow.setVisibility(View.GONE);
                        }
                        if (profile.sex_orientation != null && !profile.sex_orientation.isEmpty()) {
                            String label = DateAndLabelFormatter.formatSelectedLabels(activity,
                                    profile.sex_orientation);
                            if (!label.isEmpty()) {
                                infoHolder.sexOrientationView.setText(label);
                                infoHolder.sexOrientationRow.setVisibility(View.VISIBLE);
                            } else {
                                infoHolder.sexOrientationRow.setVisibility(View.GONE);
                            }
                        } else {
                            infoHolder.sexOrientationRow.setVisibility(View.GONE);
                        }
                        // blood_type likewise indexes the blood type array, and 0 or null hides
                        // the row.
                        if (profile.blood_type != null && profile.blood_type != 0) {
                            infoHolder.bloodTypeView.setText(
                                    AppUtils.getBloodTypes(activity)[(int) profile.blood_type]);
                            infoHolder.bloodTypeRow.setVisibility(View.VISIBLE);
                        } else {
                            infoHolder.bloodTypeRow.setVisibility(View.GONE);
                        }
                        if (profile.details != null && profile.details.religion != null
                                && !profile.details.religion.isEmpty()) {
                            infoHolder.religionView.setText(profile.details.religion);
                            infoHolder.religionRow.setVisibility(View.VISIBLE);
                        } else {
                            infoHolder.religionRow.setVisibility(View.GONE);
                        }
                        if (profile.self_description != null && !profile.self_description.isEmpty()) {
                            infoHolder.selfIntroView.setText(profile.self_description);
                            infoHolder.selfIntroRow.setVisibility(View.VISIBLE);
                        } else {
                            infoHolder.selfIntroRow.setVisibility(View.GONE);
                        }

                        // Each resume writes either the secondary or the university text. When
                        // several have the same kind, the last one in the list wins. school_year
                        // is in seconds and is multiplied by 1000 into milliseconds for
                        // gmtYearFormat.
                        final int schoolCount = profile.school_resumes != null ?
                                profile.school_resumes.size() : 0;
                        if (schoolCount > 0) {
                            boolean hasUniversity = false;
                            for (int i = 0; i < schoolCount; i++) {
                                SchoolResume resume = profile.school_resumes.get(i);
                                String schoolName = LocaleUtils.getLocalizedName(resume.school);
                                String year = DateFormats.gmtYearFormat.format(
                                        new Date(resume.school_year * 1000L));
                                if (resume.school.isSecondarySchool()) {
                                    infoHolder.secondarySchoolView.setText(schoolName + " (" + year + ")");
                                } else if (resume.school.isUniversity()) {
                                    infoHolder.universityView.setText(schoolName + " (" + year + ")");
                                    hasUniversity = true;
                                }
                            }
                            // Only the university row is shown or hidden. Without resumes, the
                            // secondary school text is just cleared.
                            infoHolder.universityRow.setVisibility(hasUniversity ? View.VISIBLE : View.GONE);
                        } else {
                            infoHolder.secondarySchoolView.setText("");
                            infoHolder.universityRow.setVisibility(View.GONE);
                        }
                        if (profile.subjects != null && !profile.subjects.isEmpty()) {
                            String subject = DateAndLabelFormatter.formatAllSelectedLabels(
                                    activity, profile.subjects);
                            if (!subject.isEmpty()) {
                                infoHolder.subjectView.setText(subject);
                                infoHolder.subjectRow.setVisibility(View.VISIBLE);
                            } else {
                                infoHolder.subjectRow.setVisibility(View.GONE);
                            }
                        } else {
                            infoHolder.subjectRow.setVisibility(View.GONE);
                        }
                        if (profile.details != null && profile.details.department != null
                                && !profile.details.department.isEmpty()) {
                            infoHolder.departmentView.setText(profile.details.department);
                            infoHolder.departmentRow.setVisibility(View.VISIBLE);
                        } else {
                            infoHolder.departmentRow.setVisibility(View.GONE);
                        }
                        if (profile.details != null && profile.details.club != null
                                && !profile.details.club.isEmpty()) {
                            infoHolder.clubView.setText(profile.details.club);
                            infoHolder.clubRow.setVisibility(View.VISIBLE);
                        } else {
                            infoHolder.clubRow.setVisibility(View.GONE);
                        }
                        if (profile.details != null && profile.details.joint_school_activity != null
                                && !profile.details.joint_school_activity.isEmpty()) {
                            infoHolder.jointActivityView.setText(profile.details.joint_school_activity);
                            infoHolder.jointActivityRow.setVisibility(View.VISIBLE);
                        } else {
                            infoHolder.jointActivityRow.setVisibility(View.GONE);
                        }
                        if (profile.details != null && profile.details.talent != null
                                && !profile.details.talent.isEmpty()) {
                            infoHolder.talentView.setText(profile.details.talent);
                            infoHolder.talentRow.setVisibility(View.VISIBLE);
                        } else {
                            infoHolder.talentRow.setVisibility(View.GONE);
                        }
                        if (profile.details != null && profile.details.hobby != null
                                && !profile.details.hobby.isEmpty()) {
                            infoHolder.hobbyView.setText(profile.details.hobby);
                            infoHolder.hobbyRow.setVisibility(View.VISIBLE);
                        } else {
                            infoHolder.hobbyRow.setVisibility(View.GONE);
                        }
                        if (profile.details != null && profile.details.thing_like != null
                                && !profile.details.thing_like.isEmpty()) {
                            infoHolder.thingLikeView.setText(profile.details.thing_like);
                            infoHolder.thingLikeRow.setVisibility(View.VISIBLE);
                        } else {
                            infoHolder.thingLikeRow.setVisibility(View.GONE);
                        }
                        if (profile.details != null && profile.details.thing_hate != null
                                && !profile.details.thing_hate.isEmpty()) {
                            infoHolder.thingHateView.setText(profile.details.thing_hate);
                            infoHolder.thingHateRow.setVisibility(View.VISIBLE);
                        } else {
                            infoHolder.thingHateRow.setVisibility(View.GONE);
                        }
                        if (profile.details != null && profile.details.bothering != null
                                && !profile.details.bothering.isEmpty()) {
                            infoHolder.botheringView.setText(profile.details.bothering);
                            infoHolder.botheringRow.setVisibility(View.VISIBLE);
                        } else {
                            infoHolder.botheringRow.setVisibility(View.GONE);
                        }
                        if (profile.details != null && profile.details.want_to_be != null
                                && !profile.details.want_to_be.isEmpty()) {
                            infoHolder.wantToBeView.setText(profile.details.want_to_be);
                            infoHolder.wantToBeRow.setVisibility(View.VISIBLE);
                        } else {
                            infoHolder.wantToBeRow.setVisibility(View.GONE);
                        }
                        // Runs after every row above has its visibility set. The other-info title
                        // and divider then appear only when at least one child of that table
                        // counts as visible to AppUtils.isViewVisible.
                        int visibility = hasLiveChild(infoHolder.otherInfoTable) ? View.VISIBLE : View.GONE;
                        infoHolder.otherInfoTitle.setVisibility(visibility);
                        infoHolder.otherInfoDivider.setVisibility(visibility);

                        break;
                }
                break;
        }

        return convertView;
    }

    /**
     * Returns true at the first visible child, and false for an empty group.
     */
    private static boolean hasLiveChild(ViewGroup parent) {
        boolean anyVisible = false;
        for (int i = 0, count = parent.getChildCount(); i < count; i++) {
            View v = parent.getChildAt(i);
            if (AppUtils.isViewVisible(v)) {
                anyVisible = true;
                break;
            }
        }
        return anyVisible;
    }

    /**
     * Caches the text and row views of layout_profile_profile once per inflated view. getView
     * fills the text views and shows or hides the row views.
     */
    private final class UserInfoHolder {
        final TextView nameView;
        final TextView genderView;
        final TextView birthdayView;
        final TextView phoneView;
        final TextView relationshipView;
        final TextView sexOrientationView;
        final TextView bloodTypeView;
        final TextView religionView;
        final TextView selfIntroView;

        final TextView secondarySchoolView;
        final TextView subjectView;
        final TextView universityView;
        final TextView departmentView;
        final TextView clubView;
        final TextView jointActivityView;
        final TextView talentView;
        final TextView hobbyView;
        final TextView thingLikeView;
        final TextView thingHateView;
        final TextView wantToBeView;
        final TextView botheringView;

        final View birthdayRow;
        final View phoneRow;
        final View relationshipRow;
        final View sexOrientationRow;
        final View bloodTypeRow;
        final View religionRow;
        final View selfIntroRow;

        final View universityRow;
        final View subjectRow;
        final View departmentRow;
        final View clubRow;
        final View jointActivityRow;
        final View talentRow;
        final View hobbyRow;
        final View thingLikeRow;
        final View thingHateRow;
        final View botheringRow;
        final View wantToBeRow;

        final View otherInfoTitle;
        final View otherInfoDivider;
        final ViewGroup otherInfoTable;

        UserInfoHolder(View rootView) {
            nameView = (TextView) rootView.findViewById(R.id.txtName);
            genderView = (TextView) rootView.findViewById(R.id.txtGender);
            birthdayView = (TextView) rootView.findViewById(R.id.txtBirthday);
            phoneView = (TextView) rootView.findViewById(R.id.txtPhone);
            relationshipView = (TextView) rootView.findViewById(R.id.txtRelationship);
            sexOrientationView = (TextView) rootView.findViewById(R.id.txtSexOrientation);
            bloodTypeView = (TextView) rootView.findViewById(R.id.txtBloodType);
            religionView = (TextView) rootView.findViewById(R.id.txtReligion);
            selfIntroView = (TextView) rootView.findViewById(R.id.txtSelfIntroduction);

            secondarySchoolView = (TextView) rootView.findViewById(R.id.txtSecondarySchool);
            subjectView = (TextView) rootView.findViewById(R.id.txtSubject);
            universityView = (TextView) rootView.findViewById(R.id.txtUniversity);
            departmentView = (TextView) rootView.findViewById(R.id.txtDepartment);
            clubView = (TextView) rootView.findViewById(R.id.txtClub);
            jointActivityView = (TextView) rootView.findViewById(R.id.txtJointSchoolActivity);
            talentView = (TextView) rootView.findViewById(R.id.txtTalent);
            hobbyView = (TextView) rootView.findViewById(R.id.txtHobby);
            thingLikeView = (TextView) rootView.findViewById(R.id.txtThingLike);
            thingHateView = (TextView) rootView.findViewById(R.id.txtThingHate);
            wantToBeView = (TextView) rootView.findViewById(R.id.txtWantToBe);
            botheringView = (TextView) rootView.findViewById(R.id.txtBothering);

            phoneRow = rootView.findViewById(R.id.rowPhone);
            bloodTypeRow = rootView.findViewById(R.id.rowBloodType);
            botheringRow = rootView.findViewById(R.id.rowBothering);
            clubRow = rootView.findViewById(R.id.rowClub);
            departmentRow = rootView.findViewById(R.id.rowDepartment);
            hobbyRow = rootView.findViewById(R.id.rowHobby);
            jointActivityRow = rootView.findViewById(R.id.rowJointSchoolActivity);
            religionRow = rootView.findViewById(R.id.rowReligion);
            sexOrientationRow = rootView.findViewById(R.id.rowSexOrientation);
            subjectRow = rootView.findViewById(R.id.rowSubject);
            talentRow = rootView.findViewById(R.id.rowTalent);
            thingHateRow = rootView.findViewById(R.id.rowThingHate);
            thingLikeRow = rootView.findViewById(R.id.rowThingLike);
            universityRow = rootView.findViewById(R.id.rowUniversity);
            wantToBeRow = rootView.findViewById(R.id.rowWantToBe);
            selfIntroRow = rootView.findViewById(R.id.rowSelfIntroduction);
            relationshipRow = rootView.findViewById(R.id.rowRelationship);
            otherInfoTable = (ViewGroup) rootView.findViewById(R.id.tableOther);
            otherInfoTitle = rootView.findViewById(R.id.titleOtherInfo);
            otherInfoDivider = rootView.findViewById(R.id.dividerOther);
            birthdayRow = rootView.findViewById(R.id.rowBirthday);
        }
    }

    private final class SchoolButtonsHolder {
        public final View addSchoolButton;
        public final View removeSchoolButton;

        SchoolButtonsHolder(View rootView) {
            addSchoolButton = rootView.findViewById(R.id.btnAddSchool);
            removeSchoolButton = rootView.findViewById(R.id.btnRemoveSchool);
        }
    }

    /**
     * Restores the footer from a section's stored state, for an index as returned by sectionIndex.
     * Only NO_MORE makes it unclickable.
     */
    public final void updateFooter(int index) {
        FooterInfo.LoadState state = ((FooterInfo) footerView.getTag()).pageStates.get(index);
        footerView.setClickable(state != FooterInfo.LoadState.NO_MORE);
        footerView.setText(footerText(state));
    }

    /**
     * RETRY shows the load-more text, not the retry text the callbacks set on failure. Any state
     * not listed gives an empty string.
     */
    private String footerText(FooterInfo.LoadState state) {
        String text;
        switch (state) {
            case FIRST:
            case LOAD_MORE:
            case RETRY:
                text = activity.getString(R.string.load_more);
                break;
            case NO_MORE:
                text = activity.getString(R.string.no_more);
                break;
            default:
                text = "";
                break;
        }
        return text;
    }

    /**
     * Uses the same keep-scroll steps as the page callbacks. The cast needs ListView to have
     * wrapped this adapter in a HeaderViewListAdapter, which it does once a header or footer is
     * added.
     */
    public final void refresh() {
        int position = listView.getFirstVisiblePosition();
        View firstVisibleItem = listView.getChildAt(0);
        int top = (firstVisibleItem == null ? 0 : firstVisibleItem.getTop());
        ((ProfileAdapter) ((HeaderViewListAdapter) listView.getAdapter()).getWrappedAdapter())
                .notifyDataSetChanged();
        listView.setSelectionFromTop(position, top);
    }

    /**
     * Puts one section's page index and count back to 0 and its state to FIRST. The footer itself
     * changes only when that section is the one shown.
     */
    public final void resetSection(ProfileSection type) {
        final FooterInfo fi = (FooterInfo) footerView.getTag();
        int index = sectionIndex(type);
        fi.pageIndexes.set(index, 0);
        fi.pageCounts.set(index, 0);
        fi.pageStates.set(index, FooterInfo.LoadState.FIRST);
        boolean timeToUpdate = type == currentSection;
        if (timeToUpdate) {
            footerView.setText(footerText(FooterInfo.LoadState.FIRST));
            footerView.setClickable(true);
            footerView.setVisibility(View.VISIBLE);
        }

        // Only BLOCKED and SCHOOL get a fresh list and a zeroed page counter. Other sections keep
        // their items and counters, and only their FooterInfo entries reset.
        switch (type) {
            case BLOCKED:
                final ArrayList<Object> blockedUsers = new ArrayList<Object>();
                ProfileActivity.addPlaceholders(blockedUsers);
                sectionItems.set(index, blockedUsers);
                if (timeToUpdate) {
                    currentItems = blockedUsers;
                }
                fi.pageBlocked = 0l;
                break;

            case SCHOOL:
                final List<Object> schools = new ArrayList<Object>();
                ProfileActivity.addPlaceholders(schools);
                // For the current user an extra null entry is added. getItemViewType draws
                // position 2 of this list as the add/remove header without reading the item.
                if (profile.is_current_user != null && profile.is_current_user)
                    schools.add(null);
                sectionItems.set(index, schools);
                if (timeToUpdate) {
                    currentItems = schools;
                }
                fi.pageSchool = 0l;
                break;
        }

        ((ArrayAdapter) ((HeaderViewListAdapter) listView.getAdapter()).getWrappedAdapter())
                .notifyDataSetChanged();
    }

    /**
     * Copies text and images into every post with the same id in the POST list only; bookmark
     * entries are not touched. tag_list is copied only for anonymous posts. post.id must not be
     * null.
     */
    public final void updatePost(Post post) {
        final int sectionIndex = sectionIndex(ProfileSection.POST);
        final List<Object> contents = sectionItems.get(sectionIndex);
        final int size = contents.size();

        for (int i = 0;  i < size; i++) {
            Object object = contents.get(i);
            if (object instanceof Post) {
                Post msg = (Post) object;
                if (post.id.equals(msg.id)) {
                    msg.text = post.text;
                    msg.img_list = post.img_list;
                    if (PostTypeUtils.isAnonymous(post.post_type))
                        msg.tag_list = post.tag_list;
                }
            }
        }

        final int currentIndex = sectionIndex(currentSection);
        // The list is redrawn only when POST is the shown section.
        if (currentIndex == sectionIndex) {
            refresh();
        }
    }

    public final void removePost(Long postId) {
        final int sectionIndex = sectionIndex(ProfileSection.POST);
        final List<Object> contents = sectionItems.get(sectionIndex);
        final int size = contents.size();

        Object msg = null;
        for (int i = 0; i < size; i++) {
            Object object = contents.get(i);
            if (object instanceof Post) {
                Post post = (Post) object;
                if (postId.equals(post.id)) {
                    // Status 2 lies outside the 0 and 1 that the page callbacks keep. Only the
                    // first match is marked and removed.
                    post.status = 2l;
                    msg = object;
                    break;
                }
            }
        }

        contents.remove(msg);
        final int currentIndex = sectionIndex(currentSection);
        if (currentIndex == sectionIndex) {
            refresh();
        }
    }

    /**
     * Passed to PauseOnScrollListener in the constructor, which forwards both scroll callbacks
     * here.
     */
    private final AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            if (toggleCallback != null) {
                // A fling leaves the toggle as it was. Only touch scrolling and idle switch it.
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
                    toggleCallback.onToggle(true);
                } else if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    toggleCallback.onToggle(false);
                }
            }
        }

        // Keeps the floating header in step with the list and loads the next page once the end is reached.
        @Override
        public void onScroll(AbsListView view, int firstVisibleItem,
                             int visibleItemCount, int totalItemCount) {
            // While row 0 is first, the float view's top margin follows that row's top but never
            // goes positive: a top of -120 gives -120, and a top of 5 gives 0. Once row 0 is off
            // screen, the margin is held at minus profileTopView's height.
            if (firstVisibleItem == 0) {
                View v = view.getChildAt(0);
                if (v != null) {
                    new StringBuilder("child 0 height = ").append(v.getHeight());

                    RelativeLayout.LayoutParams params =
                            (RelativeLayout.LayoutParams) floatView.getLayoutParams();
                    params.topMargin = Math.min(v != null ? v.getTop() : 0, 0);
                    floatView.setLayoutParams(params);
                }

            } else if (firstVisibleItem > 0) {
                if (firstVisibleItem == 1) {
                    View v = view.getChildAt(0);
                    if (v != null) {
                        new StringBuilder("child 1 height = ").append(v.getHeight());
                    }
                }
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) floatView
                        .getLayoutParams();
                params.topMargin = -profileTopView.getHeight();
                floatView.setLayoutParams(params);
            }
            // Loads only once the last row is on screen. For example, first 8 plus 5 visible gives
            // 13, which reaches a total of 13. totalItemCount comes from the wrapping adapter, so
            // it includes the footer. An unclickable footer, meaning loading or no more, also
            // returns here.
            final int lastItem = firstVisibleItem + visibleItemCount;
            if (lastItem < totalItemCount || totalItemCount <= 0 || footerView == null ||
                    !footerView.isClickable()) {
                return;
            }
            // Sends the same requests as the footer's click listener, so scroll and tap loads
            // share the clickable and loadingMore guards.
            switch (currentSection) {
                case POST:
                    if (footerView.isClickable()) {
                        footerView.setClickable(false);
                        footerView.setText(activity.getString(R.string.loading));

                        final long page = ((FooterInfo) footerView.getTag()).pagePost + 1;
                        HttpRequestTask task = new HttpRequestTask(activity, false, null);
                        task.listener = new PostPageCallback(ProfileAdapter.this, page);
                        task.start(new RpcRequest("page_user_posts")
                                .addToArgs(page)
                                .addToArgs(10)
                                .addToArgs(profile.uid));
                    }
                    break;

                case BOOKMARK:
                    if (footerView.isClickable()) {
                        footerView.setClickable(false);
                        footerView.setText(activity.getString(R.string.loading));
                        final long page = ((FooterInfo) footerView.getTag()).pageBookmark + 1;
                        HttpRequestTask task = new HttpRequestTask(activity, false, null);
                        task.listener = new BookmarkPageCallback(ProfileAdapter.this, page);
                        task.start(new RpcRequest("page_commented_posts")
                                .addToArgs(page)
                                .addToArgs(10));
                    }
                    break;
                case FRIEND:
                case FOLLOWER:
                case FOLLOWING:
                case BLOCKED:
                    ProfileSection type = currentSection;
                    new StringBuilder("grab more profile for the type ").append(type.name());

                    if (!loadingMore) {
                        loadingMore = true;

                        footerView.setClickable(false);
                        footerView.setVisibility(View.VISIBLE);
                        footerView.setText(R.string.loading);

                        final FooterInfo fi = (FooterInfo) footerView.getTag();

                        RpcRequest req;
                        long page;
                        if (type == ProfileSection.FOLLOWER) {
                            page = fi.pageFollower + 1;
                            req = new RpcRequest("page_user_followers")
                                    .addToArgs(page).addToArgs(5).addToArgs(profile.uid);
                        } else if (type == ProfileSection.FOLLOWING) {
                            page = fi.pageFollowing + 1;
                            req = new RpcRequest("page_following_users")
                                    .addToArgs(page).addToArgs(5).addToArgs(profile.uid);
                        } else if (type == ProfileSection.FRIEND) {
                            page = fi.pageFriend + 1;
                            req = new RpcRequest("page_friends")
                                    .addToArgs(page).addToArgs(5).addToArgs(profile.uid);
                        } else {
                            page = fi.pageBlocked + 1;
                            req = new RpcRequest("page_blocked_users")
                                    .addToArgs(page).addToArgs(5);
                        }

                        HttpRequestTask task = new HttpRequestTask(activity, false, null);
                        task.listener = new UserListPageCallback(ProfileAdapter.this, type, page);
                        task.start(req);
                    }

                    break;
                case SCHOOL:
                    if (footerView.isClickable()) {
                        footerView.setClickable(false);
                        footerView.setText(activity.getString(R.string.loading));

                        final long page = ((FooterInfo) footerView.getTag()).pageSchool + 1;
                        HttpRequestTask task = new HttpRequestTask(activity, false, null);
                        task.listener = new SchoolPageCallback(ProfileAdapter.this, page);
                        task.start(new RpcRequest("page_following_schools")
                                .addToArgs(page)
                                .addToArgs(5)
                                .addToArgs(profile.uid));
                    }
                    break;
            }

        }

    };

    /**
     * Set when a user-list request starts and cleared at the end of every UserListPageCallback
     * reply. Both this and scrollListener are initialized before the constructor body runs.
     */
    boolean loadingMore = false;
}

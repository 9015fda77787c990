/*
 * Renders each playlist as a row showing its localized name, the schools that
 * FeedMessageCache.searchSchools returns for it, an icon, and a follow or unfollow button. Tapping
 * the school text or the icon opens PlaylistDetailActivity by row position. Tapping the button
 * asks for confirmation, collects the matching school ids and sends a follow_schools or
 * unfollow_schools RPC. The follow flag sets the direction for all rows, the PlaylistCallback
 * hears the outcome, and the DialogHost shows and hides progress around the request.
 */
package es.fenralio.schoolmates.playlist;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import es.fenralio.R;
import es.fenralio.dao.SchoolDBData;
import es.fenralio.schoolmates.DialogUtils;
import es.fenralio.schoolmates.FeedMessageCache;
import es.fenralio.schoolmates.LocaleUtils;
import es.fenralio.schoolmates.base.DialogHost;
import es.fenralio.schoolmates.network.HttpRequestTask;
import es.fenralio.schoolmates.network.HttpResponse;
import es.fenralio.schoolmates.network.RequestStartListener;
import es.fenralio.schoolmates.network.ResponseListener;
import es.fenralio.schoolmates.network.RpcRequest;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public final class PlaylistAdapter extends ArrayAdapter<Playlist> {

    /**
     * True makes every row offer follow and send follow_schools; false makes every row offer
     * unfollow and send unfollow_schools.
     */
    private final boolean follow;
    /**
     * May be null, in which case a response only hides the progress indicator and nothing is
     * reported.
     */
    final PlaylistCallback listener;

    DialogHost progressCallback;

    public PlaylistAdapter(Context context, Playlist[] categories, boolean follow, PlaylistCallback listener, DialogHost progressCallback) {
        super(context, R.layout.item_playlist, categories);
        this.follow = follow;
        this.listener = listener;
        this.progressCallback = progressCallback;
        FeedMessageCache.ensureSchoolData(context);
    }

    @Override
    public final View getView(final int position, View convertView, ViewGroup parent) {
        final ViewHolder viewHolder;
        // A recycled row keeps its ViewHolder in the view tag, so findViewById runs only when a
        // row is first inflated. Every text and click listener below is reassigned on each call,
        // so nothing from a previously shown playlist remains.
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_playlist, parent, false);
            viewHolder = new ViewHolder(convertView);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        final Playlist category = getItem(position);

        viewHolder.nameView.setText(LocaleUtils.isChinese() ? category.chineseName : category.englishName);

        String names = "";
        // searchSchools gets 20 here and null when the follow request is built, so the preview
        // text and the ids sent to the server come from separate queries.
        final List<SchoolDBData> results = FeedMessageCache.searchSchools(getContext(), category, 20);
        int i = 0;
        // Null entries are skipped without advancing i, so a newline goes only between printed
        // entries. For example, two schools give "[A] name A\n[B] name B", with no leading or
        // trailing break.
        for (SchoolDBData data : results) {
            if (data != null) {
                if (i > 0) {
                    names += "\n";
                }
                names += "[" + data.getShort_name() + "] ";
                names += LocaleUtils.isChinese()? data.getChinese_name() : data.getEnglish_name();
                i++;
            }
        }

        viewHolder.schoolsView.setText(names);
        // One listener serves both the text and the icon. The position is an index into this
        // adapter's array, but the detail screen reads it as an index into
        // PlaylistCatalog.allCategories, so the two arrays must list playlists in the same order.
        View.OnClickListener openListener = new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                PlaylistDetailActivity.start(getContext(), position);
            }
        };
        viewHolder.schoolsView.setOnClickListener(openListener);

        String uri = "drawable://" + category.iconResId;
        ImageLoader.getInstance().displayImage(uri, viewHolder.iconView);
        viewHolder.iconView.setOnClickListener(openListener);

        viewHolder.followView.setText(follow ?
                                              getContext().getString(R.string.follow) :
                                              getContext().getString(R.string.cancel_follow));

        viewHolder.actionView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DialogUtils.createConfirmDialog(getContext(),
                        true,
                        (follow ?
                                getContext().getString(R.string.want_to_follow) :
                                getContext().getString(R.string.want_to_unfollow)) + "?",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The start listener shows the progress message when the request
                                // begins. The response listener is assigned before execute, so it
                                // is in place before any reply arrives.
                                final HttpRequestTask httpRequestTask = new HttpRequestTask(getContext(), false, new RequestStartListener() {
                                    @Override
                                    public void onStart() {
                                        if (progressCallback != null) {
                                            progressCallback.showProgress(getContext().getString(R.string.processing), true);
                                        }
                                    }
                                });
                                httpRequestTask.listener = new ResponseListener() {
                                    @Override
                                    public final void onResponse(HttpResponse response, JSONObject json) {
                                        if (progressCallback != null) {
                                            progressCallback.hideProgress();
                                        }

                                        // Success needs a non-null response and json, a true
                                        // "result", and a long in "body". A true result whose body
                                        // cannot be read leaves followedCount null, so onFailure is
                                        // reported.
                                        boolean success = false;
                                        Long followedCount = null;
                                        if (response != null && json != null) {
                                            if (json.optBoolean("result")) {
                                                try {
                                                    followedCount = json.getLong("body");
                                                } catch(JSONException ignore) {}

                                                success = true;
                                            }
                                        }

                                        if (listener != null) {
                                            if (success && followedCount != null) {
                                                listener.onFollowed(followedCount);
                                            } else {
                                                listener.onFailure();
                                            }
                                        }
                                    }
                                };

                                // Ids are gathered when the user confirms rather than taken from
                                // the preview text, so the request covers every school this query
                                // returns for the playlist.
                                final List<SchoolDBData> results = FeedMessageCache.searchSchools(getContext(), category, null);
                                final ArrayList<Long> schoolIds = new ArrayList<Long>();
                                for (SchoolDBData data : results) {
                                    schoolIds.add(data.getId());
                                }

                                httpRequestTask.execute((follow ? new RpcRequest("follow_schools") : new RpcRequest("unfollow_schools")).addToArgs(schoolIds));
                            }
                        }).show();
            }
        });

        return convertView;
    }

    /**
     * Caches the five child views of one row so getView can update them without repeated lookups.
     */
    final class ViewHolder {

        TextView nameView;

        TextView schoolsView;

        View actionView;

        ImageView iconView;

        TextView followView;

        ViewHolder(View parent) {
            nameView = (TextView) parent.findViewById(R.id.txtPlayListName);
            schoolsView = (TextView) parent.findViewById(R.id.txtSchoolList);
            actionView = parent.findViewById(R.id.btnAction);
            iconView = (ImageView) parent.findViewById(R.id.imgIcon);
            followView = (TextView) parent.findViewById(R.id.txtFollow);
        }
    }
}

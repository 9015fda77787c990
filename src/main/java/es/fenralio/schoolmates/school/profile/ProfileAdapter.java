/*
 * Shows a list of SchoolUserData as profile rows, binding each entry's user into a UserViewHolder
 * through ProfileActions and hiding the unblock button on every row.
 */
package es.fenralio.schoolmates.school.profile;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import es.fenralio.R;
import es.fenralio.schoolmates.main.ProfileActions;
import es.fenralio.schoolmates.main.UserViewHolder;
import es.fenralio.schoolmates.school.SchoolUserData;

import java.util.List;

public final class ProfileAdapter extends ArrayAdapter<SchoolUserData> {

    private Activity activity;
    /**
     * The same list given to the ArrayAdapter, read directly by position in getView.
     */
    private final List<SchoolUserData> profiles;

    public ProfileAdapter(Activity context, List<SchoolUserData> profiles) {
        super(context, R.layout.item_profile, profiles);
        this.activity = context;
        this.profiles = profiles;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        UserViewHolder holder = null;
        View view = null;
        // A recycled view is reused only if its tag is a UserViewHolder; otherwise a fresh
        // item_profile row is inflated and tagged.
        if (convertView == null || !(convertView.getTag()
                instanceof UserViewHolder)) {
            view =  LayoutInflater.from(getContext())
                    .inflate(R.layout.item_profile, parent, false);
            holder = UserViewHolder.fromView(view);
            view.setTag(holder);
        } else {
            holder = (UserViewHolder) convertView.getTag();
            view = convertView;
        }

        SchoolUserData profile = profiles.get(position);
        // A null entry skips binding, so a recycled row keeps the previous row's contents.
        if (profile != null) {
            ProfileActions.bind(activity, profile.user, holder);
        }
        holder.hideUnblockButton();

        return view;
    }
}

/*
 * Shows one row per school id. Each row looks the school up with FeedMessageCache.getSchoolInfo
 * and displays its short name, its localized full name and a badge image keyed by the short name.
 * Rows reuse their views through a ViewHolder stored in the view tag.
 */
package es.fenralio.schoolmates.playlist;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import es.fenralio.R;
import es.fenralio.schoolmates.FeedMessageCache;
import es.fenralio.schoolmates.LocaleUtils;
import es.fenralio.schoolmates.main.ImageUtils;
import es.fenralio.schoolmates.main.profile.School;

import java.util.List;

public final class PlaylistDetailAdapter extends ArrayAdapter<Long> {

    public PlaylistDetailAdapter(Context context, List<Long> ids) {
        super(context, R.layout.item_playlist_detail, ids);
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        final ViewHolder viewHolder;
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_playlist_detail, parent, false);
            viewHolder = new ViewHolder(convertView);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // A null id, or a lookup that returns null, leaves both strings empty, so the row shows no
        // name and displayBadge receives "" rather than a stale value from a recycled row.
        final Long schoolId = getItem(position);
        School school = null;
        if (schoolId != null) {
            school = FeedMessageCache.getSchoolInfo(schoolId);
        }

        String textSchoolName = "";
        String shortName = "";
        if (school != null) {
            // Uses the same "[short] name" format as the playlist rows, for example "[ABC] Some
            // School".
            textSchoolName = "[" + school.short_name + "] ";
            textSchoolName += LocaleUtils.isChinese()? school.chinese_name : school.english_name;
            shortName = school.short_name;
        }
        viewHolder.schoolNameView.setText(textSchoolName);

        ImageUtils.displayBadge(shortName, viewHolder.avatarView);

        return convertView;
    }

    final class ViewHolder {
        ImageView avatarView;

        TextView schoolNameView;

        public ViewHolder(View view) {
            avatarView = (ImageView) view.findViewById(R.id.imgAvatar);
            schoolNameView = (TextView) view.findViewById(R.id.txtSchoolName);
        }
    }
}

package es.fenralio.schoolmates.main.profile;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import es.fenralio.R;
import es.fenralio.schoolmates.ViewUtils;
import es.fenralio.schoolmates.main.ImageUtils;
import es.fenralio.schoolmates.main.SchoolProfileActivity;

/**
 * One school row (item_school, item_search_school): badge, "[short] name" and the English name.
 * A tap opens the school's profile.
 */
public final class SchoolViewHolder {
    final View itemView;
    final ImageView badge;
    final TextView name;
    final TextView englishName;

    public SchoolViewHolder(View itemView) {
        this.itemView = itemView;
        badge = (ImageView) itemView.findViewById(R.id.imgAvatar);
        name = (TextView) itemView.findViewById(R.id.txtName);
        englishName = (TextView) itemView.findViewById(R.id.txtSubTitle);
    }

    public static void bind(final Activity activity, SchoolViewHolder holder, final School school) {
        holder.name.setText(ViewUtils.formatSchoolName(school));
        holder.englishName.setText(school.english_name);
        ImageUtils.displayBadge(school.short_name, holder.badge);
        // Set on every bind so a recycled row opens the school it now shows.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(activity, SchoolProfileActivity.class);
                intent.putExtra("schoolId", school.id);
                activity.startActivity(intent);
            }
        });
    }
}

package es.fenralio.schoolmates.pm.holder;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import es.fenralio.R;

/**
 * Views of one member row (item_member_search, item_member_normal, item_member_removable). The
 * last four views exist only in some of these layouts and are null otherwise.
 */
public final class MemberViewHolder {
    public final TextView name;
    public final TextView school;
    public final TextView description;
    public final ImageView avatar;
    public final View selectedIcon;
    public final View actionButton;
    public final View container;
    public final View checkBox;

    public MemberViewHolder(View v) {
        name = (TextView) v.findViewById(R.id.txtName);
        school = (TextView) v.findViewById(R.id.txtSchool);
        description = (TextView) v.findViewById(R.id.txtDescription);
        avatar = (ImageView) v.findViewById(R.id.imgAvatar);
        selectedIcon = v.findViewById(R.id.imgSelected);
        actionButton = v.findViewById(R.id.btnAction);
        container = v.findViewById(R.id.layoutContainer);
        checkBox = v.findViewById(R.id.imgCheck);
    }
}

/*
 * Adapts a mixed list of schools and heading strings for a list view: each school is a row with a
 * badge, a bracketed short name with the Chinese name, and the English name, and each string is a
 * heading. getCount and getItem read the items list rather than the ArrayAdapter's own storage.
 * getView chooses the layout by element type and reuses a recycled view only when its tag holds
 * the matching holder. Tapping a school opens its profile, and tapping the not-select heading
 * reports -1 to the pick listener if one is set.
 */
package es.fenralio.schoolmates.school;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import es.fenralio.R;
import es.fenralio.dao.SchoolDBData;
import es.fenralio.schoolmates.main.ImageUtils;
import es.fenralio.schoolmates.main.SchoolProfileActivity;

import java.util.ArrayList;
import java.util.List;

public final class SchoolSearchAdapter extends ArrayAdapter<Object> {

    /**
     * Caches the badge and name views of a school row, so rebinding a recycled view skips
     * findViewById.
     */
    final class SchoolHolder{
        public View itemView;
        public ImageView avatar;
        final TextView title;
        final TextView subtitle;

        public SchoolHolder(View itemView) {
            this.itemView = itemView;
            avatar = (ImageView) itemView.findViewById(R.id.imgAvatar);
            title = (TextView)itemView.findViewById(R.id.txtSchoolName1);
            subtitle = (TextView)itemView.findViewById(R.id.txtSchoolName2);
        }
    }

    final class SubtitleHolder {
        TextView title;

        SubtitleHolder(View view) {
            title = (TextView) view.findViewById(R.id.txtSubTitle);
        }
    }

    private final OnSchoolPickListener listener;
    public final boolean enabled;
    public final List<SchoolDBData> schools;
    /**
     * Ordered rows backing getCount and getItem; getView draws SchoolDBData and String elements.
     */
    public ArrayList<Object> items;

    public SchoolSearchAdapter(Context context) {
        super(context, R.layout.item_school_picker);
        this.enabled = false;
        this.listener = null;
        this.schools = null;
        this.items = new ArrayList<>();
    }

    @Override
    public Object getItem(int position) {
        // Throws IndexOutOfBoundsException for a position outside items.
        return items.get(position);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        Object object = getItem(position);

            // An element of any other type falls through and returns convertView unchanged, which
            // may be null.
            if (object instanceof SchoolDBData) {
                SchoolHolder holder = null;
                // A recycled view may carry the heading layout, so its tag type is checked before
                // casting; otherwise a new school row is inflated and tagged.
                if (convertView == null || !(convertView.getTag()
                        instanceof SchoolHolder)) {
                    view =  LayoutInflater.from(getContext())
                            .inflate(R.layout.item_filter_school, parent, false);
                    holder = new SchoolHolder(view);
                    view.setTag(holder);
                } else {
                    holder = (SchoolHolder) convertView.getTag();
                    view = convertView;
                }

                final SchoolDBData data = (SchoolDBData)object;
                final Context context = getContext();
                // For short name ABC and Chinese name X, the title reads "[ABC] X".
                holder.title.setText("[" + data.getShort_name() + "] "
                    + data.getChinese_name());
                holder.subtitle.setText(data.getEnglish_name());
                ImageUtils.displayBadge(data.getShort_name(),
                    holder.avatar);
                // The listener is set on every bind, replacing the one from the view's previous
                // row, so a tap opens this school, whose id goes in the schoolId extra.
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(context, SchoolProfileActivity.class);
                        intent.putExtra("schoolId", data.getId());
                        context.startActivity(intent);
                    }
                });
            } else if (object instanceof String) {
                SubtitleHolder holder = null;
                if (convertView == null || !(convertView.getTag()
                        instanceof SubtitleHolder)) {
                    view =  LayoutInflater.from(getContext())
                        .inflate(R.layout.item_school_picker_subtitle, parent, false);
                    holder = new SubtitleHolder(view);
                    view.setTag(holder);
                } else {
                    holder = (SubtitleHolder) convertView.getTag();
                    view = convertView;
                }

                String title = (String) getItem(position);
                holder.title.setText(title);
                // Only a heading whose text matches the not-select string, ignoring case, is
                // clickable and drawn black.
                if (title.equalsIgnoreCase(getContext().getString(R.string.filter_not_select))) {
                    holder.title.setTextColor(getContext().getResources()
                            .getColor(R.color.black));
                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (listener != null) {
                                // The not-select row reports -1L in place of a school id.
                                listener.onSchoolPicked(-1L);
                            }
                        }
                    });
                } else {
                    holder.title.setTextColor(getContext().getResources()
                            .getColor(R.color.gray_700));
                    // Clears any click listener left from a recycled not-select heading, so other
                    // headings do nothing when tapped.
                    view.setOnClickListener(null);
                }
            }

        return view;

    }

}

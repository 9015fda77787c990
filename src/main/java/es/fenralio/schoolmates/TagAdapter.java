package es.fenralio.schoolmates;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.TextView;

import es.fenralio.R;
import es.fenralio.schoolmates.main.post.MentionClickListener;
import es.fenralio.schoolmates.main.post.TagSuggestWatcher;
import es.fenralio.schoolmates.main.profile.UserInfo;

import java.util.List;

public final class TagAdapter extends ArrayAdapter<UserInfo> {

    private final Context context;
    /**
     * The same list instance is handed to ArrayAdapter, so changes to it are what the adapter
     * shows once it is notified.
     */
    public final List<UserInfo> tags;
    private final TagSuggestWatcher tagListener;
    private final EditText inputField;

    /**
     * Constructor for an ArrayAdapter listing users that can be tagged.
     *
     * @param context       The current context.  Used to inflate the layout file.
     * @param tags    A List of {@link UserInfo} objects to represent in the ListView.
     */
    public TagAdapter(final Context context, final List<UserInfo> tags,
                      final TagSuggestWatcher listener, final EditText inputField) {
        super(context, R.layout.layout_tag_item, tags);
        this.context = context;
        this.tags = tags;
        this.tagListener = listener;
        this.inputField = inputField;
    }

    /**
     * Prepare a single item for use on the ListView.
     *
     * @param position Index of the item to show.
     * @param convertView View to use as a recycled view.
     * @param parent The parent the row view is inflated for.
     */
    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {
        // Rows are recycled: a new row is inflated and given a holder only when there is no view
        // to reuse, and reused rows get their holder back from the tag.
        View rowView = convertView;
        ViewHolder holder;

        if (rowView == null) {
            rowView = LayoutInflater.from(context).inflate(R.layout.layout_tag_item,
                    parent, false);
            holder = new ViewHolder(rowView);
            rowView.setTag(holder);
        } else {
            holder = (ViewHolder) rowView.getTag();
        }
        final UserInfo user = tags.get(position);

        holder.textView.setText(user.name);
        // The click listener is replaced on every bind, so a recycled row always tags the user now
        // shown in it, not the one it showed before.
        holder.itemView.setOnClickListener(new MentionClickListener(tagListener, inputField, user.uid, user.name));
        return rowView;
    }

    /**
     * ViewHolderPattern implementation.
     */

    final class ViewHolder {
        /**
         * Looked up once per inflated row so binding avoids findViewById on every scroll.
         */
        final TextView textView;
        View itemView;

        ViewHolder(final View view) {
            this.itemView = view;
            textView = (TextView) itemView.findViewById(R.id.text);
        }
    }
}

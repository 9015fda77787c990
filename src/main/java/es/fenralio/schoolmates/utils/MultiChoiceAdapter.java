/*
 * Shows a checklist over a slice of a string array and toggles entries of a caller-owned boolean
 * array in place. Row p shows items[offset + p] and reads and writes selections[offset + p]. A
 * separate select-all view stays selected only while every shown row is checked.
 */
package es.fenralio.schoolmates.utils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import es.fenralio.R;

import java.util.Arrays;

public final class MultiChoiceAdapter extends ArrayAdapter<String> {
    final int offset;
    private String[] items;
    private final View selectAllView;
    /**
     * This is the caller's array, not a copy, so the caller sees every toggle.
     */
    boolean[] selections;

    public MultiChoiceAdapter(Context context, String[] items, boolean[] selections, View view, int offset) {
        super(context, R.layout.item_multiple_choice);
        // Example: 6 items, 5 selections and offset 1 give 4 rows showing items[1..4], with row 0
        // bound to selections[1].
        this.items = Arrays.copyOfRange(items, offset, Math.min(items.length, selections.length));
        this.selections = selections;
        this.selectAllView = view;
        this.offset = offset;
        // Sets the select-all view's state once here; each row tap refreshes it afterwards.
        this.selectAllView.setSelected(areAllSelected());
    }

    @Override
    public final int getCount() {
        return this.items.length;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_multiple_choice, parent, false);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        String item = this.items[position];
        holder.setChecked(this.selections[position + this.offset]);
        holder.nameView.setText(item);
        // A new listener is bound on every getView, so a recycled row toggles the position it
        // currently shows.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                MultiChoiceAdapter.this.selections[MultiChoiceAdapter.this.offset + position] = !MultiChoiceAdapter.this.selections[MultiChoiceAdapter.this.offset + position];
                holder.setChecked(MultiChoiceAdapter.this.selections[MultiChoiceAdapter.this.offset + position]);
                MultiChoiceAdapter.this.selectAllView.setSelected(MultiChoiceAdapter.this.areAllSelected());
            }
        });
        return convertView;
    }

    /**
     * Stops at the first unchecked row that is shown, and an empty list counts as all selected.
     */
    private boolean areAllSelected() {
        int n = this.items.length;
        int m = this.selections.length;
        int i = 0;
        while (i < n && i < m) {
            if (this.selections[this.offset + i]) {
                i++;
            } else {
                return false;
            }
        }
        return true;
    }

    private final class ViewHolder {
        TextView nameView;
        View checkBox;

        ViewHolder(View view) {
            this.nameView = (TextView) view.findViewById(R.id.txtItemName);
            this.checkBox = view.findViewById(R.id.checkbox);
        }

        public final void setChecked(boolean value) {
            this.checkBox.setSelected(value);
        }
    }
}

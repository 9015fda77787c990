/*
 * Renders a string array in one of two modes. As a Spinner, it uses separate closed and drop-down
 * layouts, with an optional prefix on the closed view. As a dialog list, it uses one layout for
 * both, with a fixed highlighted row. Highlighted rows are bold and selected. In getView only
 * selectedPosition is highlighted, while getDropDownView also highlights the spinner's current
 * selection.
 */
package es.fenralio.schoolmates.utils;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import es.fenralio.R;

public final class SpinnerItemAdapter extends ArrayAdapter<String> {
    private int dropDownLayoutRes;
    private int layoutRes;
    private String prefix;
    /**
     * Null means there is no fixed highlight; only the dialog constructor sets it.
     */
    private Integer selectedPosition = null;
    /**
     * Null in dialog mode, so drop-down highlighting then depends only on selectedPosition.
     */
    private Spinner spinner;

    private final class DropDownViewHolder {
        final TextView label;

        DropDownViewHolder(View convertView) {
            this.label = (TextView) convertView.findViewById(R.id.textView);
        }

        public final void setHighlighted(boolean value) {
            this.label.setSelected(value);
            if (value) {
                this.label.setTypeface(Typeface.DEFAULT_BOLD);
            } else {
                this.label.setTypeface(Typeface.DEFAULT);
            }
        }
    }

    private final class ItemViewHolder {
        final TextView label;

        ItemViewHolder(View convertView) {
            this.label = (TextView) convertView.findViewById(R.id.textView);
        }
    }

    /**
     * Passes an empty prefix, so the closed view shows items unchanged.
     */
    public SpinnerItemAdapter(Context context, String[] dataList, Spinner spinner) {
        this(context, dataList, spinner, "");
    }

    private SpinnerItemAdapter(Context context, String[] dataList, Spinner spinner, String prefix) {
        super(context, R.layout.layout_spinner_item, dataList);
        setup(R.layout.layout_spinner_item, R.layout.layout_spinner_drop_down_item, spinner, prefix);
    }

    public SpinnerItemAdapter(Context context, String[] dataList, Integer initialSelectedPosition) {
        super(context, R.layout.layout_dialog_list_item, dataList);
        setup(R.layout.layout_dialog_list_item, R.layout.layout_dialog_list_item, null, "");
        this.selectedPosition = initialSelectedPosition;
    }

    /**
     * Stores the layout choices read by getView and getDropDownView. Each constructor calls it
     * right after super.
     */
    private void setup(int layoutRes, int dropDownLayoutRes, Spinner spinner, String prefix) {
        this.layoutRes = layoutRes;
        this.dropDownLayoutRes = dropDownLayoutRes;
        this.spinner = spinner;
        this.prefix = prefix;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        ItemViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(this.layoutRes, parent, false);
            holder = new ItemViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ItemViewHolder) convertView.getTag();
        }
        // The prefix is added only here, never to drop-down rows.
        holder.label.setText(this.prefix + ((String) getItem(position)));
        // Both branches set the typeface and selection explicitly, because a recycled view keeps
        // the previous row's state. Example: with selectedPosition 2, row 2 is bold and selected
        // and every other row is plain.
        if (this.selectedPosition == null || position != this.selectedPosition.intValue()) {
            holder.label.setTypeface(Typeface.DEFAULT);
            holder.label.setSelected(false);
        } else {
            holder.label.setTypeface(Typeface.DEFAULT_BOLD);
            holder.label.setSelected(true);
        }
        return convertView;
    }

    @Override
    public final View getDropDownView(int position, View convertView, ViewGroup parent) {
        DropDownViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(this.dropDownLayoutRes, parent, false);
            holder = new DropDownViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (DropDownViewHolder) convertView.getTag();
        }
        String item = (String) getItem(position);
        // Always false when there is no spinner.
        boolean isHighlighted = this.spinner != null && this.spinner.getSelectedItemPosition() == position;
        holder.label.setText(item);
        holder.label.setSelected(isHighlighted);
        // The row stays highlighted when the spinner has it selected or it is selectedPosition.
        if (!isHighlighted && (this.selectedPosition == null || position != this.selectedPosition.intValue())) {
            holder.setHighlighted(false);
        } else {
            holder.setHighlighted(true);
        }
        return convertView;
    }
}

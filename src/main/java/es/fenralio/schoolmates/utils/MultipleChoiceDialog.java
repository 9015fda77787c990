/*
 * Shows a full-screen Fragment with a checkable list of names, whose selection travels as a hex
 * string in which bit i marks item i. newInstanceWithSkip packs the names, the decoded selection,
 * title, which and skip into the arguments. onCreateView forces the first skip items on and wires
 * the list to a MultiChoiceAdapter. Done sends which and the encoded selection to the host
 * Activity, which onAttach requires to implement ResultCallback, then pops the back stack. The
 * static helpers encode, decode and count these bitfields for callers.
 */
package es.fenralio.schoolmates.utils;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import es.fenralio.R;

import java.math.BigInteger;

public final class MultipleChoiceDialog extends android.support.v4.app.Fragment {
    private ResultCallback callback;
    private MultiChoiceAdapter adapter;

    public static MultipleChoiceDialog newInstance(int which, String title, String[] nameArray, String selection) {
        return newInstanceWithSkip(which, title, nameArray, selection, 0);
    }

    /**
     * selection must be non-null, since isEmpty is called on it. Decoding gives only as many flags
     * as the bitfield's bit length, so the array is padded with false up to the number of names.
     * For example, "5" with five names gives [true, false, true, false, false]. A longer array is
     * kept as it is.
     */
    public static MultipleChoiceDialog newInstanceWithSkip(int which, String title, String[] nameArray, String selection, int skip) {
        MultipleChoiceDialog multipleChoiceDialogFragment = new MultipleChoiceDialog();

        Bundle args = new Bundle();
        args.putStringArray("KEY_NAME_ARRAY", nameArray);
        if (selection.isEmpty()) {
            selection = "0";
        }
        boolean[] boolArray = decodeSelection(selection);
        if (boolArray.length < nameArray.length) {
            boolean[] largerArray = new boolean[nameArray.length];
            System.arraycopy(boolArray, 0, largerArray, 0, boolArray.length);
            boolArray = largerArray;
        }
        args.putBooleanArray("KEY_BOOL_ARRAY", boolArray);
        args.putString("KEY_TITLE", title);
        args.putInt("KEY_WHICH", which);
        args.putInt("KEY_SKIP", skip);
        multipleChoiceDialogFragment.setArguments(args);

        return multipleChoiceDialogFragment;
    }

    /**
     * Casts the host Activity to ResultCallback. If it doesn't implement it, a ClassCastException
     * naming the activity is thrown while attaching.
     */
    @Override
    public final void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            callback = (ResultCallback) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement ResultCallback");
        }
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_multiple_choice, container, false);

        View btnBack = view.findViewById(R.id.btnReturn);
        View btnDone = view.findViewById(R.id.btnDone);
        TextView txtTitle = (TextView) view.findViewById(R.id.txtTitle);
        final View btnToggleAll = view.findViewById(R.id.btnToggleAll);
        ListView listView = (ListView) view.findViewById(R.id.listView);

        txtTitle.setText(getArguments().getString("KEY_TITLE"));

        // Back only pops the back stack, when it has entries, and reports no result.
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                if (getActivity().getSupportFragmentManager().getBackStackEntryCount() > 0) {
                    getActivity().getSupportFragmentManager().popBackStack();
                }
            }
        });

        btnDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                if (callback != null) {
                    callback.onResult(getArguments().getInt("KEY_WHICH"), encodeSelection(adapter.selections));
                }
                if (getActivity().getSupportFragmentManager().getBackStackEntryCount() > 0) {
                    getActivity().getSupportFragmentManager().popBackStack();
                }
            }
        });

        // Flips the toggle-all button. Positions below adapter.offset are always set true, and all
        // others take the button's new state.
        btnToggleAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                btnToggleAll.setSelected(!btnToggleAll.isSelected());

                MultiChoiceAdapter adapter = MultipleChoiceDialog.this.adapter;
                boolean selected = btnToggleAll.isSelected();

                for (int index = 0, length = adapter.selections.length; index < length; index++)
                    if (index < adapter.offset) {
                        adapter.selections[index] = true;
                    } else {
                        adapter.selections[index] = selected;
                    }

                adapter.notifyDataSetChanged();
            }
        });

        // Forces the first skip items on, stopping at the array's end when skip is larger than the
        // array.
        int skip = getArguments().getInt("KEY_SKIP");
        boolean[] initialSelections = getArguments().getBooleanArray("KEY_BOOL_ARRAY");
        for (int index = 0; index < skip && index < initialSelections.length; index++) {
            initialSelections[index] = true;
        }
        // The toggle-all button starts selected only when every flag is true; an empty array
        // counts as all selected.
        boolean everythingSelected = true;
        for (boolean selection : initialSelections) {
            if (!selection) {
                everythingSelected = false;
                break;
            }
        }
        if (everythingSelected) {
            btnToggleAll.setSelected(true);
        }

        String[] nameArray = getArguments().getStringArray("KEY_NAME_ARRAY");
        adapter = new MultiChoiceAdapter(getActivity(), nameArray, initialSelections, btnToggleAll, skip);
        listView.setAdapter(adapter);

        return view;
    }

    // Encode a boolean array into a hex string where the bits are the booleans
    public static String encodeSelection(boolean[] selection) {
        BigInteger bigInt = BigInteger.ZERO;
        for (int index = 0; index < selection.length; index++)
            if (selection[index])
                bigInt = bigInt.or(BigInteger.ONE.shiftLeft(index));
        return bigInt.toString(16);
    }

    // Decode a boolean array from a hex string
    public static boolean[] decodeSelection(String bitfield) {
        if (bitfield == null || bitfield.isEmpty()) bitfield = "0";
        BigInteger bigInt = new BigInteger(bitfield, 16);
        boolean[] selection = new boolean[bigInt.bitLength()];
        for (int index = 0; index < selection.length; index++)
            selection[index] = bigInt.testBit(index);
        return selection;
    }

    // Count the set bits of a hex bitfield
    public static int countSelected(String bitfield) {
        if (bitfield == null || bitfield.isEmpty()) bitfield = "0";
        return new BigInteger(bitfield, 16).bitCount();
    }

    // Count the set bits among the first length positions of a hex bitfield
    public static int countSelectedUpTo(String bitfield, int length) {
        int count = 0;
        if (bitfield == null || bitfield.isEmpty()) bitfield = "0";
        BigInteger bigInt = new BigInteger(bitfield, 16);
        for (int i = 0; i < length && i < bigInt.bitLength(); i++)
            if (bigInt.testBit(i)) count++;
        return count;
    }

    /**
     * Example: "7" with length 3 gives true, while with length 4 it gives false, because bit 3 is
     * unset. A length of 0 always gives true.
     */
    public static boolean isAllSelectedUpTo(String bitfield, int length) {
        return countSelectedUpTo(bitfield, length) == length;
    }
}

/*
 * Supplies the localized labels for each school filter category and interprets encoded
 * multiple-choice selections against them. getOptions returns a new label array per category, and
 * a label's position in that array is the bit index used by the selection encodings.
 * getSelectedIndices turns an encoded selection into its set positions through
 * MultipleChoiceDialog. isAllOptionsSelected reads the selection as a hex bit mask and asks
 * getOptions for the option count to decide whether every label's bit is set.
 */
package es.fenralio.schoolmates.school;

import android.content.Context;

import es.fenralio.R;
import es.fenralio.schoolmates.utils.MultipleChoiceDialog;

import java.math.BigInteger;
import java.util.ArrayList;

public final class SchoolOptions {

    /**
     * Integer codes for the filter categories, accepted by getOptions and isAllOptionsSelected as
     * their type argument.
     */
    public static final class OptionType {
        public static final int LEVEL = 1;
        public static final int MODE = 2;
        public static final int LANGUAGE = 3;
        public static final int GENDER = 4;
        public static final int RELIGION = 5;
        public static final int DISTRICT = 6;

        /**
         * Every category code in declaration order, kept private so callers cannot change the
         * shared array.
         */
        private static final int[] VALUES = {
                LEVEL,
                MODE,
                LANGUAGE,
                GENDER,
                RELIGION,
                DISTRICT
        };

        /**
         * Returns a clone, so a caller that edits the result leaves VALUES intact for later
         * callers.
         */
        public static int[] copyValues() {
            return VALUES.clone();
        }

        /**
         * The class is final, so this protected constructor only lets code in this package create
         * an instance of a class that holds only constants and a static helper.
         */
        protected OptionType() {}
    }

    /**
     * Returns null when the context is null or the type is none of the OptionType codes. Otherwise
     * it returns a fresh array whose order fixes each option's bit position; for LANGUAGE, index 0
     * is unknown, 1 Chinese and 2 English.
     */
    public static String[] getOptions(Context context, int type) {
        if (context == null) {
            return null;
        }
        switch (type) {
            case OptionType.LEVEL:
                return new String[] {
                    context.getString(R.string.option_school_level_kindergarten),
                    context.getString(R.string.option_school_level_primary),
                    context.getString(R.string.option_school_level_secondary),
                    context.getString(R.string.option_school_level_tertiary)
                };
            case OptionType.MODE:
                return new String[] {
                    context.getString(R.string.option_school_mode_unknown),
                    context.getString(R.string.option_school_mode_am),
                    context.getString(R.string.option_school_mode_pm),
                    context.getString(R.string.option_school_mode_whole),
                    context.getString(R.string.option_school_mode_both)
                };
            case OptionType.LANGUAGE:
                return new String[] {
                    context.getString(R.string.option_school_language_unknown),
                    context.getString(R.string.option_school_language_chinese),
                    context.getString(R.string.option_school_language_english)
                };
            case OptionType.GENDER:
                return new String[] {
                    context.getString(R.string.option_school_gender_unknown),
                    context.getString(R.string.option_school_gender_male),
                    context.getString(R.string.option_school_gender_female),
                    context.getString(R.string.option_school_gender_mix)
                };
            case OptionType.RELIGION:
                return new String[] {
                    context.getString(R.string.option_school_religion_none),
                    context.getString(R.string.option_school_religion_chirstianity),
                    context.getString(R.string.option_school_religion_catholicism),
                    context.getString(R.string.option_school_religion_confucianism),
                    context.getString(R.string.option_school_religion_buddhism),
                    context.getString(R.string.option_school_religion_taoism),
                    context.getString(R.string.option_school_religion_rushidao),
                    context.getString(R.string.option_school_religion_islam),
                };
            case OptionType.DISTRICT:
                return new String[] {
                    context.getString(R.string.option_school_hk_district_unknown),
                    context.getString(R.string.option_school_hk_district_island),
                    context.getString(R.string.option_school_hk_district_kwai_tsing),
                    context.getString(R.string.option_school_hk_district_north),
                    context.getString(R.string.option_school_hk_district_sai_kung),
                    context.getString(R.string.option_school_hk_district_sha_tin),
                    context.getString(R.string.option_school_hk_district_tai_po),
                    context.getString(R.string.option_school_hk_district_tsuen_wan),
                    context.getString(R.string.option_school_hk_district_tuen_mun),
                    context.getString(R.string.option_school_hk_district_yuen_long),
                    context.getString(R.string.option_school_hk_district_kowloon_city),
                    context.getString(R.string.option_school_hk_district_kwun_tong),
                    context.getString(R.string.option_school_hk_district_sham_shui_po),
                    context.getString(R.string.option_school_hk_district_wong_tai_sin),
                    context.getString(R.string.option_school_hk_district_yau_tsim_mong),
                    context.getString(R.string.option_school_hk_district_central_western),
                    context.getString(R.string.option_school_hk_district_eastern),
                    context.getString(R.string.option_school_hk_district_southern),
                    context.getString(R.string.option_school_hk_district_wan_chai),
                    context.getString(R.string.option_school_hk_district_oversea)
                };
        }
        return null;
    }

    /**
     * Collects, in ascending order, the positions whose flag is true in the decoded selection; the
     * list is empty when no flag is set.
     */
    public static ArrayList<Integer> getSelectedIndices(String encoded) {
        ArrayList<Integer> indices = new ArrayList<>();
        boolean[] selections = MultipleChoiceDialog.decodeSelection(encoded);
        for (int i = 0; i < selections.length; i++) {
            if (selections[i]) {
                indices.add(i);
            }
        }
        return indices;
    }

    public static boolean isAllOptionsSelected(
        Context context,
        String selection,
        int type
    ) {
        // The option count sets how many low bits must be set, and a null context or unknown type
        // gives a count of zero.
        String[] options = getOptions(context, type);
        int size = options == null? 0 : options.length;
        // A null or empty selection returns false without parsing. Any other string must be hex,
        // or the BigInteger constructor throws NumberFormatException, which this method does not
        // catch.
        if (selection != null && !selection.isEmpty()) {
            // The selection is a hex bit mask with one bit per option
            BigInteger bi = new BigInteger(selection, 16);
            // A mask shorter than the option count must lack a top bit, so it fails at once. For
            // LANGUAGE's three options, "7" (binary 111) has bit length 3 and bits 0 to 2 set,
            // giving true; "5" (101) passes the length check but fails at bit 1; "3" (11) has bit
            // length 2 and fails the check.
            if (bi.bitLength() >= size) {
                for (int i = 0; i < size; i++) {
                    if (!bi.testBit(i)) {
                        return false;
                    }
                }
                return true;
            }
        }
        return false;
    }
}

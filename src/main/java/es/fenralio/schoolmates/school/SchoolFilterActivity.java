/*
 * Lets the user edit six school filters, each held as a hex string that MultipleChoiceDialog
 * decodes into per-option selection flags. Values arrive as Intent extras, each option row opens a
 * MultipleChoiceDialog, onResult stores the chosen string, and refreshChoices redraws the summary
 * of all six rows after every change. Reset restores the defaults, and Done returns all six
 * strings with RESULT_OK under the keys they were read from. The filter type number 1 to 6 links
 * each row, its current value, its option list, its skip count and the dialog results.
 */
package es.fenralio.schoolmates.school;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import es.fenralio.R;
import es.fenralio.schoolmates.AppUtils;
import es.fenralio.schoolmates.utils.MultipleChoiceDialog;
import es.fenralio.schoolmates.utils.ResultCallback;

// Filter types: 1 level, 2 mode, 3 district, 4 language, 5 gender, 6 religion
public class SchoolFilterActivity extends FragmentActivity implements ResultCallback {

	/**
	 * Each field holds one filter's hex selection string; reset writes the same literal, so an
	 * untouched filter and a reset one look the same to the caller.
	 */
	private String levelValue = "FFFFFFFF", modeValue = "FFFFFFFF", districtValue = "FFFFFFFF",
	languageValue = "FFFFFFFF", genderValue = "FFFFFFFF", religionValue = "FFFFFFFF";
	private View levelItem, modeItem, districtItem, languageItem, genderItem, religionItem;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppUtils.logActivityName(this);
		setContentView(R.layout.activity_school_filter);

		((TextView) findViewById(R.id.txtTitle))
				.setText(R.string.title_school_filter);

		levelItem = findViewById(R.id.itemLevel);
		modeItem = findViewById(R.id.itemMode);
		districtItem = findViewById(R.id.itemDistrict);
		languageItem = findViewById(R.id.itemLanguage);
		genderItem = findViewById(R.id.itemGender);
		religionItem = findViewById(R.id.itemReligion);

		setupItem(levelItem, R.string.filter_school_level,
				R.drawable.ic_filter_level);
		setupItem(modeItem, R.string.filter_school_mode,
				R.drawable.ic_filter_mode);
		setupItem(districtItem, R.string.filter_school_district,
				R.drawable.ic_filter_district);
		setupItem(languageItem, R.string.filter_school_language,
				R.drawable.ic_filter_language);
		setupItem(genderItem, R.string.filter_school_gender,
				R.drawable.ic_filter_gender);
		setupItem(religionItem, R.string.filter_school_religion,
				R.drawable.ic_filter_religion);

		// An Intent with no extras gets an empty Bundle, so the reads below need no null check.
		Bundle extras = getIntent().getExtras() != null ? getIntent().getExtras() : new Bundle();
		// These replace the field defaults. A missing extra keeps the default "FFFFFFFF".
		levelValue = extras.getString("KEY_LEVEL", levelValue);
		modeValue = extras.getString("KEY_MODE", modeValue);
		districtValue = extras.getString("KEY_DISTRICT", districtValue);
		languageValue = extras.getString("KEY_LANGUAGE", languageValue);
		genderValue = extras.getString("KEY_GENDER", genderValue);
		religionValue = extras.getString("KEY_RELIGION", religionValue);
		// Runs after all six fields are set, because it redraws every row.
		refreshChoices();
	}

	/**
	 * Each row layout holds txtTitle, imgIcon and txtChoice views; getChoiceView later looks up
	 * the same txtChoice.
	 */
	private void setupItem(View item, int titleResId, int iconResId) {
		((TextView) item.findViewById(R.id.txtTitle))
				.setText(getString(titleResId));
		((ImageView) item.findViewById(R.id.imgIcon))
				.setImageResource(iconResId);
	}

	private void refreshChoices() {
		updateChoiceText(1, levelValue);
		updateChoiceText(2, modeValue);
		updateChoiceText(3, districtValue);
		updateChoiceText(4, languageValue);
		updateChoiceText(5, genderValue);
		updateChoiceText(6, religionValue);
	}

	/**
	 * Summary for one row: the all text when the first check finds every option counted, otherwise
	 * the comma-separated names of selected options after the skipped ones, or the none text.
	 */
	private void updateChoiceText(int opType, String value) {
		String result = null;

		int maxBits = getFilterOptions(this, opType).length;
		// If the count countSelectedUpTo returns over this type's options reaches the option
		// count, the row shows the all text without decoding.
		if (MultipleChoiceDialog.countSelectedUpTo(value, maxBits) >= maxBits) {
			result = getString(R.string.filter_all);
		} else {
			int skipCount = getSkipCount(opType);
			maxBits = getFilterOptions(this, opType).length;
			if (value != null && !value.isEmpty()) {
				// The skipped leading options count as selected
				int countSelected = skipCount;
				// The string is decoded only when more options count as selected than the skip
				// count; otherwise the row shows none.
				if (MultipleChoiceDialog.countSelectedUpTo(value, maxBits) > getSkipCount(opType)) {
					StringBuilder sb = new StringBuilder();
					boolean[] bits = MultipleChoiceDialog.decodeSelection(value);
					String[] options = getFilterOptions(this, opType);
					int index = skipCount;
					// Stops when either the decoded flags or the option names run out, so a short
					// string or a long option list never indexes past either array.
					while (index < bits.length && index < options.length) {
						if (bits[index]) {
							countSelected++;
							if (sb.length() > 0) {
								sb.append(", ");
							}
							sb.append(options[index]);
						}
						index++;
					}

					// Example: for level (skip 2) with 5 options and flags set at 2, 3 and 4,
					// countSelected goes 2, 3, 4, 5, which equals 5, so the row shows all; with
					// only index 3 set it reaches 3 and the row shows options[3].
					if (countSelected == options.length) {
						result = getString(R.string.filter_all);
					} else {
						result = sb.toString();
					}
				} else {
					result = getString(R.string.filter_none);
				}
			} else {
				result = getString(R.string.filter_none);
			}
		}
		TextView textView  = getChoiceView(opType);
		textView.setText(result);
	}

	/**
	 * Maps a filter type to the txtChoice view of its row.
	 */
	private TextView getChoiceView(int opType) {
		TextView view = null;
		switch (opType) {
			case 1: {
				view = (TextView) levelItem.findViewById(R.id.txtChoice);
				break;
			}
			case 2: {
				view = (TextView) modeItem.findViewById(R.id.txtChoice);
				break;
			}
			case 3: {
				view = (TextView) districtItem.findViewById(R.id.txtChoice);
				break;
			}
			case 4: {
				view = (TextView) languageItem.findViewById(R.id.txtChoice);
				break;
			}
			case 5: {
				view =  (TextView) genderItem.findViewById(R.id.txtChoice);
				break;
			}
			case 6: {
				view = (TextView) religionItem.findViewById(R.id.txtChoice);
				break;
			}
		}
		return view;
	}

	/**
	 * Return finishes without calling setResult, so the caller gets the cancelled result and no
	 * data.
	 */
	public void onClick(View view) {
		int id = view.getId();
		switch (id) {
			case R.id.itemLevel: {
				openFilterFragment(1, R.string.filter_school_level);
				break;
			}
			case R.id.itemMode: {
				openFilterFragment(2, R.string.filter_school_mode);
				break;
			}
			case R.id.itemDistrict: {
				openFilterFragment(3, R.string.filter_school_district);
				break;
			}
			case R.id.itemLanguage: {
				openFilterFragment(4, R.string.filter_school_language);
				break;
			}
			case R.id.itemGender: {
				openFilterFragment(5, R.string.filter_school_gender);
				break;
			}
			case R.id.itemReligion: {
				openFilterFragment(6, R.string.filter_school_religion);
				break;
			}
			case R.id.btnReturn:
				finish();
				break;
			// Reset changes only this screen; the caller sees nothing until Done.
			case R.id.btnReset:
				levelValue = "FFFFFFFF";
				modeValue = "FFFFFFFF";
				districtValue = "FFFFFFFF";
				languageValue = "FFFFFFFF";
				genderValue = "FFFFFFFF";
				religionValue = "FFFFFFFF";
				refreshChoices();
				break;
			case R.id.btnDone:
				Intent data = new Intent();
				data.putExtra("KEY_LEVEL", levelValue);
				data.putExtra("KEY_MODE", modeValue);
				data.putExtra("KEY_DISTRICT", districtValue);
				data.putExtra("KEY_LANGUAGE", languageValue);
				data.putExtra("KEY_GENDER", genderValue);
				data.putExtra("KEY_RELIGION", religionValue);
				setResult(RESULT_OK, data);
				finish();
				break;
		}
	}

	/**
	 * Opens the dialog for one filter with its current string and skip count, adding it on a
	 * back-stack entry so Back removes it.
	 */
	private void openFilterFragment(int opType, int titleResId) {
		String value = null;
		String title = getString(titleResId);
		String[] options = getFilterOptions(this, opType);
		switch (opType) {
			case 1: {
				value = levelValue;
				break;
			}
			case 2: {
				value = modeValue;
				break;
			}
			case 3: {
				value = districtValue;
				break;
			}
			case 4: {
				value = languageValue;
				break;
			}
			case 5: {
				value = genderValue;
				break;
			}
			case 6: {
				value = religionValue;
				break;
			}
		}
		MultipleChoiceDialog fragment = MultipleChoiceDialog.newInstanceWithSkip(opType,
				title, options, value, getSkipCount(opType));
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		transaction.add(R.id.fragment_container, fragment,
				fragment.getClass().getName());
		transaction.addToBackStack(null);
		transaction.commit();
	}

	/**
	 * Number of leading options that the summary never lists and always counts as selected: 2 for
	 * level, 0 for religion, 1 for the other filters, and 0 for an unknown type.
	 */
	private static int getSkipCount(int filterType) {
		int limit = 0;
		switch (filterType) {
			case 1: {
				limit = 2;
				break;
			}
			case 2:
			case 3:
			case 4:
			case 5: {
				limit = 1;
				break;
			}
			case 6: {
				limit = 0;
				break;
			}
		}
		return limit;
	}

	/**
	 * Returns an empty array for an unknown type; it is public and static and needs only a
	 * Context.
	 */
	public static String[] getFilterOptions(Context context, int filterType) {
		String[] values = new String[0];
		switch (filterType) {
			case 1: {
				values = SchoolOptions.getOptions(context, SchoolOptions.OptionType.LEVEL);
				break;
			}
			case 2: {
				values = SchoolOptions.getOptions(context, SchoolOptions.OptionType.MODE);
				break;
			}
			case 3: {
				values = SchoolOptions.getOptions(context, SchoolOptions.OptionType.DISTRICT);
				break;
			}
			case 4: {
				values = SchoolOptions.getOptions(context, SchoolOptions.OptionType.LANGUAGE);
				break;
			}
			case 5: {
				values = SchoolOptions.getOptions(context, SchoolOptions.OptionType.GENDER);
				break;
			}
			case 6: {
				values = SchoolOptions.getOptions(context, SchoolOptions.OptionType.RELIGION);
				break;
			}
		}
		return values;
	}

	/**
	 * Stores the string under the given type and redraws all rows; an unknown type changes nothing
	 * but still triggers the refresh.
	 */
	@Override
	public final void onResult(int filterType, String hexString) {
		switch (filterType) {
		case 1:
			levelValue = hexString;
			break;
		case 2:
			modeValue = hexString;
			break;
		case 3:
			districtValue = hexString;
			break;
		case 4:
			languageValue = hexString;
			break;
		case 5:
			genderValue = hexString;
			break;
		case 6:
			religionValue = hexString;
			break;
		default:
			break;
		}
		refreshChoices();
	}
}

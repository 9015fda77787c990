/*
 * Holds six search filter values for subclasses, each starting as "FFFFFFFF". When a request with
 * code 1001 returns RESULT_OK, all six are replaced from the result's extras and the subclass's
 * applyFilters runs.
 */
package es.fenralio.schoolmates.main;

import android.content.Intent;

import es.fenralio.schoolmates.base.PermissionActivity;

public abstract class SearchFilterActivity extends PermissionActivity {
    public String level = "FFFFFFFF", mode = "FFFFFFFF", district = "FFFFFFFF",
            language = "FFFFFFFF", gender = "FFFFFFFF", religion = "FFFFFFFF";

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 1001: {
                    // Each extra is read without a default, so a missing key sets that field to
                    // null.
                    gender = data.getStringExtra("KEY_GENDER");
                    language = data.getStringExtra("KEY_LANGUAGE");
                    level = data.getStringExtra("KEY_LEVEL");
                    district = data.getStringExtra("KEY_DISTRICT");
                    religion = data.getStringExtra("KEY_RELIGION");
                    mode = data.getStringExtra("KEY_MODE");
                    applyFilters();
                }
                break;
            }
        }
    }

    public abstract void applyFilters();
}

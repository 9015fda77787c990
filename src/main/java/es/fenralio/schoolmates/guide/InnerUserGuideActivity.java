/*
 * Shows the same guide pager. Finishing the guide only closes this activity and returns to
 * whatever screen started it.
 */
package es.fenralio.schoolmates.guide;

import android.os.Bundle;

import es.fenralio.schoolmates.AppUtils;

public class InnerUserGuideActivity extends BaseGuideActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppUtils.logActivityName(this);
        setupPager();
    }

    @Override
    public final void onGuideFinished() {
        finish();
    }
}

/*
 * Shows the guide pager. Finishing the guide marks first use as done through AppUtils, starts
 * LoginActivity and then finishes, so this screen leaves the back stack.
 */
package es.fenralio.schoolmates.guide;

import android.content.Intent;
import android.os.Bundle;

import es.fenralio.schoolmates.AppUtils;
import es.fenralio.schoolmates.start.LoginActivity;

public class FirstGuideActivity extends BaseGuideActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppUtils.logActivityName(this);
        setupPager();
    }

    @Override
    public final void onGuideFinished() {
        AppUtils.markFirstUseDone(this);
        startActivity(new Intent(this, LoginActivity.class));
        finish();
    }
}

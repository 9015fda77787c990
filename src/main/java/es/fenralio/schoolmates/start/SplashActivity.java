/*
 * Shows a splash screen, loads school data from the server if the local school cache is empty,
 * then after a delay opens MainActivity when a valid token exists, the first-use guide on first
 * use, or LoginActivity otherwise.
 */
package es.fenralio.schoolmates.start;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import es.fenralio.R;
import es.fenralio.schoolmates.AppUtils;
import es.fenralio.schoolmates.AuthUtils;
import es.fenralio.schoolmates.FeedMessageCache;
import es.fenralio.schoolmates.guide.FirstGuideActivity;
import es.fenralio.schoolmates.main.MainActivity;
import es.fenralio.schoolmates.network.HttpRequestTask;

public class SplashActivity extends Activity {
    private final String TAG = getClass().getSimpleName();
    private Handler handler;
    /**
     * Runs on the main thread via the Handler; onDestroy removes it so a destroyed splash cannot
     * launch anything.
     */
    private final Runnable launchRunnable = new Runnable() {
        @Override
        public void run() {
            // Does nothing while the update dialog is showing, so no activity replaces it.
            if(HttpRequestTask.updateDialogShown)
                return;
            Intent intent;
            if(AuthUtils.hasValidToken(SplashActivity.this))
                intent = new Intent(SplashActivity.this, MainActivity.class);
            else if(AppUtils.isFirstUse(SplashActivity.this))
                intent = new Intent(SplashActivity.this, FirstGuideActivity.class);
            else
                intent = new Intent(SplashActivity.this, LoginActivity.class);
            startActivity(intent);
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppUtils.logActivityName(this);
        setContentView(R.layout.activity_splash);
        // When the intent has FLAG_ACTIVITY_BROUGHT_TO_FRONT set, the splash closes at once
        // instead of routing again.
        if((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0)
            finish();
        else {
            FeedMessageCache.initDatabase(this);
            if (FeedMessageCache.countSchoolDBData() <= 0L) { // update from server
                FeedMessageCache.refreshSchools(this, true);
            }
            // launch main
            handler = new Handler();
            // Users with a valid token wait 1000 ms, others 2000 ms.
            handler.postDelayed(launchRunnable, AuthUtils.hasValidToken(this) ? 1000 : 2000);
        }
    }

    @Override
    protected void onDestroy() {
        if (handler != null)
            handler.removeCallbacks(launchRunnable);
        super.onDestroy();
    }
}

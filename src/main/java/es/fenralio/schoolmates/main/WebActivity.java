/*
 * Shows one bundled HTML asset in a WebView, chosen by the integer extra KEY_WEB_PAGE, with a
 * matching title. The return button closes the screen.
 */
package es.fenralio.schoolmates.main;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import es.fenralio.R;
import es.fenralio.schoolmates.AppUtils;
import es.fenralio.schoolmates.LocaleUtils;

public class WebActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppUtils.logActivityName(this);
        setContentView(R.layout.activity_web);

        String url = null;
        String title = null;
        // A missing extra defaults to 0, the statement page. Any value other than 0, 1 or 2 leaves
        // url and title null.
        switch (getIntent().getIntExtra("KEY_WEB_PAGE", 0)) {
            case 0:
                url = "file:///android_asset/statement_of_right_en.html";
                title = getString(R.string.setting_txt_statement_of_right);
                break;
            case 1:
                url = "file:///android_asset/open_source_copyright.html";
                title = getString(R.string.setting_txt_open_source_library);
                break;
            case 2:
                // Only the data policy has a Chinese version: LocaleUtils.isChinese picks the
                // zh_hk file, and English is used otherwise.
                url = LocaleUtils.isChinese() ?
                        "file:///android_asset/data_policy_zh_hk.html" : "file:///android_asset/data_policy_en.html";
                title = getString(R.string.setting_txt_data_policy);
                break;
        }
        ((TextView) findViewById(R.id.txtTitle)).setText(title);

        WebView webView = (WebView) findViewById(R.id.webView);
        // Returning true consumes every long press, so the WebView's default long-press handling
        // never runs.
        webView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return true;
            }
        });
        webView.setLongClickable(false);
        webView.loadUrl(url);
    }

    /**
     * Only btnReturn is handled, and it closes the activity.
     */
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btnReturn:
                finish();
                break;
        }
    }
}

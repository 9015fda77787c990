package es.fenralio.schoolmates.main.post;

import android.content.Context;
import android.text.style.ClickableSpan;
import android.view.View;

public final class ProfileLinkSpan extends ClickableSpan {
    private Context context;
    private String postKey;

    public ProfileLinkSpan(Context context, String postKey) {
        this.context = context;
        this.postKey = postKey;
    }

    /**
     * A click opens the post identified by postKey through PostTypeUtils, using the context given at
     * construction.
     */
    @Override
    public final void onClick(View view) {
        PostTypeUtils.openPostByKey(this.context, this.postKey);
    }
}

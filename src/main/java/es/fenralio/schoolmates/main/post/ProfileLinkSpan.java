package es.fenralio.schoolmates.main.post;

import android.content.Context;
import android.text.style.ClickableSpan;
import android.view.View;

public final class ProfileLinkSpan extends ClickableSpan {
    private Context context;
    private String key;

    public ProfileLinkSpan(Context context, String str) {
        this.context = context;
        this.key = str;
    }

    /**
     * A click opens the post identified by key through PostTypeUtils, using the context given at
     * construction.
     */
    @Override
    public final void onClick(View view) {
        StringBuilder stringBuilder = new StringBuilder("onClick: ");
        stringBuilder.append(this.key);
        PostTypeUtils.openPostByKey(this.context, this.key);
    }
}

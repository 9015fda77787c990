/*
 * Stand-in for com.facebook.share.model.ShareContent of the Facebook SDK (not available here).
 */
package com.facebook.share.model;

import android.net.Uri;

public abstract class ShareContent {
    protected ShareContent() {
    }
}

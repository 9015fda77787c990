/*
 * Stand-in for com.facebook.share.model.ShareLinkContent of the Facebook SDK (not available here).
 */
package com.facebook.share.model;

import android.net.Uri;

public final class ShareLinkContent extends ShareContent {
    final Uri contentUrl;
    final String contentDescription;
    final String contentTitle;
    final Uri imageUrl;

    /**
     * The SDK class exposes these values through getters such as getContentUrl and
     * getContentTitle; this stub gives them no public accessor.
     */
    private ShareLinkContent(Builder builder) {
        this.contentUrl = builder.contentUrl;
        this.contentDescription = builder.contentDescription;
        this.contentTitle = builder.contentTitle;
        this.imageUrl = builder.imageUrl;
    }

    public static final class Builder {
        private Uri contentUrl;
        private String contentDescription;
        private String contentTitle;
        private Uri imageUrl;

        public Builder setContentUrl(Uri contentUrl) {
            this.contentUrl = contentUrl;
            return this;
        }

        public Builder setContentDescription(String contentDescription) {
            this.contentDescription = contentDescription;
            return this;
        }

        public Builder setContentTitle(String contentTitle) {
            this.contentTitle = contentTitle;
            return this;
        }

        public Builder setImageUrl(Uri imageUrl) {
            this.imageUrl = imageUrl;
            return this;
        }

        public ShareLinkContent build() {
            return new ShareLinkContent(this);
        }
    }
}

/*
 * Image entry for posts and comments that adds an owner uid and two hosts to the fields of
 * PostCommentImage.
 */
package es.fenralio.schoolmates.main.post;

import es.fenralio.schoolmates.JsonOptions;
import es.fenralio.schoolmates.main.profile.PostCommentImage;

import org.json.JSONObject;

public class ImageItem extends PostCommentImage {

    public Long uid;

    public String img_host;

    public String thumbnail_host;

    public static ImageItem fromJson(final JSONObject obj) {
        if (obj == null) return null;
        ImageItem ret = new ImageItem();
        // The shared fields are filled by PostCommentImage.fromJson on this same instance before
        // the subclass fields are read.
        PostCommentImage.fromJson(ret, obj);
        ret.uid = JsonOptions.optLong(obj, "uid");
        ret.img_host = JsonOptions.optString(obj, "img_host");
        ret.thumbnail_host = JsonOptions.optString(obj, "thumbnail_host");
        return ret;
    }
}

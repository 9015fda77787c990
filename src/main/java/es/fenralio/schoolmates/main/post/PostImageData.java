/*
 * Holds the image fields received for a post and copies them into a dao Image. convertToImage maps
 * img_id to the Image id and sets height and width to 1 each instead of taking them from the data;
 * every call builds a new Image.
 */
package es.fenralio.schoolmates.main.post;

import es.fenralio.dao.Image;
import es.fenralio.schoolmates.PlaceholderMarker;

public class PostImageData extends PlaceholderMarker {
    public Long status;
    public Long update_time;
    public Long uid;
    public Long img_id;
    public Long create_time;
    public Long type;
    public String img_url;
    public String img_host;
    public String thumbnail_host;

    public Image convertToImage() {
        Image image = new Image();
        image.setStatus(status);
        image.setUpdate_time(update_time);
        image.setUid(uid);
        image.setId(img_id);
        image.setCreate_time(create_time);
        image.setType(type);
        image.setImg_url(img_url);
        image.setImg_host(img_host);
        image.setThumbnail_host(thumbnail_host);
        image.setImg_height(1);
        image.setImg_width(1);
        return image;
    }
}

/*
 * Mutable state for one video attachment across the upload steps: local video and thumbnail paths,
 * server ids, the current request and parsed server results.
 */
package es.fenralio.schoolmates.video.model;

import es.fenralio.schoolmates.main.post.PostImageData;
import es.fenralio.schoolmates.network.HttpRequestTask;

import org.json.JSONObject;

public final class VideoFile {
    public String path = "";
    public String imagePath = null;
    public Long mediaId = null;
    public Long imageId = null;
    public boolean imageUploaded = false;
    public HttpRequestTask request;
    public PostImageData imageData = null;
    public JSONObject mediaJson = null;
}

package es.fenralio.schoolmates.video.model;

import java.io.File;

/**
 * Upload arguments in the order uploadVideoFile passes them: video id, host, upload url, media id.
 */
public final class VideoUploadParams {

    public File file;
    public String first;
    public String second;
    public String third;
    public String fourth;

    public VideoUploadParams(File file, String first, String second, String third, String fourth){
        this.file = file;
        this.first = first;
        this.second = second;
        this.third = third;
        this.fourth = fourth;
    }

}

package es.fenralio.schoolmates.video.model;

import java.io.File;

/**
 * Upload arguments in the order uploadVideoFile passes them: key, policy, signature, uid.
 */
public final class VideoUploadParams {

    public File file;
    public String key;
    public String policy;
    public String signature;
    public String uid;

    public VideoUploadParams(File file, String key, String policy, String signature, String uid){
        this.file = file;
        this.key = key;
        this.policy = policy;
        this.signature = signature;
        this.uid = uid;
    }

}

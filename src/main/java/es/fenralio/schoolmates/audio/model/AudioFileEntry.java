/*
 * Pairs an audio file with the key, policy, signature and uid strings given at construction; every
 * field is public and can be reassigned.
 */
package es.fenralio.schoolmates.audio.model;

import java.io.File;

public final class AudioFileEntry {
    public File file;

    public String key;
    public String policy;
    public String signature;
    public String uid;

    public AudioFileEntry(File file, String key, String policy, String signature, String uid) {
        super();
        this.file = file;
        this.key = key;
        this.policy = policy;
        this.signature = signature;
        this.uid = uid;
    }
}

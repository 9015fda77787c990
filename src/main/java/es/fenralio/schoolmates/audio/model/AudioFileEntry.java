package es.fenralio.schoolmates.audio.model;

import java.io.File;

public final class AudioFileEntry {
    public File file;

    public String name;
    public String path;
    public String mimeType;
    public String author;

    public AudioFileEntry(File file, String name, String path, String mimeType, String displayName) {
        super();
        this.file = file;
        this.name = name;
        this.path = path;
        this.mimeType = mimeType;
        // The constructor's displayName argument is stored as author, not as name.
        this.author = displayName;
    }
}

package es.fenralio.schoolmates.audio.model;

import es.fenralio.schoolmates.network.HttpRequestTask;

import org.json.JSONObject;

public final class RecordingState {

    public HttpRequestTask task;
    /**
     * Null until the media id is known; fileName starts empty rather than null.
     */
    public Long mediaId = null;
    public String fileName = "";
    public JSONObject mediaJson = null;

}

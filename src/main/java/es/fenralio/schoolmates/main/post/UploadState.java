package es.fenralio.schoolmates.main.post;

import es.fenralio.schoolmates.network.HttpRequestTask;

/**
 * Tracks one image upload. imageId stays null until the upload assigns it, and imagePath starts
 * empty, not null.
 */
public final class UploadState {
  public PostImageData payload;
  public HttpRequestTask request;
  public Long imageId = null;
  public String imagePath = "";
}

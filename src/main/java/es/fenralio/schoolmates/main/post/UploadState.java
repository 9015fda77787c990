package es.fenralio.schoolmates.main.post;

import es.fenralio.schoolmates.network.HttpRequestTask;

/**
 * Tracks one upload. postId stays null until it is assigned, and text starts empty, not null.
 */
public final class UploadState {
  public PostImageData payload;
  public HttpRequestTask request;
  public Long postId = null;
  public String text = "";
}

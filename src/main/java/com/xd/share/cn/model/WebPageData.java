package com.xd.share.cn.model;

/**
 * A web page to share. thumbData wins over thumbUri when both are given.
 */
public class WebPageData {
  public String title;
  public String url;
  public String summary;
  public String thumbUri;
  public byte[] thumbData;
}

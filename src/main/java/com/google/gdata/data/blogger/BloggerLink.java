package com.google.gdata.data.blogger;

/**
 * Blogger specific link rel values.
 * 
 */
public class BloggerLink {

  private BloggerLink() {
  }

  /**
   * Link rels that map to URLs in blogger Atom metadata.
   */
  public final static class Rel {
    public static final String TEMPLATE =
        "http://schemas.google.com/blogger/2008#template";
    public static final String SETTINGS =
        "http://schemas.google.com/blogger/2008#settings";
    public static final String REPLIES =
        "replies";
  }
}

// Replacement for the maker's com.talvovel.droid4me.download.DownloadSpecs (not available), written from its
// callers: the specifications of an image to show, which the instructions read.
package com.talvovel.droid4me.download;

public final class DownloadSpecs
{

  /**
   * An image shown, while it is fetched, with a placeholder resource (0 or -1: none).
   */
  public static class TemporaryImageSpecs
  {

    public final int imageResourceId;

    public TemporaryImageSpecs(int imageResourceId)
    {
      this.imageResourceId = imageResourceId;
    }

  }

  /**
   * An image with a placeholder, of a given size.
   */
  public static class SizedImageSpecs
      extends TemporaryImageSpecs
  {

    public final int width;

    public final int height;

    public SizedImageSpecs(int imageResourceId, int width, int height)
    {
      super(imageResourceId);
      this.width = width;
      this.height = height;
    }

  }

  private DownloadSpecs()
  {
  }

}

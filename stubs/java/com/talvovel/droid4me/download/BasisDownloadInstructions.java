// Replacement for the maker's com.talvovel.droid4me.download.BasisDownloadInstructions (not available), written
// from its callers, which only name the type of the last parameter of DownloadInstructions.Instructions#getInputStream.
package com.talvovel.droid4me.download;

public final class BasisDownloadInstructions
{

  /**
   * Given to the instructions when they are asked for a local stream of an image.
   */
  public interface InputStreamDownloadInstructor
  {
  }

  private BasisDownloadInstructions()
  {
  }

}

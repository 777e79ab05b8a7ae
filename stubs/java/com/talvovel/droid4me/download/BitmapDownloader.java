// Replacement for the maker's com.talvovel.droid4me.download.BitmapDownloader (not available), written from its
// callers: the numbered image downloaders, whose count and memory water marks the application sets before the
// first use.
package com.talvovel.droid4me.download;

public class BitmapDownloader
    extends BasisBitmapDownloader
{

  public static int INSTANCES_COUNT = 1;

  /**
   * By instance: above this size the memory cache drops its least recently used bitmaps...
   */
  public static long[] HIGH_LEVEL_MEMORY_WATER_MARK_IN_BYTES = { 16L * 1024 * 1024 };

  /**
   * ... until it is under this one.
   */
  public static long[] LOW_LEVEL_MEMORY_WATER_MARK_IN_BYTES = { 8L * 1024 * 1024 };

  private static BitmapDownloader[] instances;

  public static BitmapDownloader getInstance()
  {
    return BitmapDownloader.getInstance(0);
  }

  public static synchronized BitmapDownloader getInstance(int index)
  {
    if (instances == null)
    {
      instances = new BitmapDownloader[INSTANCES_COUNT];
    }
    if (instances[index] == null)
    {
      instances[index] = new BitmapDownloader(HIGH_LEVEL_MEMORY_WATER_MARK_IN_BYTES[index], LOW_LEVEL_MEMORY_WATER_MARK_IN_BYTES[index]);
    }
    return instances[index];
  }

  protected BitmapDownloader(long highLevelMemoryWaterMarkInBytes, long lowLevelMemoryWaterMarkInBytes)
  {
    super(highLevelMemoryWaterMarkInBytes, lowLevelMemoryWaterMarkInBytes);
  }

}

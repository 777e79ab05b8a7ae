// Replacement for the maker's com.talvovel.droid4me.cache.Values (not available), written from its callers:
// the exception of a cached value that could not be had, the events of a cached value, a value backed by a cacher.
package com.talvovel.droid4me.cache;

public final class Values
{

  /**
   * A value could be taken neither from the cache nor from its source; the cause says why (a
   * {@link com.talvovel.droid4me.ws.WebServiceClient.CallException} when the web service failed).
   */
  public static class CacheException
      extends Exception
  {

    public CacheException(String message, Throwable cause)
    {
      super(message, cause);
    }

  }

  /**
   * Told where a value was taken from, and how it went.
   */
  public interface CachingEvent
  {

    /**
     * The value was asked to its source (the network).
     */
    void onUriStreamParser(Cacher.Status status);

    /**
     * The value was read from the cache.
     */
    void onIOStreamer(Cacher.Status status);

  }

  public static class BackedCachedValue<BusinessObjectType, UriType, ParameterType, BusinessExceptionType extends Exception, PersistenceExceptionType extends Exception, NoInputExceptionType extends Exception>
  {

    public final Cacher<BusinessObjectType, UriType, ParameterType, BusinessExceptionType, PersistenceExceptionType, NoInputExceptionType> cacher;

    public BackedCachedValue(Cacher<BusinessObjectType, UriType, ParameterType, BusinessExceptionType, PersistenceExceptionType, NoInputExceptionType> cacher)
    {
      this.cacher = cacher;
    }

  }

  private Values()
  {
  }

}

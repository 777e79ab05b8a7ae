// Replacement for the maker's com.talvovel.droid4me.wscache.BackedWSUriStreamParser (not available), written from
// its callers: web service values backed by a Persistence, taken from the cache while younger than a retention
// and from the network otherwise.
package com.talvovel.droid4me.wscache;

import com.talvovel.droid4me.cache.Cacher;
import com.talvovel.droid4me.cache.Persistence;
import com.talvovel.droid4me.cache.Values;
import com.talvovel.droid4me.ws.WebServiceCaller;
import com.talvovel.droid4me.ws.WebServiceClient.CallException;
import com.talvovel.droid4me.ws.WithCacheWSUriStreamParser;

public abstract class BackedWSUriStreamParser<BusinessObjectType, ParameterType, ParseExceptionType extends Exception, PersistenceExceptionType extends Exception>
    extends WithCacheWSUriStreamParser<BusinessObjectType, ParameterType, ParseExceptionType, PersistenceExceptionType>
{

  /**
   * Values that depend on a parameter.
   */
  public abstract static class BackedUriStreamedMap<BusinessObjectType, ParameterType, ParseExceptionType extends Exception, PersistenceExceptionType extends Exception>
      extends BackedWSUriStreamParser<BusinessObjectType, ParameterType, ParseExceptionType, PersistenceExceptionType>
  {

    public BackedUriStreamedMap(Persistence persistence, WebServiceCaller webServiceCaller)
    {
      super(persistence, webServiceCaller);
    }

  }

  /**
   * A single value (its parameter is <code>null</code>).
   */
  public abstract static class BackedUriStreamedValue<BusinessObjectType, ParameterType, ParseExceptionType extends Exception, PersistenceExceptionType extends Exception>
      extends BackedWSUriStreamParser<BusinessObjectType, ParameterType, ParseExceptionType, PersistenceExceptionType>
  {

    public BackedUriStreamedValue(Persistence persistence, WebServiceCaller webServiceCaller)
    {
      super(persistence, webServiceCaller);
    }

  }

  /**
   * The cached access to the values. Values are parsed again from the persistence on each read (no memory layer).
   */
  public final class Backed
  {

    /**
     * @param fromCache whether the cached value may be returned, when it is younger than the retention; otherwise the
     *          value is asked to the network (and kept)
     * @throws Values.CacheException when the value could be had neither way; a failed call is its cause
     */
    public BusinessObjectType getRetentionValue(boolean fromCache, long retentionInMilliseconds, Values.CachingEvent cachingEvent,
        ParameterType parameters)
        throws Values.CacheException
    {
      final KeysAggregator<ParameterType> keys = computeUri(parameters);
      final String cacheUri = computeCacheUri(parameters, keys);
      if (fromCache == true)
      {
        final BusinessObjectType value = readFromCache(parameters, cacheUri, retentionInMilliseconds);
        if (value != null)
        {
          if (cachingEvent != null)
          {
            cachingEvent.onIOStreamer(Cacher.Status.Success);
          }
          return value;
        }
      }
      try
      {
        final BusinessObjectType value = fetchAndCache(parameters, keys, cacheUri);
        if (cachingEvent != null)
        {
          cachingEvent.onUriStreamParser(Cacher.Status.Success);
        }
        return value;
      }
      catch (CallException exception)
      {
        if (cachingEvent != null)
        {
          cachingEvent.onUriStreamParser(Cacher.Status.Failure);
        }
        throw new Values.CacheException("Could not get the value of the parameters " + parameters, exception);
      }
    }

    /**
     * @param fromMemory unused: there is no memory layer
     * @return the cached value whatever its age, or <code>null</code> when there is none
     */
    public BusinessObjectType getOnlyFromCacheValue(boolean fromMemory, Values.CachingEvent cachingEvent, ParameterType parameters)
        throws Values.CacheException
    {
      final BusinessObjectType value = readFromCache(parameters, computeCacheUri(parameters, computeUri(parameters)), Long.MAX_VALUE);
      if (cachingEvent != null)
      {
        cachingEvent.onIOStreamer(value != null ? Cacher.Status.Success : Cacher.Status.Failure);
      }
      return value;
    }

    public BusinessObjectType getOnlyFromCacheValue(boolean fromMemory, Values.CachingEvent cachingEvent)
        throws Values.CacheException
    {
      return getOnlyFromCacheValue(fromMemory, cachingEvent, null);
    }

    /**
     * Forgets every value of this parser that the cache holds.
     */
    public void empty()
    {
      persistence.removeStartingWith(getCachePrefix());
    }

  }

  public final Backed backed = new Backed();

  protected BackedWSUriStreamParser(Persistence persistence, WebServiceCaller webServiceCaller)
  {
    super(persistence, webServiceCaller);
  }

}

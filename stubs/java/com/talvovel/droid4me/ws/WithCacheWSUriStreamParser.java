// Replacement for the maker's com.talvovel.droid4me.ws.WithCacheWSUriStreamParser (not available), written from
// its callers: a WSUriStreamParser whose answers are kept in a Persistence, under the URI of the cache key.
package com.talvovel.droid4me.ws;

import java.io.ByteArrayInputStream;
import java.util.Collections;
import java.util.Date;

import android.util.Log;

import com.talvovel.droid4me.bo.Business;
import com.talvovel.droid4me.cache.Persistence;
import com.talvovel.droid4me.cache.Values;
import com.talvovel.droid4me.ws.WebServiceClient.CallException;
import com.talvovel.droid4me.ws.WebServiceClient.HttpCallTypeAndBody;

public abstract class WithCacheWSUriStreamParser<BusinessObjectType, ParameterType, ParseExceptionType extends Exception, PersistenceExceptionType extends Exception>
    extends WSUriStreamParser<BusinessObjectType, ParameterType, ParseExceptionType>
{

  /**
   * The key of the cache source: the URI under which the value of a parameter is kept.
   */
  public interface IOStreamerSourceKey<ParameterType>
  {

    String computeUri(ParameterType parameters);

  }

  public static class SimpleIOStreamerSourceKey<ParameterType>
      implements IOStreamerSourceKey<ParameterType>
  {

    /**
     * @return the keys of a value got by the given call, and kept under the URI of the call
     */
    public static <ParameterType> KeysAggregator<ParameterType> fromUriStreamerSourceKey(final HttpCallTypeAndBody httpCallTypeAndBody,
        ParameterType parameters)
    {
      final UriStreamerSourceKey<ParameterType> uriStreamerSourceKey = new UriStreamerSourceKey<ParameterType>()
      {
        @Override
        public HttpCallTypeAndBody computeUri(ParameterType parameters)
        {
          return httpCallTypeAndBody;
        }
      };
      return new KeysAggregator<>(parameters).add(Business.Source.UriStreamer, uriStreamerSourceKey).add(Business.Source.IOStreamer,
          new SimpleIOStreamerSourceKey<ParameterType>(httpCallTypeAndBody.url));
    }

    public final String uri;

    public SimpleIOStreamerSourceKey(String uri)
    {
      this.uri = uri;
    }

    @Override
    public String computeUri(ParameterType parameters)
    {
      return uri;
    }

  }

  private static final String TAG = "WithCacheWSUriStreamParser";

  public final Persistence persistence;

  protected WithCacheWSUriStreamParser(Persistence persistence, WebServiceCaller webServiceCaller)
  {
    super(webServiceCaller);
    this.persistence = persistence;
  }

  /**
   * @return what the URIs of this parser's entries in the persistence start with
   */
  protected final String getCachePrefix()
  {
    return getClass().getName() + "|";
  }

  /**
   * @return the URI of the persistence entry of the parameters, or <code>null</code> when they have no cache key
   */
  protected final String computeCacheUri(ParameterType parameters, KeysAggregator<ParameterType> keys)
  {
    final IOStreamerSourceKey<ParameterType> sourceKey = keys == null ? null : keys.<IOStreamerSourceKey<ParameterType>>getSourceKey(Business.Source.IOStreamer);
    final String uri = sourceKey == null ? null : sourceKey.computeUri(parameters);
    return uri == null ? null : getCachePrefix() + uri;
  }

  /**
   * @return the value kept under the URI when it was kept less than the given time ago, <code>null</code> otherwise
   */
  protected final BusinessObjectType readFromCache(ParameterType parameters, String cacheUri, long retentionInMilliseconds)
  {
    if (cacheUri == null)
    {
      return null;
    }
    final Business.InputAtom inputAtom = persistence.extractInputStream(cacheUri);
    if (inputAtom == null || System.currentTimeMillis() - inputAtom.timestamp.getTime() > retentionInMilliseconds)
    {
      return null;
    }
    try
    {
      return parseValue(parameters, Collections.emptyMap(), inputAtom.inputStream);
    }
    catch (Exception exception)
    {
      Log.w(TAG, "The cached value under '" + cacheUri + "' cannot be parsed any more: it is dropped", exception);
      persistence.remove(cacheUri);
      return null;
    }
  }

  /**
   * Runs the call of the parameters, parses its answer and, once parsed, keeps the answer under the URI.
   */
  protected final BusinessObjectType fetchAndCache(ParameterType parameters, KeysAggregator<ParameterType> keys, String cacheUri)
      throws CallException, Values.CacheException
  {
    final WebServiceCaller.HttpResponse response = runCall(parameters, keys);
    final byte[] bytes = readFully(response.inputStream);
    final BusinessObjectType value = parseValue(parameters, response.headers, new ByteArrayInputStream(bytes));
    if (cacheUri != null)
    {
      persistence.flushInputStream(cacheUri, new Business.InputAtom(new Date(), new ByteArrayInputStream(bytes)));
    }
    return value;
  }

}

// Replacement for the maker's com.talvovel.droid4me.ws.WSUriStreamParser (not available), written from its callers:
// a value got by a web service call and parsed from its answer; the keys that say, for a parameter, where the
// value is got from (the call to run for the network, the URI for the cache).
package com.talvovel.droid4me.ws;

import java.io.IOException;
import java.io.InputStream;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import com.talvovel.droid4me.bo.Business;
import com.talvovel.droid4me.cache.Values;
import com.talvovel.droid4me.ws.WebServiceClient.CallException;
import com.talvovel.droid4me.ws.WebServiceClient.HttpCallTypeAndBody;

public abstract class WSUriStreamParser<BusinessObjectType, ParameterType, ParseExceptionType extends Exception>
{

  /**
   * The parameters of a value, with its key for each source.
   */
  public static class KeysAggregator<ParameterType>
  {

    public final ParameterType parameters;

    private final Map<Business.Source, Object> sourceKeys = new EnumMap<>(Business.Source.class);

    public KeysAggregator(ParameterType parameters)
    {
      this.parameters = parameters;
    }

    public KeysAggregator<ParameterType> add(Business.Source source, Object sourceKey)
    {
      sourceKeys.put(source, sourceKey);
      return this;
    }

    @SuppressWarnings("unchecked")
    public <KeyType> KeyType getSourceKey(Business.Source source)
    {
      return (KeyType) sourceKeys.get(source);
    }

  }

  /**
   * The key of the network source: the call to run for a parameter.
   */
  public interface UriStreamerSourceKey<ParameterType>
  {

    HttpCallTypeAndBody computeUri(ParameterType parameters);

  }

  protected final WebServiceCaller webServiceCaller;

  protected WSUriStreamParser(WebServiceCaller webServiceCaller)
  {
    this.webServiceCaller = webServiceCaller;
  }

  public abstract BusinessObjectType parse(ParameterType parameters, Map<String, List<String>> headers, InputStream inputStream)
      throws ParseExceptionType;

  public abstract KeysAggregator<ParameterType> computeUri(ParameterType parameters);

  /**
   * @see WebServiceCaller#computeUri(String, String, Map)
   */
  public final String computeUri(String methodUriPrefix, String methodUriSuffix, Map<String, String> uriParameters)
  {
    return webServiceCaller.computeUri(methodUriPrefix, methodUriSuffix, uriParameters);
  }

  /**
   * Runs the call of the parameters, and parses its answer.
   */
  public BusinessObjectType getValue(ParameterType parameters)
      throws CallException, Values.CacheException
  {
    final WebServiceCaller.HttpResponse response = runCall(parameters, computeUri(parameters));
    return parseValue(parameters, response.headers, response.inputStream);
  }

  protected final WebServiceCaller.HttpResponse runCall(ParameterType parameters, KeysAggregator<ParameterType> keys)
      throws CallException
  {
    final UriStreamerSourceKey<ParameterType> sourceKey = keys == null ? null : keys.<UriStreamerSourceKey<ParameterType>>getSourceKey(Business.Source.UriStreamer);
    final HttpCallTypeAndBody call = sourceKey == null ? null : sourceKey.computeUri(parameters);
    if (call == null)
    {
      throw new CallException("No call for the parameters " + parameters, -1);
    }
    final WebServiceCaller.HttpResponse response = webServiceCaller.runRequest(call.url, call.callType, call.headers, call.parameters, call.body, call.files);
    if (response == null)
    {
      throw new CallException("No answer to the call " + call, -1);
    }
    return response;
  }

  /**
   * Parses, letting a {@link CallException} through as it is, and turning another parsing exception into a {@link Values.CacheException}.
   */
  protected final BusinessObjectType parseValue(ParameterType parameters, Map<String, List<String>> headers, InputStream inputStream)
      throws CallException, Values.CacheException
  {
    try
    {
      return parse(parameters, headers, inputStream);
    }
    catch (RuntimeException exception)
    {
      throw exception;
    }
    catch (Exception exception)
    {
      if (exception instanceof CallException)
      {
        throw (CallException) exception;
      }
      throw new Values.CacheException("Could not parse the value of the parameters " + parameters, exception);
    }
  }

  protected static byte[] readFully(InputStream inputStream)
      throws CallException
  {
    try
    {
      return WebServiceCaller.readAll(inputStream);
    }
    catch (IOException exception)
    {
      throw new CallException(exception);
    }
  }

}

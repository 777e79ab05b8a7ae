// Replacement for the maker's com.talvovel.droid4me.ws.WebServiceCaller (not available), written from its callers:
// the base of the web service callers: URIs with encoded query parameters, connectivity state, the answer of a call.
package com.talvovel.droid4me.ws;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;

public abstract class WebServiceCaller
    implements WebServiceClient
{

  /**
   * The answer of a call: its HTTP status code, headers and body.
   */
  public static class HttpResponse
  {

    public final int statusCode;

    public final Map<String, List<String>> headers;

    public final InputStream inputStream;

    public HttpResponse(int statusCode, Map<String, List<String>> headers, InputStream inputStream)
    {
      this.statusCode = statusCode;
      this.headers = headers;
      this.inputStream = inputStream;
    }

  }

  /**
   * A file sent as a part of a multipart/form-data body.
   */
  public static class MultipartFile
  {

    public final String name;

    public final String contentType;

    public final File file;

    public MultipartFile(String name, String contentType, File file)
    {
      this.name = name;
      this.contentType = contentType;
      this.file = file;
    }

  }

  private volatile boolean isConnected = true;

  public WebServiceCaller()
  {
  }

  @Override
  public HttpResponse runRequest(String url)
      throws CallException
  {
    return runRequest(url, CallType.Get, null, null);
  }

  @Override
  public HttpResponse runRequest(String url, CallType callType, Map<String, String> postParameters, String postStringContent)
      throws CallException
  {
    return runRequest(url, callType, null, postParameters, postStringContent, null);
  }

  /**
   * @return the encoding of the bodies sent
   */
  public String getContentEncoding()
  {
    return "UTF-8";
  }

  /**
   * @return the encoding of the query parameters in the URIs
   */
  public String getUrlEncoding()
  {
    return "UTF-8";
  }

  /**
   * @return the prefix, followed by "/" and the suffix when there is one, and by the encoded parameters when there are any
   */
  public String computeUri(String methodUriPrefix, String methodUriSuffix, Map<String, String> uriParameters)
  {
    final StringBuilder builder = new StringBuilder(methodUriPrefix);
    if (methodUriSuffix != null && methodUriSuffix.length() > 0)
    {
      builder.append('/').append(methodUriSuffix);
    }
    if (uriParameters != null && uriParameters.isEmpty() == false)
    {
      boolean first = methodUriPrefix.indexOf('?') < 0;
      for (Map.Entry<String, String> entry : uriParameters.entrySet())
      {
        builder.append(first ? '?' : '&').append(encode(entry.getKey(), getUrlEncoding()));
        if (entry.getValue() != null)
        {
          builder.append('=').append(encode(entry.getValue(), getUrlEncoding()));
        }
        first = false;
      }
    }
    return builder.toString();
  }

  /**
   * Tells whether the network can be reached: while it cannot, the calls fail at once.
   */
  public void setConnected(boolean isConnected)
  {
    this.isConnected = isConnected;
  }

  public boolean isConnected()
  {
    return isConnected;
  }

  /**
   * @return the bytes of the stream (none for <code>null</code>), which is closed
   */
  protected static byte[] readAll(InputStream inputStream)
      throws IOException
  {
    if (inputStream == null)
    {
      return new byte[0];
    }
    try (InputStream theInputStream = inputStream)
    {
      final ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
      final byte[] buffer = new byte[8192];
      int read;
      while ((read = theInputStream.read(buffer)) != -1)
      {
        outputStream.write(buffer, 0, read);
      }
      return outputStream.toByteArray();
    }
  }

  protected static String encode(String value, String encoding)
  {
    try
    {
      return URLEncoder.encode(value, encoding);
    }
    catch (UnsupportedEncodingException exception)
    {
      throw new IllegalArgumentException(exception);
    }
  }

}

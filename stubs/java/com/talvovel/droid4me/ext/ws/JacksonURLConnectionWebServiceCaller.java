// Replacement for the maker's com.talvovel.droid4me.ext.ws.JacksonURLConnectionWebServiceCaller (not available),
// written from its callers: runs the HTTP calls with java.net.HttpURLConnection (bodies, forms, multipart files,
// gzip), turns a status other than 2xx into a CallException, and parses JSON answers with Jackson.
package com.talvovel.droid4me.ext.ws;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.zip.GZIPInputStream;

import android.util.Log;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.talvovel.droid4me.ext.json.jackson.JacksonExceptions.JacksonParsingException;
import com.talvovel.droid4me.log.Logger;
import com.talvovel.droid4me.log.LoggerFactory;
import com.talvovel.droid4me.ws.WebServiceCaller;

public class JacksonURLConnectionWebServiceCaller
    extends WebServiceCaller
{

  /**
   * Turns JSON into objects with the caller's {@link ObjectMapper}.
   */
  public final class JacksonParser
  {

    private volatile ObjectMapper objectMapper;

    public ObjectMapper getObjectMapper()
    {
      if (objectMapper == null)
      {
        synchronized (this)
        {
          if (objectMapper == null)
          {
            objectMapper = computeObjectMapper();
          }
        }
      }
      return objectMapper;
    }

    public <T> T deserializeJson(InputStream inputStream, Class<T> valueClass)
        throws JacksonParsingException
    {
      if (inputStream == null)
      {
        throw new JacksonParsingException(new IOException("No content to parse into " + valueClass.getName()));
      }
      try
      {
        return getObjectMapper().readValue(inputStream, valueClass);
      }
      catch (IOException | RuntimeException exception)
      {
        throw new JacksonParsingException(exception);
      }
    }

  }

  private static final String TAG = "JacksonURLConnectionWebServiceCaller";

  /**
   * The logger of the callers (the framework's, from com.talvovel.droid4me.log).
   */
  public static final Logger log = LoggerFactory.getInstance(JacksonURLConnectionWebServiceCaller.class);

  public final JacksonParser jacksonParser = new JacksonParser();

  private final int readTimeOutInMilliseconds;

  private final int connectTimeOutInMilliseconds;

  private final boolean acceptGzip;

  public JacksonURLConnectionWebServiceCaller(int readTimeOutInMilliseconds, int connectTimeOutInMilliseconds, boolean acceptGzip)
  {
    this.readTimeOutInMilliseconds = readTimeOutInMilliseconds;
    this.connectTimeOutInMilliseconds = connectTimeOutInMilliseconds;
    this.acceptGzip = acceptGzip;
  }

  /**
   * @return the mapper of the {@link #jacksonParser}, made on its first use; it ignores the unknown properties
   */
  public ObjectMapper computeObjectMapper()
  {
    final ObjectMapper objectMapper = new ObjectMapper();
    objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    return objectMapper;
  }

  /**
   * Called once the connection is set up, before its body is sent.
   */
  public void onBeforeHttpRequestExecution(URL url, HttpURLConnection urlConnection, CallType callType)
      throws CallException
  {
  }

  /**
   * Called when the status of an answer is not 2xx.
   *
   * @param errorCount how many times this call has failed, this one included
   * @return <code>true</code> to run the call again, <code>false</code> to take the answer as it is
   * @throws CallException with the status code, which is what this one does
   */
  public boolean onStatusCodeNotOk(String uri, CallType callType, Map<String, String> postParameters, Map<String, String> headers, String body,
      HttpURLConnection urlConnection, URL url, int httpCode, String httpMessage, int errorCount)
      throws CallException
  {
    throw new CallException("The call " + callType + " " + uri + " answered " + httpCode + (httpMessage == null ? "" : " " + httpMessage), httpCode);
  }

  @Override
  public HttpResponse runRequest(String uri, CallType callType, Map<String, String> headers, Map<String, String> postParameters, String body,
      List<MultipartFile> files)
      throws CallException
  {
    if (isConnected() == false)
    {
      throw new CallException("The call " + callType + " " + uri + " is not run", new ConnectException("No connectivity"));
    }
    return runRequest(uri, callType == null ? CallType.Get : callType, headers, postParameters, body, files, 0);
  }

  private HttpResponse runRequest(String uri, CallType callType, Map<String, String> headers, Map<String, String> postParameters, String body,
      List<MultipartFile> files, int errorCount)
      throws CallException
  {
    final boolean withBody = callType == CallType.Post || callType == CallType.Put;
    final String actualUri = withBody == false && body == null && postParameters != null ? computeUri(uri, null, postParameters) : uri;
    if (Log.isLoggable(TAG, Log.DEBUG))
    {
      Log.d(TAG, "Running the call " + callType + " " + actualUri);
    }
    HttpURLConnection urlConnection = null;
    try
    {
      final URL url = new URL(actualUri);
      urlConnection = (HttpURLConnection) url.openConnection();
      urlConnection.setReadTimeout(readTimeOutInMilliseconds);
      urlConnection.setConnectTimeout(connectTimeOutInMilliseconds);
      urlConnection.setRequestMethod(callType.name().toUpperCase(Locale.ROOT));
      urlConnection.setUseCaches(false);
      if (acceptGzip == true)
      {
        urlConnection.setRequestProperty("Accept-Encoding", "gzip");
      }
      if (headers != null)
      {
        for (Map.Entry<String, String> header : headers.entrySet())
        {
          if (header.getValue() != null)
          {
            urlConnection.setRequestProperty(header.getKey(), header.getValue());
          }
        }
      }
      onBeforeHttpRequestExecution(url, urlConnection, callType);
      if (files != null && files.isEmpty() == false)
      {
        writeMultipart(urlConnection, postParameters, files);
      }
      else if (body != null)
      {
        if (urlConnection.getRequestProperty("Content-Type") == null)
        {
          urlConnection.setRequestProperty("Content-Type", "application/json; charset=" + getContentEncoding());
        }
        writeBody(urlConnection, body.getBytes(getContentEncoding()));
      }
      else if (withBody == true && postParameters != null)
      {
        urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=" + getContentEncoding());
        final StringBuilder form = new StringBuilder();
        for (Map.Entry<String, String> parameter : postParameters.entrySet())
        {
          if (parameter.getValue() != null)
          {
            form.append(form.length() == 0 ? "" : "&").append(encode(parameter.getKey(), getContentEncoding())).append('=').append(
                encode(parameter.getValue(), getContentEncoding()));
          }
        }
        writeBody(urlConnection, form.toString().getBytes(getContentEncoding()));
      }
      else if (withBody == true)
      {
        writeBody(urlConnection, new byte[0]);
      }

      final int statusCode = urlConnection.getResponseCode();
      if (statusCode < 200 || statusCode >= 300)
      {
        if (onStatusCodeNotOk(uri, callType, postParameters, headers, body, urlConnection, url, statusCode, urlConnection.getResponseMessage(),
            errorCount + 1) == true)
        {
          urlConnection.disconnect();
          urlConnection = null;
          return runRequest(uri, callType, headers, postParameters, body, files, errorCount + 1);
        }
      }
      InputStream inputStream = statusCode >= 400 ? urlConnection.getErrorStream() : urlConnection.getInputStream();
      if (inputStream != null && "gzip".equalsIgnoreCase(urlConnection.getContentEncoding()))
      {
        inputStream = new GZIPInputStream(inputStream);
      }
      final byte[] bytes = readAll(inputStream);
      return new HttpResponse(statusCode, urlConnection.getHeaderFields(), new ByteArrayInputStream(bytes));
    }
    catch (IOException exception)
    {
      throw new CallException("The call " + callType + " " + actualUri + " failed", exception);
    }
    finally
    {
      if (urlConnection != null)
      {
        urlConnection.disconnect();
      }
    }
  }

  private static void writeBody(HttpURLConnection urlConnection, byte[] bytes)
      throws IOException
  {
    urlConnection.setDoOutput(true);
    urlConnection.setFixedLengthStreamingMode(bytes.length);
    try (OutputStream outputStream = urlConnection.getOutputStream())
    {
      outputStream.write(bytes);
    }
  }

  private void writeMultipart(HttpURLConnection urlConnection, Map<String, String> postParameters, List<MultipartFile> files)
      throws IOException
  {
    final String boundary = "----" + UUID.randomUUID().toString().replace("-", "");
    final String encoding = getContentEncoding();
    final ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
    if (postParameters != null)
    {
      for (Map.Entry<String, String> parameter : postParameters.entrySet())
      {
        if (parameter.getValue() != null)
        {
          outputStream.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + parameter.getKey() + "\"\r\n\r\n").getBytes(encoding));
          outputStream.write(parameter.getValue().getBytes(encoding));
          outputStream.write("\r\n".getBytes(encoding));
        }
      }
    }
    for (MultipartFile multipartFile : files)
    {
      final File file = multipartFile.file;
      outputStream.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + multipartFile.name + "\"; filename=\"" + file.getName()
          + "\"\r\nContent-Type: " + (multipartFile.contentType == null ? "application/octet-stream" : multipartFile.contentType) + "\r\n\r\n").getBytes(
              encoding));
      outputStream.write(Files.readAllBytes(file.toPath()));
      outputStream.write("\r\n".getBytes(encoding));
    }
    outputStream.write(("--" + boundary + "--\r\n").getBytes(encoding));
    urlConnection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
    writeBody(urlConnection, outputStream.toByteArray());
  }

}

// Replacement for the maker's com.talvovel.droid4me.ws.WebServiceClient (not available), written from its callers:
// what a web service client runs (HTTP calls of a type, with headers, a body, form parameters and files) and
// the exception of a failed call, with its HTTP status code.
package com.talvovel.droid4me.ws;

import java.util.List;
import java.util.Map;

public interface WebServiceClient
{

  enum CallType
  {
    Get, Post, Put, Delete
  }

  /**
   * A call failed: its HTTP status code, or -1 when there was no HTTP answer (the cause then says why).
   */
  class CallException
      extends Exception
  {

    private final int statusCode;

    public CallException(String message, int statusCode)
    {
      super(message);
      this.statusCode = statusCode;
    }

    public CallException(String message, Throwable cause)
    {
      super(message, cause);
      this.statusCode = -1;
    }

    public CallException(Throwable cause)
    {
      this(cause == null ? null : cause.getMessage(), cause);
    }

    public int getStatusCode()
    {
      return statusCode;
    }

  }

  /**
   * A call to run: URL, type, headers, and either a body, or form parameters and files.
   */
  class HttpCallTypeAndBody
  {

    public final String url;

    public final CallType callType;

    public final Map<String, String> headers;

    public final String body;

    public final Map<String, String> parameters;

    public final List<WebServiceCaller.MultipartFile> files;

    public HttpCallTypeAndBody(String url)
    {
      this(url, CallType.Get, null);
    }

    public HttpCallTypeAndBody(String url, CallType callType, Map<String, String> headers)
    {
      this(url, callType, headers, null, null, null);
    }

    public HttpCallTypeAndBody(String url, CallType callType, Map<String, String> headers, String body, Map<String, String> parameters,
        List<WebServiceCaller.MultipartFile> files)
    {
      this.url = url;
      this.callType = callType;
      this.headers = headers;
      this.body = body;
      this.parameters = parameters;
      this.files = files;
    }

    @Override
    public String toString()
    {
      return callType + " " + url;
    }

  }

  WebServiceCaller.HttpResponse runRequest(String url)
      throws CallException;

  WebServiceCaller.HttpResponse runRequest(String url, CallType callType, Map<String, String> postParameters, String postStringContent)
      throws CallException;

  WebServiceCaller.HttpResponse runRequest(String url, CallType callType, Map<String, String> headers, Map<String, String> postParameters,
      String postStringContent, List<WebServiceCaller.MultipartFile> files)
      throws CallException;

}

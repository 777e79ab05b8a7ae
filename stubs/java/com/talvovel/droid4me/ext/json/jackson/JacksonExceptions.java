// Replacement for the maker's com.talvovel.droid4me.ext.json.jackson.JacksonExceptions (not available), written
// from its callers: the exception of a JSON text that Jackson could not turn into an object.
package com.talvovel.droid4me.ext.json.jackson;

import com.talvovel.droid4me.ws.WebServiceClient;

public final class JacksonExceptions
{

  public static class JacksonParsingException
      extends WebServiceClient.CallException
  {

    public JacksonParsingException(Throwable cause)
    {
      super(cause);
    }

  }

  private JacksonExceptions()
  {
  }

}

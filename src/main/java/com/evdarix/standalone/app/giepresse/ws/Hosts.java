package com.evdarix.standalone.app.giepresse.ws;

/**
 * The one setting for every server the app calls: the system property {@code epresse.server} (e.g.
 * {@code http://127.0.0.1:18080}, the replacement server of stubs/server in runs and tests). Unset, each URL is used
 * as written; set, {@code https://<host>/<path>} becomes {@code <epresse.server>/<host>/<path>}.
 */
public final class Hosts
{

  public static final String PROPERTY = "epresse.server";

  private Hosts()
  {
  }

  public static String url(String url)
  {
    final String server = System.getProperty(Hosts.PROPERTY);
    // An empty value counts as unset.
    if (server == null || server.isEmpty())
    {
      return url;
    }
    // The scheme is dropped, so the server's own scheme applies, and the host and path become the
    // start of the server path.
    return server + "/" + url.substring(url.indexOf("://") + 3);
  }

}

// Replacement for the maker's com.talvovel.droid4me.bo.Business (not available), written from its callers:
// the sources of a value (network or cache), the atom stored in a persistence, an object cached in a persistence.
package com.talvovel.droid4me.bo;

import java.io.InputStream;
import java.util.Date;

import com.talvovel.droid4me.cache.Persistence;

public final class Business
{

  /**
   * Where a value comes from: the network ({@link #UriStreamer}) or the local cache ({@link #IOStreamer}).
   */
  public enum Source
  {
    UriStreamer, IOStreamer
  }

  /**
   * Bytes stored in a persistence, with the time they were stored.
   */
  public static class InputAtom
  {

    public final Date timestamp;

    public final InputStream inputStream;

    public InputAtom(Date timestamp, InputStream inputStream)
    {
      this.timestamp = timestamp;
      this.inputStream = inputStream;
    }

  }

  public static class BusinessException
      extends Exception
  {

    public BusinessException(String message, Throwable cause)
    {
      super(message, cause);
    }

  }

  public static class NoUriInputStreamerException
      extends Exception
  {

    public NoUriInputStreamerException(String message)
    {
      super(message);
    }

  }

  /**
   * An object kept in a persistence under the URI that {@link #computeUri(Object)} gives for its parameter.
   */
  public abstract static class ObjectCached<BusinessObjectType, ParameterType, ExceptionType extends Exception>
  {

    public final Persistence persistence;

    public ObjectCached(Persistence persistence)
    {
      this.persistence = persistence;
    }

    public abstract String computeUri(ParameterType parameter);

    /**
     * @return the value when the persistence holds nothing under the URI
     */
    public abstract BusinessObjectType onNullInputStream(ParameterType parameter, String uri)
        throws ExceptionType;

  }

  private Business()
  {
  }

}

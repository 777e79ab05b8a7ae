// Replacement for the maker's droid4me life cycle contract, written from its callers.
package com.talvovel.droid4me;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The steps of a screen (activity or fragment), in this order: {@link #onRetrieveDisplayObjects()} on the UI thread,
 * {@link #onRetrieveBusinessObjects()} (on a worker thread when the class carries
 * {@link BusinessObjectsRetrievalAsynchronousPolicy}) followed by {@link #onBusinessObjectsRetrieved()} on the same
 * thread, then {@link #onFulfillDisplayObjects()} (the first time only) and {@link #onSynchronizeDisplayObjects()}
 * on the UI thread.
 */
public interface LifeCycle
{

  /**
   * Put on a screen class (and inherited by its subclasses): its business objects are retrieved on a worker thread.
   */
  @Retention(RetentionPolicy.RUNTIME)
  @Target(ElementType.TYPE)
  @Inherited
  @interface BusinessObjectsRetrievalAsynchronousPolicy
  {

  }

  /**
   * Thrown when the business objects of a screen cannot be retrieved; it is handed to the exception handler and the
   * display objects are then neither fulfilled nor synchronized.
   */
  class BusinessObjectUnavailableException
      extends Exception
  {

    private static final long serialVersionUID = 1L;

    public BusinessObjectUnavailableException()
    {
      super();
    }

    public BusinessObjectUnavailableException(String message)
    {
      super(message);
    }

    public BusinessObjectUnavailableException(Throwable cause)
    {
      super(cause);
    }

    public BusinessObjectUnavailableException(String message, Throwable cause)
    {
      super(message, cause);
    }

  }

  void onRetrieveDisplayObjects();

  void onRetrieveBusinessObjects()
      throws BusinessObjectUnavailableException;

  void onBusinessObjectsRetrieved();

  void onFulfillDisplayObjects();

  void onSynchronizeDisplayObjects();

  /**
   * Runs again the business objects retrieval (if asked) and the synchronization of the display objects.
   *
   * @param retrieveBusinessObjects whether {@link #onRetrieveBusinessObjects()} is run again
   * @param onOver run on the UI thread once the display objects are synchronized; may be null
   * @param immediately when true, the work is done now even if the screen is paused; otherwise it waits for its
   *                    resumption
   */
  void refreshBusinessObjectsAndDisplay(boolean retrieveBusinessObjects, Runnable onOver, boolean immediately);

}

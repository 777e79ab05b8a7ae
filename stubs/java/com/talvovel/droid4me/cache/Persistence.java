// Replacement for the maker's com.talvovel.droid4me.cache.Persistence (not available), written from its callers:
// numbered stores of bytes by URI with the time they were stored; the application sets, before their first use,
// how many there are, their folders and their implementation (DbPersistence, on SQLite).
package com.talvovel.droid4me.cache;

import java.util.HashMap;
import java.util.Map;

import com.talvovel.droid4me.bo.Business;

public abstract class Persistence
{

  public static class PersistenceException
      extends Exception
  {

    public PersistenceException(String message, Throwable cause)
    {
      super(message, cause);
    }

  }

  /**
   * The folder of each instance, by index.
   */
  public static String[] CACHE_DIRECTORY_PATHS;

  public static int INSTANCES_COUNT = 1;

  /**
   * The class of the instances, which has a public constructor taking the instance index.
   */
  public static String IMPLEMENTATION_FQN = DbPersistence.class.getName();

  private static final Map<Integer, Persistence> instances = new HashMap<>();

  public static Persistence getInstance()
  {
    return Persistence.getInstance(0);
  }

  public static Persistence getInstance(int index)
  {
    synchronized (instances)
    {
      Persistence persistence = instances.get(index);
      if (persistence == null)
      {
        if (index < 0)
        {
          throw new IllegalArgumentException("No persistence instance #" + index);
        }
        try
        {
          persistence = (Persistence) Class.forName(IMPLEMENTATION_FQN).getConstructor(int.class).newInstance(index);
        }
        catch (ReflectiveOperationException exception)
        {
          throw new IllegalStateException("Cannot create the persistence instance of class " + IMPLEMENTATION_FQN, exception);
        }
        instances.put(index, persistence);
      }
      return persistence;
    }
  }

  protected final int instanceIndex;

  protected Persistence(int instanceIndex)
  {
    this.instanceIndex = instanceIndex;
  }

  /**
   * Read on the first use of the instance, so that the settings may be given after it is created.
   */
  protected final String getStorageDirectoryPath()
  {
    if (instanceIndex >= INSTANCES_COUNT || CACHE_DIRECTORY_PATHS == null || instanceIndex >= CACHE_DIRECTORY_PATHS.length)
    {
      throw new IllegalStateException("Persistence.CACHE_DIRECTORY_PATHS gives no folder for instance #" + instanceIndex);
    }
    return CACHE_DIRECTORY_PATHS[instanceIndex];
  }

  /**
   * @return what is stored under the URI, or <code>null</code> when nothing is
   */
  public abstract Business.InputAtom extractInputStream(String uid);

  /**
   * Stores (or replaces) the bytes of the atom's stream, which is read to its end and closed.
   *
   * @return the stored atom, whose stream reads the stored bytes, or <code>null</code> when the stream could not be read
   */
  public abstract Business.InputAtom flushInputStream(String uid, Business.InputAtom inputAtom);

  public abstract void remove(String uid);

  /**
   * Removes every entry whose URI starts with the given prefix.
   */
  public abstract void removeStartingWith(String uidPrefix);

}

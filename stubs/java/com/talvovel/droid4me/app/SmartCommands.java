// Replacement for the maker's droid4me background commands, written from their callers.
package com.talvovel.droid4me.app;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import android.content.Context;

import com.talvovel.droid4me.log.Logger;
import com.talvovel.droid4me.log.LoggerFactory;

/**
 * Runs commands on a pool of background threads; an exception escaping a command goes to the exception handler of
 * the {@link ActivityController}.
 */
public final class SmartCommands
{

  /**
   * An exception whose message is meant for the user.
   */
  public static class GuardedException
      extends Exception
  {

    private static final long serialVersionUID = 1L;

    public final String displayMessage;

    public GuardedException(Throwable cause, String displayMessage)
    {
      super(cause);
      this.displayMessage = displayMessage;
    }

    public GuardedException(String displayMessage)
    {
      super(displayMessage);
      this.displayMessage = displayMessage;
    }

  }

  /**
   * A command whose exceptions are first given to {@link #onThrowable(Throwable)}, then, unless that returns null, to
   * the exception handler as a guarded exception of its context.
   */
  public static abstract class GuardedCommand<C extends Context>
      implements Runnable
  {

    protected final C context;

    public GuardedCommand(C context)
    {
      this.context = context;
    }

    public C getContext()
    {
      return context;
    }

    public abstract void runGuarded()
        throws Exception;

    /**
     * @return null when the throwable has been dealt with, otherwise the throwable to hand to the exception handler
     */
    public Throwable onThrowable(Throwable throwable)
    {
      return throwable;
    }

    @Override
    public final void run()
    {
      try
      {
        runGuarded();
      }
      catch (Throwable throwable)
      {
        final Throwable remaining = onThrowable(throwable);
        if (remaining != null)
        {
          ActivityController.getInstance().handleException(true, context, null, remaining);
        }
      }
    }

  }

  private static final Logger log = LoggerFactory.getInstance(SmartCommands.class);

  private static final AtomicInteger threadsCount = new AtomicInteger();

  private static final ExecutorService executor = Executors.newCachedThreadPool(new ThreadFactory()
  {
    @Override
    public Thread newThread(Runnable runnable)
    {
      final Thread thread = new Thread(runnable, "SmartCommands-" + threadsCount.incrementAndGet());
      thread.setDaemon(true);
      return thread;
    }
  });

  private SmartCommands()
  {
  }

  /**
   * Runs the command on a background thread.
   */
  public static void execute(final Runnable command)
  {
    executor.execute(new Runnable()
    {
      @Override
      public void run()
      {
        try
        {
          command.run();
        }
        catch (Throwable throwable)
        {
          if (log.isWarnEnabled())
          {
            log.warn("A command failed", throwable);
          }
          ActivityController.getInstance().handleException(false, null, null, throwable);
        }
      }
    });
  }

}

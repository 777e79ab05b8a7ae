// Replacement for the maker's droid4me token keeper, written from its callers.
package com.talvovel.droid4me.content;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.talvovel.droid4me.support.v4.content.LocalBroadcastManager;

/**
 * Tokens that tell the screens that something has changed: a token is broadcast as a local intent whose action is
 * the prefix followed by the token's {@link Object#toString() name}, and may also be remembered until it is
 * discarded, for the screens which were not there when it was broadcast.
 */
public class TokenKeeper<E extends Serializable>
{

  /**
   * Gives the tokens that a token brings along.
   */
  public interface TokenMultiplier<E extends Serializable>
  {

    /**
     * @return the sub-tokens, or null for none
     */
    E[] getSubTokens(E token);

  }

  protected final Context context;

  protected final String prefix;

  private final Set<String> tokens = new HashSet<>();

  private TokenMultiplier<E> tokenMultiplier;

  public TokenKeeper(Context context, String prefix)
  {
    this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    this.prefix = prefix;
  }

  public void setTokenMultiplier(TokenMultiplier<E> tokenMultiplier)
  {
    this.tokenMultiplier = tokenMultiplier;
  }

  protected String computeAction(E token)
  {
    return prefix + ".token." + token.toString();
  }

  @SafeVarargs
  public final void appendTo(IntentFilter intentFilter, E... tokens)
  {
    for (E token : tokens)
    {
      final String action = computeAction(token);
      if (intentFilter.hasAction(action) == false)
      {
        intentFilter.addAction(action);
      }
    }
  }

  @SafeVarargs
  public final boolean belongsTo(Intent intent, E... tokens)
  {
    final String action = intent == null ? null : intent.getAction();
    if (action == null)
    {
      return false;
    }
    for (E token : tokens)
    {
      if (action.equals(computeAction(token)))
      {
        return true;
      }
    }
    return false;
  }

  public void rememberToken(E token)
  {
    synchronized (tokens)
    {
      tokens.add(token.toString());
    }
  }

  public boolean hasToken(E token)
  {
    synchronized (tokens)
    {
      return tokens.contains(token.toString());
    }
  }

  /**
   * Tells a load whether it may use its cached data: a remembered token is consumed (discarded) by this call.
   *
   * @return true when the token is not remembered, false when it was (and is now discarded)
   */
  public boolean missesToken(E token)
  {
    synchronized (tokens)
    {
      return tokens.remove(token.toString()) == false;
    }
  }

  public void discardToken(E token)
  {
    synchronized (tokens)
    {
      tokens.remove(token.toString());
    }
  }

  /**
   * Broadcasts the token and its sub-tokens, without remembering them.
   */
  public void broadcast(E token)
  {
    final LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(context);
    broadcastManager.sendBroadcast(new Intent(computeAction(token)));
    final E[] subTokens = tokenMultiplier == null ? null : tokenMultiplier.getSubTokens(token);
    if (subTokens != null)
    {
      for (E subToken : subTokens)
      {
        broadcastManager.sendBroadcast(new Intent(computeAction(subToken)));
      }
    }
  }

  /**
   * Remembers the token and its sub-tokens, then broadcasts them.
   */
  public void rememberTokenAndBroadcast(E token)
  {
    rememberToken(token);
    final E[] subTokens = tokenMultiplier == null ? null : tokenMultiplier.getSubTokens(token);
    if (subTokens != null)
    {
      for (E subToken : subTokens)
      {
        rememberToken(subToken);
      }
    }
    broadcast(token);
  }

}

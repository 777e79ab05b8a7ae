/*
 * Overrides the request factory of Glide's RequestManager so that typed requests, and string loads
 * built on them, come back as the app's GlideRequest subclass. GlideApp builds one instance over
 * the application lifecycle.
 */
package com.evdarix.standalone.app.giepresse.app;

import android.content.Context;
import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.manager.RequestManagerTreeNode;

/**
 * The app's {@link RequestManager}: every request it starts is a {@link GlideRequest}, so that the app's options chain
 * without casts.
 */
public class GlideRequests
    extends RequestManager
{

  public GlideRequests(@NonNull Glide glide, @NonNull Lifecycle lifecycle, @NonNull RequestManagerTreeNode treeNode,
      @NonNull Context context)
  {
    super(glide, lifecycle, treeNode, context);
  }

  @Override
  @NonNull
  public <ResourceType> GlideRequest<ResourceType> as(@NonNull Class<ResourceType> resourceClass)
  {
    // RequestManager's as* helpers and load methods build their request through as(), so this
    // override alone makes them produce GlideRequest objects.
    return new GlideRequest<>(glide, this, resourceClass, context);
  }

  @Override
  @NonNull
  public GlideRequest<Drawable> load(@Nullable String string)
  {
    // The cast holds because super.load builds its request through the overridden as() above.
    return (GlideRequest<Drawable>) super.load(string);
  }

}

// Stand-in for the Batch SDK (com.batch.android:batch-sdk, not served): changes to the user's data, applied to
// Batch.User on save.
package com.batch.android;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class BatchUserDataEditor {
  private final List<Runnable> changes = new ArrayList<>();

  public BatchUserDataEditor setIdentifier(String identifier) {
    changes.add(() -> Batch.User.identifier = identifier);
    return this;
  }

  public BatchUserDataEditor setAttribute(String key, String value) {
    changes.add(() -> Batch.User.attributes.put(key, value));
    return this;
  }

  public BatchUserDataEditor setAttribute(String key, long value) {
    changes.add(() -> Batch.User.attributes.put(key, value));
    return this;
  }

  public BatchUserDataEditor setAttribute(String key, boolean value) {
    changes.add(() -> Batch.User.attributes.put(key, value));
    return this;
  }

  public BatchUserDataEditor clearTags() {
    changes.add(Batch.User.tags::clear);
    return this;
  }

  public BatchUserDataEditor clearTagCollection(String collection) {
    changes.add(() -> Batch.User.tags.remove(collection));
    return this;
  }

  public BatchUserDataEditor addTag(String collection, String tag) {
    changes.add(() -> Batch.User.tags.computeIfAbsent(collection, name -> new HashSet<>()).add(tag));
    return this;
  }

  /**
   * Applies the queued changes at once, in the order they were made, and sends nothing, whereas
   * the Batch SDK saves in the background and syncs with its servers.
   */
  public void save() {
    synchronized (Batch.User.tags) {
      for (Runnable change : changes) {
        change.run();
      }
    }
  }
}

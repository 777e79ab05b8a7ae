// Stand-in for Play services' OnFailureListener (com.google.android.gms:play-services-tasks, left out with Firebase: see README).
package com.google.android.gms.tasks;

public interface OnFailureListener {
  void onFailure(Exception exception);
}

// Stand-in for Play services' OnSuccessListener (com.google.android.gms:play-services-tasks, left out with Firebase: see README).
package com.google.android.gms.tasks;

public interface OnSuccessListener<TResult> {
  void onSuccess(TResult result);
}

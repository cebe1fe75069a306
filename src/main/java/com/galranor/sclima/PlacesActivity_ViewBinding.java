/*
 * Assigns the swipe_refresh view to PlacesActivity's mSwipeRefresh on construction, and clears
 * both that field and its own target in unbind. A second unbind throws IllegalStateException.
 */
package com.galranor.sclima;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.galranor.sclima.RecyclerSwipe.PkSwipeRefreshLayout;

public class PlacesActivity_ViewBinding<T extends PlacesActivity> implements Unbinder {
  protected T target;

  public PlacesActivity_ViewBinding(T target, View source) {
    this.target = target;

    target.mSwipeRefresh = Utils.findRequiredViewAsType(source, R.id.swipe_refresh, "field 'mSwipeRefresh'", PkSwipeRefreshLayout.class);
  }

  @Override
  public void unbind() {
    T target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.mSwipeRefresh = null;

    this.target = null;
  }
}

/*
 * Binds DailyFragment's mRecyclerView to the daily_recyler_view view of an inflated layout, and
 * unbind sets it back to null. A second unbind throws because the target is already cleared.
 */
package com.galranor.sclima.Fragments;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.galranor.sclima.R;

public class DailyFragment_ViewBinding<T extends DailyFragment> implements Unbinder {
  protected T target;

  public DailyFragment_ViewBinding(T target, View source) {
    this.target = target;

    target.mRecyclerView = Utils.findRequiredViewAsType(source, R.id.daily_recyler_view, "field 'mRecyclerView'", RecyclerView.class);
  }

  @Override
  public void unbind() {
    T target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.mRecyclerView = null;

    this.target = null;
  }
}

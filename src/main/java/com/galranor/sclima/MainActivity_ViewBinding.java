/*
 * Binds five views from a MainActivity layout to fields of the target activity, then clears them
 * in unbind. findRequiredViewAsType fails at bind time if a view id is missing or has another
 * type.
 */
package com.galranor.sclima;

import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.galranor.sclima.RecyclerSwipe.PkSwipeRefreshLayout;
import com.google.android.gms.ads.AdView;

public class MainActivity_ViewBinding<T extends MainActivity> implements Unbinder {
  protected T target;

  /**
   * The source view is searched by id, and each match is cast to the field's type before
   * assignment.
   */
  public MainActivity_ViewBinding(T target, View source) {
    this.target = target;

    target.mViewPager = Utils.findRequiredViewAsType(source, R.id.container, "field 'mViewPager'", ViewPager.class);
    target.mAdview = Utils.findRequiredViewAsType(source, R.id.mainAdview, "field 'mAdview'", AdView.class);
    target.mTablayout = Utils.findRequiredViewAsType(source, R.id.tabs, "field 'mTablayout'", TabLayout.class);
    target.mSwipeRefresh = Utils.findRequiredViewAsType(source, R.id.swipe_refresh, "field 'mSwipeRefresh'", PkSwipeRefreshLayout.class);
    target.mToolbar = Utils.findRequiredViewAsType(source, R.id.appbar, "field 'mToolbar'", Toolbar.class);
  }

  @Override
  public void unbind() {
    T target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.mViewPager = null;
    target.mAdview = null;
    target.mTablayout = null;
    target.mSwipeRefresh = null;
    target.mToolbar = null;

    this.target = null;
  }
}

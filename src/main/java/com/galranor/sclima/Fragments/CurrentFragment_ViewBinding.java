/*
 * Connects CurrentFragment's view fields to the views of an inflated layout, and clears them
 * again. The constructor looks up each id in the source view and assigns the view, typed, to the
 * matching field of the target. unbind sets the same fields to null and drops the target.
 * ButterKnife.bind in CurrentFragment.onCreateView returns this object as the fragment's Unbinder,
 * and onDestroyView calls unbind.
 */
package com.galranor.sclima.Fragments;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.galranor.sclima.R;

/**
 * T accepts CurrentFragment or a subclass. The fields are written directly, so they must not be
 * private in the fragment.
 */
public class CurrentFragment_ViewBinding<T extends CurrentFragment> implements Unbinder {
  /**
   * Non-null from construction until unbind; null marks the bindings as cleared.
   */
  protected T target;

  /**
   * Looks up 18 views, 16 TextViews and 2 ImageViews. Each lookup fails with an exception that
   * names the field when the layout lacks the id or the view has a different class, so a layout
   * edit that drops an id breaks binding in onCreateView.
   */
  public CurrentFragment_ViewBinding(T target, View source) {
    this.target = target;

    target.mTextFecha = Utils.findRequiredViewAsType(source, R.id.text_fecha, "field 'mTextFecha'", TextView.class);
    target.mTextLocation = Utils.findRequiredViewAsType(source, R.id.text_location, "field 'mTextLocation'", TextView.class);
    target.mTextTemperature = Utils.findRequiredViewAsType(source, R.id.text_temperature, "field 'mTextTemperature'", TextView.class);
    target.mTextSumary = Utils.findRequiredViewAsType(source, R.id.text_sumary, "field 'mTextSumary'", TextView.class);
    target.mTextApparentTemperature = Utils.findRequiredViewAsType(source, R.id.text_apparent_temperature, "field 'mTextApparentTemperature'", TextView.class);
    target.mTextWindspeed = Utils.findRequiredViewAsType(source, R.id.text_windspeed, "field 'mTextWindspeed'", TextView.class);
    target.mTextHumidity = Utils.findRequiredViewAsType(source, R.id.text_humidity, "field 'mTextHumidity'", TextView.class);
    target.mTextPressure = Utils.findRequiredViewAsType(source, R.id.text_pressure, "field 'mTextPressure'", TextView.class);
    target.mTextPrecipintensity = Utils.findRequiredViewAsType(source, R.id.text_precip_intensity, "field 'mTextPrecipintensity'", TextView.class);
    target.mTextPrecipprobability = Utils.findRequiredViewAsType(source, R.id.text_precip_probability, "field 'mTextPrecipprobability'", TextView.class);
    target.mTextLastupdate = Utils.findRequiredViewAsType(source, R.id.text_last_update, "field 'mTextLastupdate'", TextView.class);
    target.mTextWeatherdata = Utils.findRequiredViewAsType(source, R.id.text_weather_data, "field 'mTextWeatherdata'", TextView.class);
    target.mTextPrecipType = Utils.findRequiredViewAsType(source, R.id.text_precip_type, "field 'mTextPrecipType'", TextView.class);
    target.mTextSunrise = Utils.findRequiredViewAsType(source, R.id.text_sunrise, "field 'mTextSunrise'", TextView.class);
    target.mTextSunset = Utils.findRequiredViewAsType(source, R.id.text_sunset, "field 'mTextSunset'", TextView.class);
    target.mTextCloudiness = Utils.findRequiredViewAsType(source, R.id.text_cloudiness, "field 'mTextCloudiness'", TextView.class);
    target.mImageMain = Utils.findRequiredViewAsType(source, R.id.image_main, "field 'mImageMain'", ImageView.class);
    target.mImageNavigation = Utils.findRequiredViewAsType(source, R.id.image_navigation, "field 'mImageNavigation'", ImageView.class);
  }

  @Override
  public void unbind() {
    // Reads the target into a local so that a second call, after the field is nulled, is caught
    // and throws instead of doing nothing.
    T target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    // Nulls every field the constructor set, so the fragment keeps no view after its view is
    // destroyed. Until a new bind runs, these fields read as null.
    target.mTextFecha = null;
    target.mTextLocation = null;
    target.mTextTemperature = null;
    target.mTextSumary = null;
    target.mTextApparentTemperature = null;
    target.mTextWindspeed = null;
    target.mTextHumidity = null;
    target.mTextPressure = null;
    target.mTextPrecipintensity = null;
    target.mTextPrecipprobability = null;
    target.mTextLastupdate = null;
    target.mTextWeatherdata = null;
    target.mTextPrecipType = null;
    target.mTextSunrise = null;
    target.mTextSunset = null;
    target.mTextCloudiness = null;
    target.mImageMain = null;
    target.mImageNavigation = null;

    // Marks this binder as spent, so any later unbind throws.
    this.target = null;
  }
}

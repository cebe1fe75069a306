/*
 * Connects SettingsActivity's annotated fields to views under a given root view, then clears them
 * again. The constructor looks up each id in source, checks the view's type and assigns it
 * straight onto the target's package-visible fields. unbind sets every one of those fields back to
 * null and drops the target, making each instance single-use.
 */
package com.galranor.sclima;

import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.google.android.gms.ads.AdView;

/**
 * Generic over T so a subclass of SettingsActivity can be bound with the same field assignments.
 */
public class SettingsActivity_ViewBinding<T extends SettingsActivity> implements Unbinder {
    protected T target;

    public SettingsActivity_ViewBinding(T target, View source) {
        this.target = target;

        // findRequiredViewAsType throws when the id is missing from source or the view has a
        // different type; the quoted text names the field in that error message.
        target.mTextTemperature = Utils.findRequiredViewAsType(source, R.id.text_temperature, "field 'mTextTemperature'", TextView.class);
        target.mTextVelocidadViento = Utils.findRequiredViewAsType(source, R.id.text_velocidadviento, "field 'mTextVelocidadViento'", TextView.class);
        target.mTextFormatofecha = Utils.findRequiredViewAsType(source, R.id.text_formatofecha, "field 'mTextFormatofecha'", TextView.class);
        target.mTextFormatohora = Utils.findRequiredViewAsType(source, R.id.text_formatohora, "field 'mTextFormatohora'", TextView.class);

        target.mTextInterupdates = Utils.findRequiredViewAsType(source, R.id.text_interupdates, "field 'mTextInterupdates'", TextView.class);
        target.mTextNotifycolor = Utils.findRequiredViewAsType(source, R.id.text_notifycolor, "field 'mTextNotifycolor'", TextView.class);
        target.mTextServidor = Utils.findRequiredViewAsType(source, R.id.text_servidor, "field 'mTextServidor'", TextView.class);

        target.mSwitchNotification = Utils.findRequiredViewAsType(source, R.id.switch_notification, "field 'mSwitchNotification'", SwitchCompat.class);
        target.mSwitchAnimation = Utils.findRequiredViewAsType(source, R.id.switch_animation, "field 'mSwitchAnimation'", SwitchCompat.class);

        target.mToolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'mToolbar'", Toolbar.class);
        target.mAdview = Utils.findRequiredViewAsType(source, R.id.adview, "field 'mAdview'", AdView.class);
    }

    @Override
    public void unbind() {
        T target = this.target;
        // A null target means unbind already ran, so a second call fails rather than silently
        // doing nothing.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");

        target.mTextTemperature = null;
        target.mTextVelocidadViento = null;
        target.mTextFormatofecha = null;
        target.mTextFormatohora = null;

        target.mTextInterupdates = null;
        target.mTextNotifycolor = null;
        target.mTextServidor = null;

        target.mSwitchNotification = null;
        target.mSwitchAnimation = null;

        target.mToolbar = null;
        target.mAdview = null;

        // Clearing the reference also lets the activity be garbage-collected independently of this
        // binding object.
        this.target = null;
    }
}

/*
 * Routes clicks on the settings button to the activity's showSettings through a debouncing
 * listener. No field is bound; the view is kept only so unbind can detach the listener.
 */
package com.obteza.smrtconnect.JourneyPlanning;

import android.view.View;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import sg.com.smrt.smrtconnect.R;

public class RouteActivity_ViewBinding implements Unbinder {
  private RouteActivity target;

  private View btnSettingsView;

  @UiThread
  public RouteActivity_ViewBinding(RouteActivity target) {
    // The decor view is the root, so the whole activity layout is searched for the button.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public RouteActivity_ViewBinding(final RouteActivity target, View source) {
    this.target = target;

    View view;
    view = Utils.findRequiredView(source, R.id.btn_settings, "method 'showSettings'");
    btnSettingsView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.showSettings();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    RouteActivity target = this.target;
    // A second unbind call throws here.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // The cleared listener no longer holds the activity.
    btnSettingsView.setOnClickListener(null);
    btnSettingsView = null;
  }
}

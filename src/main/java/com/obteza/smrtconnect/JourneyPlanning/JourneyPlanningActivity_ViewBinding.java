/*
 * Binds the activity's back button. The view is looked up in the source tree and stored in the
 * activity's btnBack field, and its clicks go through a debouncing listener to onBackClicked.
 * unbind reverses this once, clearing the field and the listener.
 */
package com.obteza.smrtconnect.JourneyPlanning;

import android.view.View;
import android.widget.ImageButton;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import sg.com.smrt.smrtconnect.R;

public class JourneyPlanningActivity_ViewBinding implements Unbinder {
  private JourneyPlanningActivity target;

  private View btnBackView;

  @UiThread
  public JourneyPlanningActivity_ViewBinding(JourneyPlanningActivity target) {
    // The window's decor view is the root, so the whole activity layout is searched.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public JourneyPlanningActivity_ViewBinding(final JourneyPlanningActivity target, View source) {
    this.target = target;

    View view;
    // Throws if the layout has no view with this id; the description string only feeds that error
    // message.
    view = Utils.findRequiredView(source, R.id.btnBack, "field 'btnBack' and method 'onBackClicked'");
    target.btnBack = Utils.castView(view, R.id.btnBack, "field 'btnBack'", ImageButton.class);
    btnBackView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onBackClicked();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    JourneyPlanningActivity target = this.target;
    // A second unbind call throws here.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.btnBack = null;

    // Removing the listener drops its reference to the activity.
    btnBackView.setOnClickListener(null);
    btnBackView = null;
  }
}

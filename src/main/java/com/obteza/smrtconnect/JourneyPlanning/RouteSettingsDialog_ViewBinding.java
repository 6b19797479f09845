/*
 * Wires the settings dialog's layout into the fragment. The five option buttons are looked up and
 * stored in its fields, and Close, Apply and the background layout get debouncing click listeners
 * that call the matching handlers. unbind runs once, nulling the fields and detaching each
 * listener; a second call throws. The source view is passed in explicitly, so binding starts from
 * the fragment's own view rather than a window.
 */
package com.obteza.smrtconnect.JourneyPlanning;

import android.view.View;
import android.widget.Button;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import sg.com.smrt.smrtconnect.R;

public class RouteSettingsDialog_ViewBinding implements Unbinder {
  private RouteSettingsDialog target;

  private View btnCloseView;

  private View btnApplyView;

  private View llMainBgView;

  @UiThread
  public RouteSettingsDialog_ViewBinding(final RouteSettingsDialog target, View source) {
    this.target = target;

    View view;
    // Each lookup throws if the id is missing or the view is not a Button; the string is used only
    // in that error.
    target.btnBusMRT = Utils.findRequiredViewAsType(source, R.id.btnBusMRT, "field 'btnBusMRT'", Button.class);
    target.btnBus = Utils.findRequiredViewAsType(source, R.id.btnBus, "field 'btnBus'", Button.class);
    target.btnMRT = Utils.findRequiredViewAsType(source, R.id.btnMRT, "field 'btnMRT'", Button.class);
    target.btnFastest = Utils.findRequiredViewAsType(source, R.id.btnFastest, "field 'btnFastest'", Button.class);
    target.btnCheapest = Utils.findRequiredViewAsType(source, R.id.btnCheapest, "field 'btnCheapest'", Button.class);
    // The same local is reused for each clickable view; the copy kept in a field is what unbind
    // uses to detach the listener.
    view = Utils.findRequiredView(source, R.id.btnClose, "method 'onCloseClicked'");
    btnCloseView = view;
    // The debouncing listener ignores a click that follows another too closely, so a quick double
    // tap triggers the handler once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onCloseClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.btnApply, "method 'onApplyClicked'");
    btnApplyView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onApplyClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.llMainBg, "method 'onMainBgClicked'");
    llMainBgView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onMainBgClicked();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    RouteSettingsDialog target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // The fields are cleared so the fragment does not keep the views after unbinding.
    target.btnBusMRT = null;
    target.btnBus = null;
    target.btnMRT = null;
    target.btnFastest = null;
    target.btnCheapest = null;

    btnCloseView.setOnClickListener(null);
    btnCloseView = null;
    btnApplyView.setOnClickListener(null);
    btnApplyView = null;
    llMainBgView.setOnClickListener(null);
    llMainBgView = null;
  }
}

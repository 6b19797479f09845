/*
 * Full-screen dialog where the user picks a travel mode and a route preference, shown as a tick at
 * the right of the chosen button. Saved choices are loaded from the "JP" shared preferences in
 * onCreate and changed only in fields while the dialog is open. Apply writes them back and then
 * publishes an event on RxBus. Close and background taps dismiss without saving.
 */
package com.obteza.smrtconnect.JourneyPlanning;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.obteza.smrtconnect.Helpers.FlurryHelper;
import com.obteza.smrtconnect.Helpers.RxBus;
import com.obteza.smrtconnect.Helpers.fonts.FontsManager;

import sg.com.smrt.smrtconnect.R;

public class RouteSettingsDialog extends DialogFragment implements View.OnClickListener {
    private SharedPreferences sp;

    @BindView(R.id.btnCheapest)
    Button btnCheapest;
    @BindView(R.id.btnFastest)
    Button btnFastest;
    @BindView(R.id.btnMRT)
    Button btnMRT;
    @BindView(R.id.btnBus)
    Button btnBus;
    @BindView(R.id.btnBusMRT)
    Button btnBusMRT;


    /**
     * Values must match the button tags parsed in onClick and the tick mapping in onViewCreated.
     */
    private int travellingBy = 0;// 0 - bus+mrt; 1 - bus only; 2 - mrt only;
    private int route = 0; // 3- fastest; 4 - cheapest

    public static RouteSettingsDialog newInstance() {
        RouteSettingsDialog f = new RouteSettingsDialog();

        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setStyle has to run before the dialog is built, hence its place in onCreate.
        setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Material_Dialog);
        sp = getContext().getSharedPreferences("JP", Context.MODE_PRIVATE);
        travellingBy = sp.getInt("Travel", 0);
        // With nothing stored, the dialog starts at bus+MRT and fastest.
        route = sp.getInt("Route", 3);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.dialog_route_settings, container, false);

        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A transparent window background lets the layout's own background show.
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // Binding has to come before the button fields below are touched; they are null until
        // then.
        ButterKnife.bind(this, view);

        // Requires FontsManager.init to have run, or this throws IllegalStateException.
        FontsManager.changeFonts(view);

        FlurryHelper.logPageViews(this.getClass().getName());

        // A stored value outside 0–2 here, or other than 3 or 4 for route below, leaves that group
        // unticked.
        if (travellingBy == 0) {
            btnBusMRT.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.mipmap.ic_tick, 0);
        } else if (travellingBy == 1) {
            btnBus.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.mipmap.ic_tick, 0);
        } else if (travellingBy == 2) {
            btnMRT.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.mipmap.ic_tick, 0);
        }

        if (route == 3) {
            btnFastest.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.mipmap.ic_tick, 0);
        } else if (route == 4) {
            btnCheapest.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.mipmap.ic_tick, 0);
        }

        // These plain listeners feed onClick, apart from the annotated Apply, Close and background
        // handlers.
        btnBusMRT.setOnClickListener(this);
        btnBus.setOnClickListener(this);
        btnMRT.setOnClickListener(this);
        btnFastest.setOnClickListener(this);
        btnCheapest.setOnClickListener(this);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Set once the dialog window exists, to apply the animation and stretch the window to full
        // screen.
        getDialog().getWindow().getAttributes().windowAnimations = R.style.DialogSettingsAnimation;
        getDialog().getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
    }

    @Override
    public void onClick(View v) {
        // The two route buttons form one group and the three travel buttons another; in a group
        // the clicked button gets the tick and the others lose it.
        if (v.getId() == R.id.btnCheapest || v.getId() == R.id.btnFastest) {
            btnFastest.setCompoundDrawablesWithIntrinsicBounds(0, 0, v.getId() == R.id.btnFastest ? R.mipmap.ic_tick : 0, 0);
            btnCheapest.setCompoundDrawablesWithIntrinsicBounds(0, 0, v.getId() == R.id.btnCheapest ? R.mipmap.ic_tick : 0, 0);
            // The tag must be a numeric string, for example "4" on Cheapest to match
            // onViewCreated, or parseInt throws.
            route = (Integer.parseInt((String) v.getTag()));
        } else {
            btnBusMRT.setCompoundDrawablesWithIntrinsicBounds(0, 0, v.getId() == R.id.btnBusMRT ? R.mipmap.ic_tick : 0, 0);
            btnBus.setCompoundDrawablesWithIntrinsicBounds(0, 0, v.getId() == R.id.btnBus ? R.mipmap.ic_tick : 0, 0);
            btnMRT.setCompoundDrawablesWithIntrinsicBounds(0, 0, v.getId() == R.id.btnMRT ? R.mipmap.ic_tick : 0, 0);
            travellingBy = (Integer.parseInt((String) v.getTag()));
        }

    }

    @OnClick({R.id.btnApply})
    void onApplyClicked() {
        SharedPreferences.Editor ed = sp.edit();
        ed.putInt("Travel", travellingBy);
        ed.putInt("Route", route);
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // subscribers reacting to the event below already read the new values.
        ed.apply();

        dismiss();

        RxBus.publish("route_settings_apply");
    }

    @OnClick({R.id.btnClose})
    void onCloseClicked() {
        dismiss();
    }

    @OnClick({R.id.llMainBg})
    void onMainBgClicked() {
        dismiss();
    }
}

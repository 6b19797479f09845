package com.obteza.smrtconnect.Helpers;

import android.app.Activity;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.fragment.app.FragmentActivity;

/**
 * EdgeToEdgeHelper provides utility methods for setting up edge-to-edge
 * displays in Android activities using AndroidX Core Edge-to-Edge APIs.
 */
public abstract class EdgeToEdgeHelper {

    /**
     * Configures an activity for edge-to-edge display by enabling drawing
     * behind system bars and setting up appropriate system bar styling.
     * 
     * @param activity The activity to configure for edge-to-edge
     */
    private static void enableEdgeToEdge(Activity activity) {
        // Enable edge-to-edge using the compatibility method
	WindowCompat.setDecorFitsSystemWindows(activity.getWindow(), false);
	// Light appearance draws dark status and navigation icons, which suits light backgrounds
	// behind the bars.
	WindowInsetsControllerCompat windowInsetsController = WindowCompat.getInsetsController(activity.getWindow(), activity.getWindow().getDecorView());
	if (windowInsetsController != null) {
	    windowInsetsController.setAppearanceLightStatusBars(true);
	    windowInsetsController.setAppearanceLightNavigationBars(true);
	}
    }

    /**
     * AppCompatActivity and FragmentActivity overloads forward to the shared Activity version.
     */
    public static void enableEdgeToEdge(AppCompatActivity activity) {
	enableEdgeToEdge((Activity)activity);
    }

    public static void enableEdgeToEdge(FragmentActivity activity) {
	enableEdgeToEdge((Activity)activity);
    }

    /**
     * Sets up standard window insets listener to apply system bar insets
     * to the specified view. This is a convenience method for common cases
     * where you just want to pad a container by the system bar insets.
     * 
     * @param activity The activity containing the view
     * @param viewId The ID of the view to apply insets to (typically a root container)
     */
    private static void setupStandardInsets(Activity activity, int viewId) {
        // An unknown viewId installs no listener.
        final View view = activity.findViewById(viewId);
        if (view == null) return;
        
	// Only the top system bar inset becomes padding; the other paddings keep their current values.
	// Returning CONSUMED stops child views from receiving insets, so nothing below pads for the
	// navigation bar.
	ViewCompat.setOnApplyWindowInsetsListener(view, (v, windowInsets) -> {
		Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
                
		// Apply the top inset as padding to the specified view
		v.setPadding(v.getPaddingLeft(), insets.top, v.getPaddingRight(), v.getPaddingBottom());
                
		// Consume the insets so they are not passed on to children
		return WindowInsetsCompat.CONSUMED;
	    });
    }

    public static void setupStandardInsets(AppCompatActivity activity, int viewId) {
	setupStandardInsets((Activity)activity, viewId);
    }

    public static void setupStandardInsets(FragmentActivity activity, int viewId) {
	setupStandardInsets((Activity)activity, viewId);
    }
}

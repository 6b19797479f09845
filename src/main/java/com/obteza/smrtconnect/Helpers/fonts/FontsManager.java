/*
 * Walks a view tree and applies a typeface to text-bearing views, giving a separate header
 * typeface to views whose current typeface is bold. init stores both typefaces in static fields
 * shared by every caller. The one-argument changeFonts refuses to run until init has stored a
 * non-null default. The overloads recurse into each other: a ViewGroup is handed to the loop over
 * its children, and each child is dispatched back through the per-view method.
 */
package com.obteza.smrtconnect.Helpers.fonts;

import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import com.obteza.smrtconnect.view.CustomFontTextView;

public abstract class FontsManager {
    /**
     * Set by init and read by changeFonts(View); null until init runs.
     */
    public static Typeface defaultTypeface;
    /**
     * May stay null, in which case bold views fall back to the default typeface passed in.
     */
    public static Typeface defaultHeaderTypeface;

    public static void changeFonts(View view, Typeface defaultFonts) {
        // An exception while restyling one view is swallowed here, so a failing child does not
        // stop the enclosing loop from processing its siblings.
        try {
            if (view instanceof ViewGroup) {
                ViewGroup vg = (ViewGroup) view;
                // The cast makes this call bind to the ViewGroup overload instead of recursing
                // into this method again.
                changeFonts(vg, defaultFonts);
            } else if (view instanceof CustomFontTextView) {
                // left untouched
            } else if (view instanceof TextView) {
                // bold text gets the header typeface when one is set
                if (((TextView) view).getTypeface() != null && ((TextView) view).getTypeface().isBold() && defaultHeaderTypeface != null)
                    ((TextView) view).setTypeface(defaultHeaderTypeface);
                else
                    ((TextView) view).setTypeface(defaultFonts);
            } else if (view instanceof Button) {
                if (((Button) view).getTypeface() != null && ((Button) view).getTypeface().isBold() && defaultHeaderTypeface != null)
                    ((Button) view).setTypeface(defaultHeaderTypeface);
                else
                    ((Button) view).setTypeface(defaultFonts);
            } else if (view instanceof Switch) {
                if (((Switch) view).getTypeface() != null && ((Switch) view).getTypeface().isBold() && defaultHeaderTypeface != null)
                    ((Switch) view).setTypeface(defaultHeaderTypeface);
                else
                    ((Switch) view).setTypeface(defaultFonts);
            } else if (view instanceof EditText) {
                if (((EditText) view).getTypeface() != null && ((EditText) view).getTypeface().isBold() && defaultHeaderTypeface != null)
                    ((EditText) view).setTypeface(defaultHeaderTypeface);
                else
                    ((EditText) view).setTypeface(defaultFonts);
            }
        } catch (Exception e) {
            // ignore
        }
    }

    public static void changeFonts(ViewGroup viewTree, Typeface defaultFonts) {
        try {
            // Children are visited in index order, and a nested ViewGroup is descended depth first
            // through the View overload.
            for (int i = 0; i < viewTree.getChildCount(); ++i) {
                View child = viewTree.getChildAt(i);
                changeFonts(child, defaultFonts);
            }
        } catch (Exception e) {
            // ignore
        }
    }

    /**
     * Initialise custom default font typeface.
     *
     * @param defaultTypeface typeface to be applied to the application
     * @param defaultHeaderTypeface typeface to be applied to bold text
     */
    public static void init(Typeface defaultTypeface, Typeface defaultHeaderTypeface) {
        // Only the default typeface is required; a null header typeface is accepted.
        if (defaultTypeface == null)
            throw new IllegalStateException("typeface name");
        FontsManager.defaultTypeface = defaultTypeface;
        FontsManager.defaultHeaderTypeface = defaultHeaderTypeface;
    }

    public static void changeFonts(View view) {
        // Guards against use before init, so init has to be called before any screen calls this.
        if (defaultTypeface == null)
            throw new IllegalStateException("FontsManagerException");
        changeFonts(view, defaultTypeface);
    }

}

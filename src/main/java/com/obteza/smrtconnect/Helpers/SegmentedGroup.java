/*
 * A RadioGroup that styles its buttons as one joined segmented control, all tinted with one color.
 * The first, middle and last children get left, middle and right shaped backgrounds, and a single
 * child gets a standalone shape. Each child except the last overlaps its right neighbour by one
 * dp, so the shared borders merge into one. Styling runs after inflation and on setTintColor.
 * Children added later stay unstyled until updateBackground is called.
 */
package com.obteza.smrtconnect.Helpers;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.RadioGroup;

import sg.com.smrt.smrtconnect.R;

public class SegmentedGroup extends RadioGroup
{

	private Resources resources;
	private int mTintColor;
	/**
	 * Text color of a checked, unpressed button.
	 */
	private int mCheckedTextColor = Color.WHITE;
	private int oneDP;

	public SegmentedGroup(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		resources = getResources();
		mTintColor = resources.getColor(R.color.radio_button_selected_color);
		// One dp in pixels, truncated to an int, for example 2 at density 2.75. It serves as both
		// the stroke width and the overlap.
		oneDP = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, resources.getDisplayMetrics());
	}

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        updateBackground();
    }

    public void setTintColor(int tintColor) {
        mTintColor = tintColor;
        updateBackground();
    }

    public void updateBackground()
	{
        int children = super.getChildCount();

        if (children > 1)
        {
            View v = getChildAt(0);
            LayoutParams params_0 = (LayoutParams) v.getLayoutParams();
            // The new params copy only width, height and weight, so any other margins or gravity
            // set on the child are dropped.
            LayoutParams new_params_0 = new LayoutParams(params_0.width, params_0.height, params_0.weight);
            // A negative right margin makes this button overlap the next by one stroke, so the
            // adjacent borders draw as a single line.
            new_params_0.setMargins(0, 0, -oneDP, 0);
            v.setLayoutParams(new_params_0);

            updateBackground(getChildAt(0), R.drawable.radio_checked_left, R.drawable.radio_unchecked_left);
            // Runs over indices 1 to children-2; with exactly two children the loop is skipped.
            for (int i = 1; i < children - 1; i++)
            {
                updateBackground(getChildAt(i), R.drawable.radio_checked_middle, R.drawable.radio_unchecked_middle);
                v = getChildAt(i);
                params_0 = (LayoutParams) v.getLayoutParams();
                new_params_0 = new LayoutParams(params_0.width, params_0.height, params_0.weight);
                new_params_0.setMargins(0, 0, -oneDP, 0);
                v.setLayoutParams(new_params_0);
            }
            updateBackground(getChildAt(children - 1), R.drawable.radio_checked_right, R.drawable.radio_unchecked_right);
        }
        else if (children == 1)
        {
            // A lone child gets the default shape and keeps its params unchanged.
            updateBackground(getChildAt(0), R.drawable.radio_checked_default, R.drawable.radio_unchecked_default);
        }
	}

	/**
	 * Every child must be a Button, and both drawables must be shape (GradientDrawable) resources,
	 * or the casts throw.
	 */
	private void updateBackground(View view, int checked, int unchecked)
	{
		// The first row that matches wins: pressed is gray whether checked or not, unpressed
		// unchecked uses the tint, and unpressed checked uses the checked text color.
		int[][] states = new int[][] { new int[] { android.R.attr.state_pressed }, new int[] { -android.R.attr.state_pressed, -android.R.attr.state_checked },
				new int[] { -android.R.attr.state_pressed, android.R.attr.state_checked }, };

		int[] colors = new int[] { Color.GRAY, mTintColor, mCheckedTextColor, };

		((Button) view).setTextColor(new ColorStateList(states, colors));

		// mutate gives this view its own drawable state, so tinting it does not change other views
		// that load the same resource.
		Drawable checkedDrawable = resources.getDrawable(checked).mutate();
		Drawable uncheckedDrawable = resources.getDrawable(unchecked).mutate();
		((GradientDrawable) checkedDrawable).setColor(mTintColor);
		((GradientDrawable) uncheckedDrawable).setStroke(oneDP, mTintColor);

		StateListDrawable stateListDrawable = new StateListDrawable();
		stateListDrawable.addState(new int[] { -android.R.attr.state_checked }, uncheckedDrawable);
		stateListDrawable.addState(new int[] { android.R.attr.state_checked }, checkedDrawable);

		view.setBackground(stateListDrawable);
	}
}

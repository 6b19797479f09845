/*
 * Shows first-run onboarding as eleven image pages in a ViewPager with a circle indicator.
 * System-bar insets are applied by hand so the bottom buttons stay clear of the navigation bar.
 * Next moves forward, and on the last page it reads "Done" while Skip is hidden. When Done or Skip
 * is pressed and this activity is the task root, "first_install" is cleared in "MyPrefs", the
 * preference SplashActivity reads, and MainActivity starts. In every case the tutorial then
 * finishes. The back key does nothing here.
 */
package com.obteza.smrtconnect;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.obteza.smrtconnect.Helpers.Adapters.PageFragmentAdapter;
import com.obteza.smrtconnect.Helpers.FlurryHelper;
import com.obteza.smrtconnect.view.CirclePageIndicator;

import sg.com.smrt.smrtconnect.R;

public class TutorialActivity extends FragmentActivity {

	Context context;
	Button btnNext, btnSkip;
	private PageFragmentAdapter mAdapter;
	private ViewPager viewPager;
	private CirclePageIndicator pageIndicator;
	private SharedPreferences pref;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		com.obteza.smrtconnect.Helpers.EdgeToEdgeHelper.enableEdgeToEdge(this);
		setContentView(R.layout.activity_tutorial);
		View rootView = findViewById(android.R.id.content);
		View bottomControls = findViewById(R.id.relLayout);
		if (rootView != null && bottomControls != null) {
			// The original padding and margin are captured once so that each inset dispatch adds
			// to them instead of piling up. With a 16 px base margin and a 48 px navigation bar,
			// the margin stays 64 px on every pass.
			final int baseBottomPadding = bottomControls.getPaddingBottom();
			ViewGroup.LayoutParams lp = bottomControls.getLayoutParams();
			final int baseBottomMargin = (lp instanceof ViewGroup.MarginLayoutParams)
					? ((ViewGroup.MarginLayoutParams) lp).bottomMargin : 0;
			ViewCompat.setOnApplyWindowInsetsListener(rootView, (v, insets) -> {
				Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
				// Top padding is replaced by the status-bar height rather than added to it, so
				// repeated passes stay stable.
				v.setPadding(v.getPaddingLeft(), systemBars.top, v.getPaddingRight(), v.getPaddingBottom());
				ViewGroup.LayoutParams lpv = bottomControls.getLayoutParams();
				if (lpv instanceof ViewGroup.MarginLayoutParams) {
					((ViewGroup.MarginLayoutParams) lpv).bottomMargin = baseBottomMargin + systemBars.bottom;
					bottomControls.setLayoutParams(lpv);
				} else {
					bottomControls.setPadding(bottomControls.getPaddingLeft(), bottomControls.getPaddingTop(),
							bottomControls.getPaddingRight(), baseBottomPadding + systemBars.bottom);
				}
				// Consuming the insets stops child views from applying them a second time.
				return WindowInsetsCompat.CONSUMED;
			});
			// Asks for an inset pass straight away so the listener runs for the first layout.
			ViewCompat.requestApplyInsets(rootView);
		} else {
			// If either view is missing, the shared helper's standard insets are used instead.
			com.obteza.smrtconnect.Helpers.EdgeToEdgeHelper.setupStandardInsets(this, android.R.id.content);
		}
		context = getApplicationContext();

		FlurryHelper.logPageViews(getClass().getName());
		pref = getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);

		viewPager = (ViewPager) findViewById(R.id.pager_tutorial);
		pageIndicator = (CirclePageIndicator) findViewById(R.id.pageIndicator);
		btnSkip = (Button) findViewById(R.id.btnSkipTutorial);
		btnNext = (Button) findViewById(R.id.btnNextTutorial);
		btnNext.setOnClickListener(new ButtonClickListener());
		btnSkip.setOnClickListener(new ButtonClickListener());

		mAdapter = new PageFragmentAdapter(getSupportFragmentManager());
		
		int[] images = new int[] {
			R.mipmap.tutorial_android_1080x1920_1,
			R.mipmap.tutorial_android_1080x1920_2,
			R.mipmap.tutorial_android_1080x1920_3,
			R.mipmap.tutorial_android_1080x1920_4,
			R.mipmap.tutorial_android_1080x1920_5,
			R.mipmap.tutorial_android_1080x1920_6,
			R.mipmap.tutorial_android_1080x1920_7,
			R.mipmap.tutorial_android_1080x1920_8,
			R.mipmap.tutorial_android_1080x1920_9,
			R.mipmap.tutorial_android_1080x1920_10,
			R.mipmap.tutorial_android_1080x1920_11};

		// add 11 pages from tutorial_1 to tutorial_11
		for (int image : images) {
			// Each page is a TutorialFragment showing one image, added with a null title.
			mAdapter.addFragment(com.obteza.smrtconnect.TutorialFragment.newInstance(image), null);
		}

		viewPager.setAdapter(mAdapter);
		pageIndicator.setViewPager(viewPager);

		final float density = getResources().getDisplayMetrics().density;

		// The radius is 3 dp converted to pixels; at density 2.0 that is 6 px.
		pageIndicator.setRadius(3 * density);

		viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				// button next will change text to Done when user reach last page
				// button skip will disappear when user reach last page
				if (position == (mAdapter.getCount() - 1)) {
					btnNext.setText("Done");
					btnSkip.setVisibility(View.GONE);
				} else {
					btnNext.setText("Next");
					btnSkip.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageScrollStateChanged(int arg0) {
			}
		});
	}

	/**
	 * restrict back press by simply doing nothing
	 */
	@Override
	public void onBackPressed() {
		return;
	}

	/**
	 * handle click button
	 */
	private class ButtonClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			// Both buttons share this listener, which dispatches on the view id.
			switch (v.getId()) {
			/* navigate to next page every time click btn Next */
			case (R.id.btnNextTutorial):
				clickNextTutorial();
				break;

			/* navigate to MainActivity every time click btn Skip */
			case (R.id.btnSkipTutorial):
				clickSkipTutorial();
				break;
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	/**
	 * navigate to next page
	 */
	private void clickNextTutorial() {
		int current = viewPager.getCurrentItem();
		if (current == (mAdapter.getCount() - 1)) {
			// navigate to MainActivity if user click done button
			if (isTaskRoot()) {
				Intent i = new Intent(context, MainActivity.class);
				// Result code 1 reaches a caller that used startActivityForResult.
				setResult(1);
				// -- Prompt when first install
				pref.edit().putBoolean("first_install", false).apply();
				startActivity(i);
			}
			finish();
			return;
		} else {
			// navigate to next page
			viewPager.setCurrentItem(current + 1);
		}
	}

	/**
	 * navigate to MainActivity
	 */
	private void clickSkipTutorial() {
		// Skip leaves from any page, following the same root-only rule as Done on the last page.
		if (isTaskRoot()) {
			Intent i = new Intent(context, MainActivity.class);
			setResult(1);
			// -- Prompt when first install

			pref.edit().putBoolean("first_install", false).apply();
			startActivity(i);
		}
		finish();
	}
}

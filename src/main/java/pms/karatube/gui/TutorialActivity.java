/*
 * Shows a fixed sequence of six intro slides with skip, done and dot indicators, and reports back
 * how the tutorial ended. onCreate builds the slides and reads the "manual" flag from the
 * launching intent. Done and Skip both set the same result from that flag and close the activity,
 * so the caller can tell only whether the tutorial was opened manually. Two small helpers toggle
 * library views by their ids.
 */
package pms.karatube.gui;

import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

import com.github.paolorotolo.appintro.AppIntro;
import com.github.paolorotolo.appintro.AppIntroFragment;

import pms.songstube.R;

public class TutorialActivity extends AppIntro {
	
	private boolean manualMode = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// On KitKat and later, the layout is extended behind the system bars while its size is
		// kept stable as those bars change.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			View v = getWindow().getDecorView();
			v.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
		}

		// Slides appear in the order they are added; each takes a title, a description, an image
		// and a background colour.
		addSlide(AppIntroFragment.newInstance(getString(R.string.tip_tutorial_10), getString(R.string.tip_tutorial_11), R.drawable.ic_tutorial_1, getResources().getColor(R.color.tutorial1)));
		addSlide(AppIntroFragment.newInstance(getString(R.string.tip_tutorial_20), getString(R.string.tip_tutorial_21), R.drawable.ic_tutorial_2, getResources().getColor(R.color.tutorial2)));
		addSlide(AppIntroFragment.newInstance(getString(R.string.tip_tutorial_30), getString(R.string.tip_tutorial_31), R.drawable.ic_tutorial_3, getResources().getColor(R.color.tutorial3)));
		addSlide(AppIntroFragment.newInstance(getString(R.string.tip_tutorial_40), getString(R.string.tip_tutorial_41), R.drawable.ic_tutorial_4, getResources().getColor(R.color.tutorial4)));
		addSlide(AppIntroFragment.newInstance(getString(R.string.tip_tutorial_50), getString(R.string.tip_tutorial_51), R.drawable.ic_tutorial_5, getResources().getColor(R.color.tutorial5)));
		addSlide(AppIntroFragment.newInstance(getString(R.string.tip_tutorial_70), getString(R.string.tip_tutorial_71), R.drawable.ic_tutorial_7, getResources().getColor(R.color.tutorial2)));

		showSkipButton(true);
		showSeparator(true);
		showPagerIndicator(true);
		setProgressButtonEnabled(true);

		setFadeAnimation();
		showStatusBar(false);

		// Localized button texts
		setDoneText(getResources().getString(R.string.done));
		setSkipText(getResources().getString(R.string.skip));
		
		// The launching intent must carry extras, or getExtras returns null and this throws. A
		// missing "manual" key reads as false.
		manualMode = getIntent().getExtras().getBoolean("manual");
	}

	/**
	 * Shows or hides the line above the buttons (the library has no call for it).
	 */
	public void showSeparator(boolean show) {
		// GONE removes the separator's space from the layout.
		findViewById(R.id.bottom_separator).setVisibility(show ? View.VISIBLE : View.GONE);
	}

	/**
	 * Shows or hides the slide indicator dots (the library has no call for it).
	 */
	public void showPagerIndicator(boolean show) {
		// INVISIBLE hides the dots but keeps their space, so the buttons beside them do not shift.
		findViewById(R.id.indicator_container).setVisibility(show ? View.VISIBLE : View.INVISIBLE);
	}

	@Override
	public void onDonePressed(Fragment currentFragment) {
		super.onDonePressed(currentFragment);
		// When opened manually the result is RESULT_CANCELED; otherwise it is RESULT_FIRST_USER.
		// Skip sets the same values.
		setResult(manualMode ? RESULT_CANCELED : RESULT_FIRST_USER, null);
		finish();
	}

	@Override
	public void onSkipPressed(Fragment currentFragment) {
		super.onSkipPressed(currentFragment);
		setResult(manualMode ? RESULT_CANCELED : RESULT_FIRST_USER, null);
		finish();
	}

	@Override
	public void onSlideChanged(Fragment oldfragment, Fragment newfragment) {
		// Only delegates to the library; no per-slide handling is added here.
		super.onSlideChanged(oldfragment, newfragment);
	}
}

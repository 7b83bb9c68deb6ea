/*
 * Runs a paged help walkthrough whose pages come from HELP_IMAGES, with a dots indicator, back,
 * next and skip handlers, and a bottom bar hidden on the last page. onCreate reads the screen size
 * and SDK level first; setupPages then builds one LinearLayout per image, gives only the first an
 * image up front, and hands them all to LayoutPagerAdapter. Each page selection decodes a bitmap
 * only for the chosen page and strips image views from the other attached pages, giving them a
 * solid HELP_COLORS background instead. Tapping the last page, or skip, closes the activity.
 */
package com.renlazo.speedboosterplus.filemanager;

import android.animation.LayoutTransition;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.viewpager.widget.ViewPager;

import com.renlazo.speedboosterplus.R;
import com.renlazo.speedboosterplus.filemanager.utils.AdController;
import com.renlazo.speedboosterplus.filemanager.utils.FileUtils;
import com.renlazo.speedboosterplus.filemanager.views.CustomHelpDotsView;

import java.util.Vector;

public class HelpScreenActivity extends Activity implements AdController {

	private ViewPager viewPager = null;
	private RelativeLayout bottomLayout = null;
	private CustomHelpDotsView dotsView = null;
	/**
	 * Filled in onCreate before setupPages, which uses them as the target size for every decoded
	 * bitmap.
	 */
	private int screenWidth = 0;
	private int screenHeight = 0;
	private ImageView skipButton = null;
	private int sdkVersion = 0;
	
	@SuppressLint("NewApi")
	private void setupPages()
	{
		// Keeps one page on either side attached, so onPageSelected walks only the current page
		// and its neighbours.
		viewPager.setOffscreenPageLimit(1);
		
		Vector<LinearLayout> views = 
				new Vector<LinearLayout>();
		for (int index = 0; index < HELP_IMAGES.length; index++)
		{
			LinearLayout view = new LinearLayout(HelpScreenActivity.this);
			view.setLayoutParams(
					new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
							ViewGroup.LayoutParams.MATCH_PARENT));
			view.setLayoutTransition(new LayoutTransition());
			// Page 0 is the first one shown, so it gets its image now; the others get theirs when
			// onPageSelected picks them.
			if (index == 0)
			{
				LinearLayout pageImage = new LinearLayout(HelpScreenActivity.this);
				pageImage.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.MATCH_PARENT));
				
				BitmapDrawable drawable = new BitmapDrawable(getResources(),
						getPageBitmap(HELP_IMAGES[index]));
				// setBackground exists only from Jelly Bean on, so older devices use
				// setBackgroundDrawable.
				if (sdkVersion < Build.VERSION_CODES.JELLY_BEAN)
				{
					pageImage.setBackgroundDrawable(drawable);
				}
				else
				{
					pageImage.setBackground(drawable);
				}
				view.addView(pageImage);
			}
			else if (index == HELP_IMAGES.length - 1)
			{
				// The last page has no image until it is selected; tapping it closes the activity.
				view.setOnClickListener(new View.OnClickListener() {					
					@Override
					public void onClick(View v) {
						finish();						
					}
				});
			}
			views.add(view);
		}
		LayoutPagerAdapter pagerAdapter = new LayoutPagerAdapter(HelpScreenActivity.this,
				views,screenWidth,screenHeight);
		viewPager.setAdapter(pagerAdapter);
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			
			@Override
			@SuppressLint("NewApi")
			public void onPageSelected(int position) {
				dotsView.setCurrentPage(position);
				// The bottom bar and skip button are hidden on the last page and shown on all
				// others.
				if (position==HELP_IMAGES.length-1)
				{
					bottomLayout.setVisibility(View.GONE);
					skipButton.setVisibility(View.GONE);
				}
				else
				{
					bottomLayout.setVisibility(View.VISIBLE);
					skipButton.setVisibility(View.VISIBLE);
				}
				LinearLayout nextView;
				for (int index=0;index<viewPager.getChildCount();index++)
				{
					nextView=(LinearLayout)viewPager.getChildAt(index);
					if (nextView!=null)
					{
						// Each attached child must carry its page index as an Integer tag; that
						// tag is what matches children to positions here.
						if ((Integer) nextView.getTag()==position)
						{
							nextView.removeAllViews();
							LinearLayout pageImage = new LinearLayout(HelpScreenActivity.this);
							pageImage.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
									ViewGroup.LayoutParams.MATCH_PARENT));
							
							BitmapDrawable drawable = new BitmapDrawable(getResources(),
									getPageBitmap(HELP_IMAGES[position]));
							if (sdkVersion < Build.VERSION_CODES.JELLY_BEAN)
							{
								pageImage.setBackgroundDrawable(drawable);
							}
							else
							{
								pageImage.setBackground(drawable);
							}
							nextView.addView(pageImage);
						}
						else
						{
							// Only a child that still holds an image view gets its background
							// reset to its page's colour. All non-selected children are then
							// emptied, so after a selection only the selected page keeps a bitmap
							// among the attached children.
							if (nextView.getChildAt(0)!=null)
							{
								if (sdkVersion < Build.VERSION_CODES.JELLY_BEAN)
								{
									nextView.setBackgroundDrawable(null);
								}
								else
								{
									nextView.setBackground(null);
								}
								nextView.setBackgroundColor(HELP_COLORS[(Integer) nextView.getTag()]);
							}
							nextView.removeAllViews();
						}
					}
				}
			}
			
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
				
			}
			
			@Override
			public void onPageScrollStateChanged(int state) {
								
			}
		});
	}
	
	public Bitmap getPageBitmap(int resourceId) {
		return FileUtils.decodeBitmap(getResources(),resourceId,screenWidth,
				screenHeight);
		
	}

	/**
	 * These three handlers are public and take one View parameter, the form that the
	 * android:onClick layout attribute calls.
	 */
	public void helpBack(View view)
	{
		// Stays on page 0 instead of moving to -1.
		if (viewPager.getCurrentItem()!=0)
			viewPager.setCurrentItem(viewPager.getCurrentItem()-1);
	}

	public void helpNext(View view)
	{
		viewPager.setCurrentItem(viewPager.getCurrentItem()+1);
	}

	public void helpSkip(View view)
	{
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.file_m_activity_help_screen);
		viewPager=(ViewPager)findViewById(R.id.helpViewPager);
		
		dotsView = (CustomHelpDotsView)findViewById(R.id.customHelpDotsView1);
		bottomLayout=(RelativeLayout)findViewById(R.id.helpBottomLayout);
		skipButton=(ImageView)findViewById(R.id.helpSkipButton);
		WindowManager manager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics metrics = new DisplayMetrics();
		manager.getDefaultDisplay().getMetrics(metrics);
		screenWidth=metrics.widthPixels;
		screenHeight=metrics.heightPixels;
		// Must be set before setupPages, which picks the background method from it.
		sdkVersion = Build.VERSION.SDK_INT;
		setupPages();
	}	
}

/*
 * A first-start guide in a ViewPager with one page per GUIDES image and a final page from the
 * pageguide layout. The final page's guide view and the skip text share one listener. It clears
 * the first-startup flag kept by Tools, opens MarathonTabActivity and finishes, so the guide does
 * not come back.
 */
package com.selmeria.shmarathon;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.selmeria.shmarathon.util.Tools;

import java.util.ArrayList;
import java.util.List;

/**
 * 首次启动的引导页：可左右滑动，最后一页或“跳过”进入主界面，之后不再显示
 */
public class PageGuideActivity extends Activity {
	/**
	 * The array order is the page order; each drawable added here becomes another page before the
	 * final one.
	 */
	private static final int[] GUIDES = { R.drawable.guide_1, R.drawable.guide_2, R.drawable.guide_3 };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.page_guide_layout);

		View.OnClickListener enter = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Tools.setFirstStartup(PageGuideActivity.this, false);
				startActivity(new Intent(PageGuideActivity.this, MarathonTabActivity.class));
				finish();
			}
		};
		// All pages are inflated up front and kept, so the adapter adds and removes the same
		// objects and can compare them by identity.
		final List<View> pages = new ArrayList<View>();
		for (int guide : GUIDES) {
			View page = getLayoutInflater().inflate(R.layout.viewpager_item, null);
			((ImageView) page.findViewById(R.id.iv_vp)).setImageResource(guide);
			pages.add(page);
		}
		View last = getLayoutInflater().inflate(R.layout.pageguide, null);
		last.findViewById(R.id.guide).setOnClickListener(enter);
		pages.add(last);
		findViewById(R.id.skip_tv).setOnClickListener(enter);

		ViewPager viewPager = (ViewPager) findViewById(R.id.viewPager);
		viewPager.setAdapter(new PagerAdapter() {
			@Override
			public int getCount() {
				return pages.size();
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				return view == object;
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				container.addView(pages.get(position));
				// The page view itself is the key object, which is why isViewFromObject is a plain
				// == test.
				return pages.get(position);
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				container.removeView((View) object);
			}
		});
	}
}

/*
 * Builds the first screen from one fragment per feed, each created with its feed address. A
 * FragmentPagerAdapter hands these prebuilt instances to the ViewPager by index.
 */
package com.valmelia.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import com.valmelia.fragment.ShortVideoLocalFragment;
import com.valmelia.fragment.ShortVideoQianChengFragment;
import com.valmelia.liulin.R;
import com.valmelia.request.Myurl;

/**
 * The start: the two short-video feeds as the two pages of a ViewPager, nearby first.
 */
public class MainActivity extends FragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		// Index 0 is the nearby feed and 1 the recommended one. ShortVideoTest's feeds() and
		// show() assume this order.
		final Fragment[] fragments = {
				ShortVideoLocalFragment.newInstance(Myurl.shortVideoNearbyUrl),
				ShortVideoQianChengFragment.newInstance(Myurl.shortVideoRecommUrl) };
		ViewPager pager = (ViewPager) findViewById(R.id.pager);
		pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
			@Override
			public Fragment getItem(int position) {
				// FragmentPagerAdapter calls getItem only when the fragment manager holds no
				// fragment for that position yet, so these instances are not rebuilt on each page
				// switch.
				return fragments[position];
			}

			@Override
			public int getCount() {
				return fragments.length;
			}
		});
	}
}

/*
 * Starts MainActivity under Robolectric. For each pager page it polls the main looper until that
 * fragment's grid has an adapter, then prints the cell count and uploader names; nothing is
 * asserted.
 */
package com.valmelia;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.widget.GridView;
import android.widget.ListAdapter;

import com.valmelia.activity.MainActivity;
import com.valmelia.bean.shortvideoInfo;
import com.valmelia.liulin.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start (README): runs MainActivity as Android would, against the backend at Myurl's address,
 * and prints what each feed's grid shows. Left out of the test run; run it with -Dtest=RunApp.
 */
@RunWith(RobolectricTestRunner.class)
public class RunApp {
	@Test
	public void run() throws InterruptedException {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
		FragmentPagerAdapter pages = (FragmentPagerAdapter) pager.getAdapter();
		String[] titles = { "附近 (nearby)", "前程 (recommended)" };
		for (int page = 0; page < pages.getCount(); page++) {
			// getItem returns the same fragment instance the adapter gave the pager, so this is
			// the view on screen.
			GridView grid = (GridView) pages.getItem(page).getView().findViewById(R.id.shortvideo_grid);
			// Waits up to 500 tries, 20 ms apart, which is about 10 s. Each idle runs whatever the
			// main looper has queued, such as network callbacks.
			for (int wait = 0; wait < 500 && grid.getAdapter() == null; wait++) {
				shadowOf(Looper.getMainLooper()).idle();
				Thread.sleep(20);
			}
			ListAdapter cells = grid.getAdapter();
			StringBuilder names = new StringBuilder();
			// If no adapter arrived in time, cells is null and the page prints 0 cells with no
			// names.
			for (int i = 0; cells != null && i < cells.getCount(); i++) {
				names.append(i == 0 ? "" : ", ").append(((shortvideoInfo) cells.getItem(i)).getUserName());
			}
			System.out.println(titles[page] + ": " + (cells == null ? 0 : cells.getCount()) + " cells: " + names);
		}
	}
}

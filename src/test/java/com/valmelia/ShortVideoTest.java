/*
 * Drives MainActivity and ShortVideoPlayActivity under Robolectric against a real HTTP server on a
 * free local port. That server logs each feed request, then hands it to backend.VideoServer.
 * Before each test, Myurl's feed addresses are pointed at that port, and the replies latch can
 * hold answers back to control timing. Because the server and the HTTP client run on other
 * threads, tests wait by idling the main looper with short real sleeps. They then check grids,
 * toasts, started intents, activity results and the request log. Helpers at the end find fragments
 * by class, simulate scrolls and flings, and cut connectivity.
 */
package com.valmelia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;
import android.view.MotionEvent;

import backend.VideoServer;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.valmelia.activity.MainActivity;
import com.valmelia.activity.ShortVideoPlayActivity;
import com.valmelia.fragment.ShortVideoLocalFragment;
import com.valmelia.fragment.ShortVideoQianChengFragment;
import com.valmelia.liulin.R;
import com.valmelia.request.Myurl;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ShortVideoTest {
	private HttpServer server;
	/** The feed requests the backend got, as path?query. */
	private final List<String> requests = new CopyOnWriteArrayList<String>();
	/** Replies wait until this is open. */
	private volatile CountDownLatch replies = new CountDownLatch(0);

	@Before
	public void startBackend() throws IOException {
		final VideoServer backend = new VideoServer();
		// Port 0 lets the system pick a free port, which is read back below to build the
		// addresses.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				// Only feed requests are logged, not image fetches under /files/, so every count
				// below counts feed requests alone.
				if (exchange.getRequestURI().getPath().startsWith("/shortvideo/")) {
					requests.add(exchange.getRequestURI().toString());
				}
				try {
					// Blocks the server thread, not the app. Recording happens before this, so a
					// held request is already counted.
					replies.await();
				} catch (InterruptedException e) {
					throw new IOException(e);
				}
				backend.handle(exchange);
			}
		});
		server.start();
		String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
		// Myurl's fields are static and were built from BASE_URL when the class loaded, so each
		// test must overwrite them. Area_id is reset because one test changes it.
		Myurl.shortVideoNearbyUrl = base + "shortvideo/nearby?";
		Myurl.shortVideoRecommUrl = base + "shortvideo/recommend?";
		Myurl.Area_id = "101";
	}

	@After
	public void stopBackend() {
		server.stop(0);
	}

	@Test
	public void startShowsBothFeedsFromTheBackend() {
		// Gives the feeds a user id, so the expected query below can name it.
		RuntimeEnvironment.getApplication().getSharedPreferences("user", Context.MODE_PRIVATE).edit()
				.putString("id", "u9").commit();
		MainActivity activity = start();
		GridView nearby = grid(activity, ShortVideoLocalFragment.class);
		GridView recommended = grid(activity, ShortVideoQianChengFragment.class);
		waitUntil(nearby, 30);
		waitUntil(recommended, 30);
		// The expected uploader is on the first row of the nearby feed, which holds only area
		// 101's rows.
		assertEquals("作者2", ((TextView) nearby.getChildAt(0).findViewById(R.id.name_fabuzhe)).getText());
		// The query must match exactly: the user id set above, the persisted device id, 30 rows
		// and the first page.
		String query = "userId=u9&areaId=101&meid=" + com.valmelia.util.GetUUID.getMyUUID(activity)
				+ "&size=30&page=1";
		assertTrue(requests.contains("/shortvideo/nearby?" + query));
		assertTrue(requests.contains("/shortvideo/recommend?" + query));
		// The pager's detach and attach make a new view for the same fragment: it shows the same rows.
		for (Class<? extends Fragment> type : feeds()) {
			Fragment fragment = feed(activity, type);
			// commitNow runs each transaction at once, so the old view is gone and the new one is
			// built before the count is read.
			activity.getSupportFragmentManager().beginTransaction().detach(fragment).commitNow();
			activity.getSupportFragmentManager().beginTransaction().attach(fragment).commitNow();
			assertEquals(30, grid(activity, type).getAdapter().getCount());
		}
		// After idling there are still exactly two requests, which shows the rebuilt views reused
		// the loaded rows instead of asking again.
		idle();
		assertEquals(2, requests.size());
	}

	@Test
	public void cellsShowTheServedImages() {
		GridView nearby = grid(start(), ShortVideoLocalFragment.class);
		waitUntil(nearby, 30);
		// Images load asynchronously, so the loop below polls until both views hold a drawable. 64
		// is the width of the served image files.
		ImageView cover = (ImageView) nearby.getChildAt(0).findViewById(R.id.image_shortvideo);
		ImageView avatar = (ImageView) nearby.getChildAt(0).findViewById(R.id.img_fabuzhe);
		for (int i = 0; i < 500 && (cover.getDrawable() == null || avatar.getDrawable() == null); i++) {
			idle();
		}
		assertEquals(64, ((BitmapDrawable) cover.getDrawable()).getBitmap().getWidth());
		assertEquals(64, ((BitmapDrawable) avatar.getDrawable()).getBitmap().getWidth());
	}

	@Test
	public void scrollingToTheEndAppendsTheNextPage() {
		MainActivity activity = start();
		GridView nearby = grid(activity, ShortVideoLocalFragment.class);
		GridView recommended = grid(activity, ShortVideoQianChengFragment.class);
		waitUntil(nearby, 30);
		waitUntil(recommended, 30);
		// Nearby has 32 rows for area 101, so page 2 adds 2; recommended has 40, so page 2 adds
		// 10.
		scrollToEnd(nearby);
		waitUntil(nearby, 32);
		// The recommended page is shown first, as a user would have to do before scrolling it.
		show(activity, 1);
		scrollToEnd(recommended);
		waitUntil(recommended, 40);
		// The last logged request must be recommended's second page.
		assertTrue(requests.get(requests.size() - 1).endsWith("&page=2"));
	}

	@Test
	public void pullToRefreshReplacesTheRows() {
		MainActivity activity = start();
		for (int i = 0; i < 2; i++) {
			show(activity, i);
			GridView grid = grid(activity, feeds()[i]);
			waitUntil(grid, 30);
			// Pulled while the next page is on its way, then scrolled before the new rows come.
			scrollToEnd(grid);
			// Calls the layout's refresh listener directly, the same call a pull makes.
			// refreshLayout reads it by reflection.
			refreshLayout(activity, feeds()[i]).onRefresh();
			long time = SystemClock.uptimeMillis();
			// A 400 px downward drag made while both replies are pending. Any extra request it
			// caused would show in the total at the end.
			grid.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 100, 100, 0));
			grid.dispatchTouchEvent(MotionEvent.obtain(time, time + 20, MotionEvent.ACTION_MOVE, 100, 300, 0));
			grid.dispatchTouchEvent(MotionEvent.obtain(time, time + 40, MotionEvent.ACTION_MOVE, 100, 500, 0));
			waitUntil(grid, 30);
		}
		// Two first pages at start, then for each feed the page 2 asked for by the scroll plus the
		// refresh's page 1.
		assertEquals(6, requests.size());
	}

	@Test
	public void aSidewaysDragIsLeftToThePagerAndAPullDownIsTaken() {
		MainActivity activity = start();
		waitUntil(grid(activity, ShortVideoLocalFragment.class), 30);
		SwipeRefreshLayout layout = (SwipeRefreshLayout) feed(activity, ShortVideoLocalFragment.class).getView();
		layout.onInterceptTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 100, 0));
		// Moved 100 px across and 40 down: mostly horizontal and past the touch slop, so the
		// layout declines to intercept and the pager keeps the drag.
		assertFalse(layout.onInterceptTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 200, 140, 0)));
		// UP clears the sideways flag, so the next gesture is judged afresh.
		layout.onInterceptTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 200, 140, 0));
		layout.onInterceptTouchEvent(MotionEvent.obtain(30, 30, MotionEvent.ACTION_DOWN, 100, 100, 0));
		// 10 px across and 40 down is mostly vertical, so the refresh layout's own logic takes it
		// as a pull.
		assertTrue(layout.onInterceptTouchEvent(MotionEvent.obtain(30, 40, MotionEvent.ACTION_MOVE, 110, 140, 0)));
	}

	@Test
	public void aFailedRequestStopsTheSpinner() {
		// With the server stopped, every request fails to connect.
		server.stop(0);
		MainActivity activity = start();
		SwipeRefreshLayout layout = (SwipeRefreshLayout) feed(activity, ShortVideoLocalFragment.class).getView();
		for (int i = 0; i < 500 && layout.isRefreshing(); i++) {
			idle();
		}
		// The failure path must clear the spinner and leave the grid with no adapter.
		assertFalse(layout.isRefreshing());
		assertEquals(null, grid(activity, ShortVideoLocalFragment.class).getAdapter());
	}

	@Test
	public void anEmptyFeedSaysSoAndAsksTheSamePageAgain() {
		// An area with no rows in the served data, so nearby pages come back empty.
		Myurl.Area_id = "999";
		// Left before the reply comes: the reply then has no screen to tell.
		replies = new CountDownLatch(1);
		Robolectric.buildActivity(MainActivity.class).setup().destroy();
		// Opening the latch lets the held replies and all later ones through.
		replies.countDown();
		MainActivity activity = start();
		GridView nearby = grid(activity, ShortVideoLocalFragment.class);
		// Polls until the empty-feed toast appears.
		for (int i = 0; i < 500 && !"暂无数据".equals(ShadowToast.getTextOfLatestToast()); i++) {
			idle();
		}
		assertEquals("暂无数据", ShadowToast.getTextOfLatestToast());
		// An empty result must not advance the page, so this scroll asks for page 1 again.
		scrollToEnd(nearby);
		// Five requests: both feeds for the destroyed activity, both for the new one, and the
		// scroll's nearby request.
		for (int i = 0; i < 500 && requests.size() < 5; i++) {
			idle();
		}
		List<String> asked = new ArrayList<String>();
		for (String request : requests) {
			if (request.startsWith("/shortvideo/nearby?")) {
				// Keeps the text from the last '&', which is the page parameter because it comes
				// last in the query.
				asked.add(request.substring(request.lastIndexOf('&')));
			}
		}
		// Three nearby requests, all for page 1: the destroyed activity's, the new activity's and
		// the scroll's.
		assertEquals(Arrays.asList("&page=1", "&page=1", "&page=1"), asked);
	}

	@Test
	public void offlineNothingIsAsked() {
		MainActivity activity = start();
		GridView nearby = grid(activity, ShortVideoLocalFragment.class);
		waitUntil(nearby, 30);
		// With no active network, the scroll must not send a request and instead shows the offline
		// toast.
		goOffline();
		scrollToEnd(nearby);
		assertEquals("网络未连接", ShadowToast.getTextOfLatestToast());
		((SwipeRefreshLayout) feed(activity, ShortVideoLocalFragment.class).getView()).setRefreshing(true);
		refreshLayout(activity, ShortVideoLocalFragment.class).onRefresh();
		assertFalse(((SwipeRefreshLayout) feed(activity, ShortVideoLocalFragment.class).getView()).isRefreshing());

		// Connectivity stays off for the new activity. Clearing the log lets the loop below check
		// that this start sent no recommended request.
		requests.clear();
		activity = start();
		idle();
		assertFalse(((SwipeRefreshLayout) feed(activity, ShortVideoQianChengFragment.class).getView()).isRefreshing());
		for (String request : requests) {
			assertFalse(request, request.startsWith("/shortvideo/recommend"));
		}
	}

	@Test
	public void tappingACellOpensThePlayerAndBackReturnsToIt() {
		MainActivity activity = start();
		String[] types = { "1", "0" };
		for (int i = 0; i < 2; i++) {
			show(activity, i);
			GridView grid = grid(activity, feeds()[i]);
			waitUntil(grid, 30);
			// Clicks position 10; the child view is only the view argument. The grid's listener
			// toasts the index and starts the player for a result.
			grid.performItemClick(grid.getChildAt(0), 10, 10);
			assertEquals("当前索引：10", ShadowToast.getTextOfLatestToast());
			Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
			assertEquals(ShortVideoPlayActivity.class.getName(), intent.getComponent().getClassName());
			assertEquals(30, ((List<?>) intent.getSerializableExtra("videoData")).size());
			assertEquals(10, intent.getIntExtra("position", -1));
			assertEquals(types[i], intent.getStringExtra("type"));
			// The page handed over is 2, the one after the page already loaded.
			assertEquals(2, intent.getIntExtra("page", -1));
			ShortVideoPlayActivity player = Robolectric.buildActivity(ShortVideoPlayActivity.class, intent)
					.setup().get();
			// Back sets the player's result, and receiveResult delivers it for the same intent.
			// Idling 100 ms lets the grid scroll back to row 10.
			player.onBackPressed();
			shadowOf(activity).receiveResult(intent, shadowOf(player).getResultCode(),
					shadowOf(player).getResultIntent());
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			assertEquals(10, grid.getFirstVisiblePosition());
		}
	}

	@Test
	public void thePlayerSwipesOnPastTheLoadedRowsAndHandsThemBack() {
		MainActivity activity = start();
		String[] paths = { "/shortvideo/nearby?", "/shortvideo/recommend?" };
		// The videos at positions 29 and 30 of each feed: nearby holds only area 101's rows.
		String[][] videos = { { "视频37", "视频38" }, { "视频30", "视频31" } };
		// Rows after the player's fetch: nearby 30 + 2 and recommended 30 + 10.
		int[] rows = { 32, 40 };
		for (int i = 0; i < 2; i++) {
			show(activity, i);
			GridView grid = grid(activity, feeds()[i]);
			waitUntil(grid, 30);
			// Position 29 is the last loaded row, so the next swipe has to fetch.
			grid.performItemClick(grid.getChildAt(0), 29, 29);
			Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
			ShortVideoPlayActivity player = Robolectric.buildActivity(ShortVideoPlayActivity.class, intent)
					.setup().get();
			TextView name = (TextView) player.findViewById(R.id.video_name);
			assertEquals(videos[i][0], name.getText().toString());
			// A swipe up at the last row makes the player fetch page 2, then play row 30.
			fling(player, -1);
			for (int wait = 0; wait < 500 && !videos[i][1].equals(name.getText().toString()); wait++) {
				idle();
			}
			assertEquals(videos[i][1], name.getText().toString());
			assertTrue(requests.get(requests.size() - 1).startsWith(paths[i]));
			// The served url is /files/ plus a file name built from the digits of the video's
			// title.
			assertTrue(shadowOf((VideoView) player.findViewById(R.id.video_view)).getVideoPath()
					.endsWith("/files/v" + videos[i][1].substring(2) + ".mp4"));
			// A swipe down steps back to row 29 without a request.
			fling(player, 1);
			assertEquals(videos[i][0], name.getText().toString());
			player.onBackPressed();
			// 1002 for nearby (i = 0) and 1001 for recommended (i = 1), following the player's
			// mapping from type.
			assertEquals(1002 - i, shadowOf(player).getResultCode());
			Intent result = shadowOf(player).getResultIntent();
			assertEquals(29, result.getIntExtra("firstItem", -1));
			// Page 3, because the player moved its counter on from 2 after loading page 2.
			assertEquals(3, result.getIntExtra("page", -1));
			shadowOf(activity).receiveResult(intent, 1002 - i, result);
			// The fragment adopts the grown list, so the grid now holds the rows the player
			// fetched.
			assertEquals(rows[i], grid.getAdapter().getCount());
			int asked = requests.size();
			scrollToEnd(grid);
			for (int wait = 0; wait < 500 && requests.size() == asked; wait++) {
				idle();
			}
			// The feed's next request continues from page 3, which shows it took over the player's
			// counter.
			assertTrue(requests.get(asked).startsWith(paths[i]) && requests.get(asked).endsWith("&page=3"));
		}
	}

	/** A swipe over the player: up when direction is -1, down when it is 1. */
	private static void fling(ShortVideoPlayActivity player, int direction) {
		long time = SystemClock.uptimeMillis();
		// 200 px covered in 40 ms is about 5000 px/s, well above the fling threshold. -1 moves the
		// finger up, which the player treats as next.
		float[] ys = { 300, 300 + 100 * direction, 300 + 200 * direction };
		for (int i = 0; i < 3; i++) {
			int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 2 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			player.dispatchTouchEvent(MotionEvent.obtain(time, time + 20 * i, action, 160, ys[i], 0));
		}
	}

	private static void goOffline() {
		ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network is what MyNetUtils.isConnected reads as offline.
		shadowOf(manager).setActiveNetworkInfo(null);
	}

	@SuppressWarnings("unchecked")
	private static Class<? extends Fragment>[] feeds() {
		return new Class[] { ShortVideoLocalFragment.class, ShortVideoQianChengFragment.class };
	}

	private static SwipeRefreshLayout.OnRefreshListener refreshLayout(MainActivity activity,
			Class<? extends Fragment> type) {
		// Reads SwipeRefreshLayout's private listener field by name, which ties this to the
		// support library's internals.
		return ReflectionHelpers.getField(feed(activity, type).getView(), "mListener");
	}

	/** Scrolls the grid to its last row and lets go, as a touch scroll ends. */
	private static void scrollToEnd(GridView grid) {
		// setSelection moves the grid without a touch. The loop below reports TOUCH_SCROLL and
		// then IDLE by reflection, as a finished touch scroll would, for the grid's scroll
		// listener.
		grid.setSelection(grid.getCount() - 1);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		for (int state : new int[] { AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL,
				AbsListView.OnScrollListener.SCROLL_STATE_IDLE }) {
			ReflectionHelpers.callInstanceMethod(grid, "reportScrollStateChange",
					ReflectionHelpers.ClassParameter.from(int.class, state));
		}
	}

	private static void show(MainActivity activity, int page) {
		((android.support.v4.view.ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(page, false);
		// Idling runs the page switch and any work it posts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private MainActivity start() {
		// setup() takes the activity through create, start, resume and visible, so the pager has
		// created both of its fragments.
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	private static Fragment feed(MainActivity activity, Class<? extends Fragment> type) {
		// Searches by class, so the tests need not know the tags the pager gives its fragments.
		for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
			if (type.isInstance(fragment)) {
				return fragment;
			}
		}
		throw new AssertionError(type + " not shown");
	}

	private static GridView grid(MainActivity activity, Class<? extends Fragment> type) {
		return (GridView) feed(activity, type).getView().findViewById(R.id.shortvideo_grid);
	}

	/** Runs the main looper until the grid shows count cells, for 10 s at most. */
	private static void waitUntil(GridView grid, int count) {
		// 500 tries of about 20 ms each bound the wait. The assertion then reports the count
		// actually reached.
		for (int i = 0; i < 500 && (grid.getAdapter() == null || grid.getAdapter().getCount() != count); i++) {
			idle();
		}
		assertEquals(count, grid.getAdapter().getCount());
	}

	private static void idle() {
		// Runs queued main-thread work, then sleeps so the server and HTTP client threads can
		// progress.
		shadowOf(Looper.getMainLooper()).idle();
		try {
			Thread.sleep(20);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}
}

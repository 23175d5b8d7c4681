/*
 * Reads the feed list, start index, feed type and next page number from the starting Intent, then
 * plays entries of that list in a VideoView. A GestureDetector sees every touch through
 * dispatchTouchEvent and turns vertical flings into steps along the list. At the end of the list,
 * next() fetches one more page with xUtils, appends the parsed rows and calls itself again to play
 * the first new row. onBackPressed returns the possibly grown list, the current index and the page
 * counter as the activity result.
 */
package com.valmelia.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.TextView;
import android.widget.VideoView;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.valmelia.bean.shortvideoInfo;
import com.valmelia.liulin.R;
import com.valmelia.request.Myurl;
import com.valmelia.util.GetUUID;
import com.valmelia.util.MyLog;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Plays the feed's videos one at a time: a swipe up goes to the next one, a swipe down to the
 * previous one. Past the last loaded video it asks the next page of the same feed. Back returns
 * the list, the position and the next page to the fragment that started it.
 */
public class ShortVideoPlayActivity extends Activity {
	private VideoView mVideoView;
	private TextView mNameView;
	private GestureDetector mGestureDetector;
	/**
	 * This list is grown in place by next(), and onBackPressed returns the whole of it, so rows
	 * fetched here reach the caller.
	 */
	private ArrayList<shortvideoInfo> videoData;
	/**
	 * Index into videoData of the video now shown; it is set here in onCreate and afterwards only
	 * by play().
	 */
	private int position;
	/** "0": the recommended feed, result code 1001; "1": the nearby feed, result code 1002. */
	private String type;
	/** The next page to ask. */
	private int page;
	/**
	 * True from the moment next() sends a page request until its success or failure callback runs,
	 * so repeated swipes at the end send one request, not several.
	 */
	private boolean isLoading = false;

	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_shortvideo_play);
		mVideoView = (VideoView) findViewById(R.id.video_view);
		mNameView = (TextView) findViewById(R.id.video_name);
		Intent intent = getIntent();
		// The caller must pass this extra, because play(position) below reads it at once.
		videoData = (ArrayList<shortvideoInfo>) intent.getSerializableExtra("videoData");
		position = intent.getIntExtra("position", 0);
		type = intent.getStringExtra("type");
		// Defaults to 1 when the extra is absent. It is the page next() will ask for, not the last
		// page loaded.
		page = intent.getIntExtra("page", 1);
		mGestureDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				// Only flings more vertical than horizontal are handled; returning false passes
				// the others on. For example, velocities of x 800 and y -300 are ignored.
				if (Math.abs(velocityY) <= Math.abs(velocityX)) {
					return false;
				}
				// A negative velocityY means the finger moved up, which advances. A downward fling
				// at index 0 is consumed but changes nothing.
				if (velocityY < 0) {
					next();
				} else if (position > 0) {
					play(position - 1);
				}
				return true;
			}
		});
		play(position);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// GestureDetector reports true here only for the up event that ends a handled fling. Every
		// other event still reaches the views through super.
		return mGestureDetector.onTouchEvent(ev) || super.dispatchTouchEvent(ev);
	}

	private void play(int index) {
		// position is set first so that next() and onBackPressed see the new index. The index must
		// satisfy 0 <= index < videoData.size().
		position = index;
		shortvideoInfo info = videoData.get(index);
		mNameView.setText(info.getName());
		mVideoView.setVideoPath(info.getUrl());
		mVideoView.start();
	}

	private void next() {
		// Example: with 30 rows at index 29, the test 30 < 30 fails, so the next page is fetched
		// instead of played.
		if (position + 1 < videoData.size()) {
			play(position + 1);
		} else if (!isLoading) {
			isLoading = true;
			// A type of "1" picks the nearby feed; any other value, null included, falls to
			// recommended.
			String feedUrl = "1".equals(type) ? Myurl.shortVideoNearbyUrl : Myurl.shortVideoRecommUrl;
			// Asks for 30 rows of page `page`, keyed by the stored user id (empty when none is
			// stored), the area and this device's id.
			String url = feedUrl + "userId="
					+ getSharedPreferences("user", Context.MODE_PRIVATE).getString("id", "")
					+ "&areaId=" + Myurl.Area_id + "&meid=" + GetUUID.getMyUUID(this)
					+ "&size=30&page=" + page;
			MyLog.i("播放页请求数据：" + url);
			new HttpUtils().send(HttpRequest.HttpMethod.GET, url, new RequestCallBack<String>() {
				@Override
				public void onSuccess(ResponseInfo<String> responseInfo) {
					// Cleared before parsing, so any outcome, including a JSON error, lets a later
					// swipe ask again.
					isLoading = false;
					try {
						JSONObject data = new JSONObject(responseInfo.result).getJSONObject("data");
						// A null or missing content counts as an empty page: nothing is added,
						// page stays the same and the current video keeps playing.
						JSONArray content = data.isNull("content") ? null : data.getJSONArray("content");
						if (content != null && content.length() > 0) {
							for (int i = 0; i < content.length(); i++) {
								videoData.add(parse(content.getJSONObject(i)));
							}
							// The counter moves only after a non-empty page. Because rows were
							// just added, the call to next() now plays position + 1; for example,
							// page 2 adds rows 30 to 59 and plays row 30.
							page = page + 1;
							next();
						}
					} catch (JSONException e) {
						MyLog.i("播放页数据解析失败");
					}
				}

				@Override
				public void onFailure(HttpException error, String msg) {
					isLoading = false;
					MyLog.i("播放页数据获取失败：" + msg);
				}
			});
		}
	}

	/**
	 * Null or missing string keys become "". concern and like are false unless they are present
	 * and true. A JSONException thrown partway leaves the rows parsed before it in the list and
	 * does not advance page.
	 */
	private static shortvideoInfo parse(JSONObject o) throws JSONException {
		shortvideoInfo info = new shortvideoInfo();
		info.setVideoId(text(o, "videoId"));
		info.setName(text(o, "name"));
		info.setUrl(text(o, "url"));
		info.setVideoImg(text(o, "videoImg"));
		info.setCreatTime(text(o, "creatTime"));
		info.setUserId(text(o, "userId"));
		info.setUserName(text(o, "userName"));
		info.setHeadPortrait(text(o, "headPortrait"));
		info.setTypeId(text(o, "typeId"));
		info.setTypeName(text(o, "typeName"));
		info.setEditionId(text(o, "editionId"));
		info.setEditionName(text(o, "editionName"));
		info.setLikeNumber(text(o, "likeNumber"));
		info.setCommentNumber(text(o, "commentNumber"));
		info.setShareNumber(text(o, "shareNumber"));
		info.setJumpUrl(text(o, "jumpUrl"));
		info.setConcern(!o.isNull("concern") && o.getBoolean("concern"));
		info.setLike(!o.isNull("like") && o.getBoolean("like"));
		return info;
	}

	private static String text(JSONObject o, String key) throws JSONException {
		return o.isNull(key) ? "" : o.getString(key);
	}

	@Override
	public void onBackPressed() {
		Intent data = new Intent();
		data.putExtra("videodata", videoData);
		data.putExtra("firstItem", position);
		data.putExtra("page", page);
		// The result code tells the caller which feed the data belongs to. It must be set before
		// super.onBackPressed finishes the activity.
		setResult("1".equals(type) ? 1002 : 1001, data);
		super.onBackPressed();
	}
}

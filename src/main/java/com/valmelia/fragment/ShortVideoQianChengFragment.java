/*
 * Shows a grid of short videos fetched page by page, 30 at a time, from a recommendation endpoint,
 * and opens a player activity when a cell is tapped. newInstance stores a string argument that
 * onCreate reads back, and onCreateView reads the user id from the "user" preferences before
 * initView wires pull-to-refresh, scrolling and clicks. GetRecommVideoData sends a GET, parses the
 * reply's content array into shortvideoInfo objects, appends them to shortvideoInfos_all and calls
 * initData, which builds or refreshes the adapter over that shared list. onScroll records the
 * visible range, and onScrollStateChanged uses it to ask for the next page once the grid stops
 * within four rows of the end. The player hands back its list, page and position through
 * onActivityResult, which replaces the list and binds it again.
 */
package com.valmelia.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.valmelia.activity.ShortVideoPlayActivity;
import com.valmelia.bean.shortvideoInfo;
import com.valmelia.liulin.R;
import com.valmelia.news.utils.MyNetUtils;
import com.valmelia.request.Myurl;
import com.valmelia.util.GetUUID;
import com.valmelia.util.MyLog;
import com.valmelia.view.VpSwipeRefreshLayout;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 前程短视频界面
 */
public class ShortVideoQianChengFragment extends Fragment implements
		AbsListView.OnScrollListener {
	/**
	 * Set in onCreateView to the host activity. The adapter inflates its cells with it.
	 */
	private Context mcontext;
	private HttpUtils httpUtils;
	private BitmapUtils bitmapUtils;
	private GridView mGridview;
	private MyAdapter mAdapter;
	private VpSwipeRefreshLayout swipeLayout_dianying;
	/**
	 * The single list that every page is appended to. After initData the adapter holds this same
	 * object, so appending to it or clearing it and then notifying is enough to update the grid.
	 */
	private ArrayList<shortvideoInfo> shortvideoInfos_all;
	/**
	 * True until initData builds an adapter. While it is true, GetRecommVideoData shows the
	 * spinner, and initData builds a new adapter instead of notifying the old one.
	 */
	private boolean isFrist = true;
	private boolean isLoading = false;// 标识是否正在加载数据
	/**
	 * Used by getView to set each cell's height to three quarters of this width. For example, 480
	 * px gives a 360 px cell.
	 */
	private int screenWidth;
	/**
	 * The next page to request. It starts at 1, grows by one after each parsed page that yields a
	 * list, and is sent to the player.
	 */
	private int mPagerNumNow = 1;
	/**
	 * The number of the latest request. Only its reply is taken.
	 */
	private int mRequestNum = 0;
	private final int TOP_REFRESH = 1;
	private final int BOTTOM_REFRESH = 2;
	private String userID;
	/**
	 * Holds the private "user" preferences, which are opened in onCreateView.
	 */
	SharedPreferences SharedPreferences;
	/**
	 * Exclusive end of the visible range, written by onScroll and read by onScrollStateChanged.
	 */
	private int lastItem;
	private int firstItem;
	/**
	 * Total row count. It is written both by onScroll and by initData, so the bottom check sees a
	 * new size before the next scroll event.
	 */
	private int allItem;

	/**
	 * Holds the string passed to newInstance, which onCreate reads back from the arguments.
	 */
	private String str_interface;
	private static final String INTERFACE = "interface";

	/**
	 * The value goes into the arguments bundle because the system re-creates fragments through the
	 * no-argument constructor and restores only their arguments.
	 */
	public static ShortVideoQianChengFragment newInstance(String Interface) {
		ShortVideoQianChengFragment f = new ShortVideoQianChengFragment();
		Bundle b = new Bundle();
		b.putString(INTERFACE, Interface);
		f.setArguments(b);
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// getArguments() returns null unless the fragment was built through newInstance, so this
		// line needs that factory.
		str_interface = getArguments().getString(INTERFACE);
		WindowManager windowManager = getActivity().getWindowManager();
		Display display = windowManager.getDefaultDisplay();
		screenWidth = display.getWidth(); // 屏幕宽（像素，如：480px）
		// The list is created here, not in onCreateView, so it outlives a re-created view. That is
		// what lets initView reuse the adapter.
		shortvideoInfos_all = new ArrayList<shortvideoInfo>();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mcontext = getActivity();
		View view = inflater.inflate(R.layout.fragment_shortvideo_local, null);
		bitmapUtils = new BitmapUtils(mcontext);
		// xUtils client with a 10000 ms timeout.
		httpUtils = new HttpUtils(10000);
		SharedPreferences = getActivity().getSharedPreferences("user",
				Context.MODE_PRIVATE);
		// Falls back to "" when no id is saved. The value is then sent as userId unchanged.
		userID = SharedPreferences.getString("id", "");
		initView(view);
		return view;
	}

	public void initView(View view) {
		swipeLayout_dianying = (VpSwipeRefreshLayout) view
				.findViewById(R.id.swipe_container);
		swipeLayout_dianying
				.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
					@Override
					public void onRefresh() {
						if (MyNetUtils.isConnected(getActivity())) {
							// A refresh starts over from page 1 with an empty list. isFrist makes
							// initData build a new adapter instead of notifying the old one. The
							// grid is told of the empty list at once, and a page still on its way
							// is dropped for this request.
							isFrist = true;
							shortvideoInfos_all.clear();
							if (mAdapter != null) {
								mAdapter.notifyDataSetChanged();
							}
							mPagerNumNow = 1;
							isLoading = false;
							GetRecommVideoData(userID, GetUUID
									.getMyUUID(getActivity()), Myurl.Area_id,
									mPagerNumNow);

						} else {
							swipeLayout_dianying.setRefreshing(false);
						}

					}
				});
		swipeLayout_dianying
				.setColorScheme(R.color.holo_blue_bright,
						R.color.holo_green_light, R.color.holo_orange_light,
						R.color.holo_red_light);
		// The spinner shows before the first request. Either callback clears it, or the offline
		// branch or a kept adapter below clears it at once.
		swipeLayout_dianying.setRefreshing(true);

		mGridview = (GridView) view.findViewById(R.id.shortvideo_grid);
		// The fragment is its own scroll listener, and it drives paging through onScroll and
		// onScrollStateChanged.
		mGridview.setOnScrollListener(this);

		mGridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Toast.makeText(getActivity(), "当前索引：" + position, Toast.LENGTH_SHORT).show();
				Intent intent = new Intent(getActivity(),
						ShortVideoPlayActivity.class);
				// The whole list travels as a Serializable extra, so each shortvideoInfo must be
				// serializable. The page goes along so the player can continue paging.
				intent.putExtra("videoData", shortvideoInfos_all);
				intent.putExtra("position", position);
				intent.putExtra("type", "0");
				intent.putExtra("page", mPagerNumNow);
				// onActivityResult checks the result code 1001, not this request code.
				startActivityForResult(intent, 1001);
			}
		});
		// A view made again for a fragment that kept its rows shows them with the same adapter.
		if (mAdapter != null) {
			mGridview.setAdapter(mAdapter);
			swipeLayout_dianying.setRefreshing(false);
		} else if (MyNetUtils.isConnected(getActivity())) {
			GetRecommVideoData(userID, GetUUID.getMyUUID(getActivity()),
					Myurl.Area_id, 1);
		} else {
			swipeLayout_dianying.setRefreshing(false);
		}

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		MyLog.i("收到回调" + resultCode);
		if (resultCode == 1001 && data != null) {
			ArrayList<shortvideoInfo> mlistdata = (ArrayList<shortvideoInfo>) data
					.getSerializableExtra("videodata");
			int firstItem_back = data.getIntExtra("firstItem", 0);
			int currentItem = 0;
			// Positions 0 to 2 become 2 and later ones stay as they are. For example, 7 stays 7,
			// and initData then scrolls only when 2 <= 7 <= size - 4.
			if (firstItem_back <= 2) {
				currentItem = 2;
			} else {
				currentItem = firstItem_back;
			}
			if (mlistdata != null) {
				MyLog.i("返回数据长度：" + mlistdata.size());
				MyLog.i("返回当前的索引：" + currentItem);
				// The returned list replaces ours. initData then hands it to the adapter so later
				// pages are appended to it, from the next page the player would have asked.
				shortvideoInfos_all = mlistdata;
				mPagerNumNow = data.getIntExtra("page", mPagerNumNow);
				// Once a page has loaded, isFrist is false, so the existing adapter is repointed
				// and the grid may scroll. If no page has loaded yet, a new adapter is built and
				// no scroll happens.
				initData(shortvideoInfos_all, isFrist, currentItem);

			} else {
				MyLog.i("返回数据为空");
			}
		}

	}

	/**
	 * Binds mlistdata to the grid. A new adapter is built on the first call or when none exists.
	 * Otherwise the adapter is repointed and notified, and the grid jumps to fromfirstItem when it
	 * is in range.
	 */
	public void initData(ArrayList<shortvideoInfo> mlistdata, boolean isFristin,
			int fromfirstItem) {
		allItem = mlistdata.size();
		if (isFristin) {
			mAdapter = new MyAdapter(getActivity(), mlistdata);
			mGridview.setAdapter(mAdapter);
			isFrist = false;
		} else {
			if (mAdapter == null) {
				mAdapter = new MyAdapter(getActivity(), mlistdata);
				mGridview.setAdapter(mAdapter);
			} else {
				mAdapter.setNewDataNotify(mlistdata);
				MyLog.i("刷新数据");
				// Only scrolls to a position at least 2 and at most four short of the end. With 40
				// rows, positions 2 to 36 qualify, while 0 skips the jump.
				if (fromfirstItem >= 2 && fromfirstItem <= (allItem - 4)) {//当前索引值
					MyLog.i("跳转到指定位置前:" + fromfirstItem);
					mGridview.setSelection(fromfirstItem);
					MyLog.i("跳转到指定位置后");
				}
			}
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Fires only when scrolling comes to rest, so one fling gives one check. For example, with
		// 30 rows and lastItem 26, 26 >= 26 triggers a load.
		if (lastItem >= allItem - 4 && scrollState == SCROLL_STATE_IDLE) {
			MyLog.i(lastItem + "到最后项的时候加载");
			MyLog.i("lastItem:" + lastItem + ",allItem:" + allItem);
			if (MyNetUtils.isConnected(getActivity())) {
				MyLog.i("请求数据");
				// This repeats the guard inside GetRecommVideoData. A load already running makes
				// this a no-op.
				if (!isLoading) {
					GetRecommVideoData(userID, GetUUID.getMyUUID(getActivity()),
							Myurl.Area_id, mPagerNumNow);
				}

			} else {
				Toast.makeText(getActivity(), "网络未连接", Toast.LENGTH_SHORT).show();
			}
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// Exclusive end of the visible range. For example, first 20 with 6 visible gives 26.
		this.lastItem = firstVisibleItem + visibleItemCount;
		this.firstItem = firstVisibleItem;
		this.allItem = totalItemCount;
	}

	public void GetRecommVideoData(String userid, String meid, String areaid,
			int pager) {
		// Page size sent as the size query parameter.
		String videoSize = "30";
		// Only one page request runs at a time, and both callbacks clear the flag. Without this,
		// repeated idle events near the bottom would fetch and append the same page twice. A
		// refresh clears it first, and then only the latest request's reply is taken.
		if (!isLoading) {
			isLoading = true;
			// Each request takes the next number, and its callbacks compare it with mRequestNum. A
			// reply to a superseded request returns without touching the spinner or isLoading,
			// which now belong to the newer request.
			final int requestNum = ++mRequestNum;
			if (isFrist) {
				swipeLayout_dianying.setRefreshing(true);
			}
			// The values are joined into the query as given, without URL encoding.
			String URL = Myurl.shortVideoRecommUrl + "userId=" + userid
					+ "&areaId=" + areaid + "&meid=" + meid + "&size="
					+ videoSize + "&page=" + pager;
			MyLog.i("推荐小视频数据：" + URL);
			// An expiry of 0 makes each GET reach the server instead of being answered from the
			// xUtils HTTP cache.
			httpUtils.configCurrentHttpCacheExpiry(0);
			httpUtils.send(HttpRequest.HttpMethod.GET, URL, new RequestCallBack<String>() {
				@Override
				public void onFailure(HttpException exception, String msg) {
					if (requestNum != mRequestNum) {
						return;
					}
					swipeLayout_dianying.setRefreshing(false);
					isLoading = false;
					MyLog.i("推荐小视频数据获取成失败：");

				}

				@Override
				public void onSuccess(ResponseInfo<String> responseInfo) {
					if (requestNum != mRequestNum) {
						return;
					}
					swipeLayout_dianying.setRefreshing(false);
					String result = responseInfo.result;
					isLoading = false;
					// Left the screen before the reply: there is nothing to show it on.
					if (getActivity() == null) {
						return;
					}
					MyLog.i("推荐小视频数据获取成功：" + result);
					// Starts empty. It is set to null wherever the reply has no usable rows, and
					// the finally block reads that.
					ArrayList<shortvideoInfo> infoList = new ArrayList<shortvideoInfo>();
					try {
						JSONObject object = new JSONObject(result);
						boolean success;
						String msg;
						if (!object.isNull("success")) {
							success = object.getBoolean("success");
						}
						if (!object.isNull("msg")) {
							msg = object.getString("msg");
						}
						JSONObject data = object.getJSONObject("data");
						if (data == null) {
							infoList = null;
						} else {
							boolean last;// 标识是否是最后一页
							if (!data.isNull("last")) {
								last = data.getBoolean("last");
							}
							JSONArray content;
							if (data.isNull("content")) {
								content = null;
							} else {
								content = data.getJSONArray("content");
							}
							if (content != null && content.length() > 0) {
								for (int i = 0; i < content.length(); i++) {
									shortvideoInfo info = new shortvideoInfo();
									JSONObject object2 = content
											.getJSONObject(i);
									// Each absent or JSON-null field becomes "" and each missing
									// flag becomes false, so one sparse item never throws and
									// loses the whole page.
									String videoId = object2.isNull("videoId") ? ""
											: object2.getString("videoId");
									//视频名字
									String name = object2.isNull("name") ? ""
											: object2.getString("name");
									//视频地址
									String url = object2.isNull("url") ? ""
											: object2.getString("url");
									String videoImg = object2.isNull("videoImg") ? ""
											: object2.getString("videoImg");
									String creatTime = object2.isNull("creatTime") ? ""
											: object2.getString("creatTime");
									String userId = object2.isNull("userId") ? ""
											: object2.getString("userId");
									String userName = object2.isNull("userName") ? ""
											: object2.getString("userName");
									String headPortrait = object2.isNull("headPortrait") ? ""
											: object2
													.getString("headPortrait");
									String typeId = object2.isNull("typeId") ? ""
											: object2.getString("typeId");
									String typeName = object2.isNull("typeName") ? ""
											: object2.getString("typeName");
									String editionId = object2.isNull("editionId") ? ""
											: object2.getString("editionId");
									String editionName = object2
											.isNull("editionName") ? "" : object2
											.getString("editionName");
									String likeNumber = object2
											.isNull("likeNumber") ? "" : object2
											.getString("likeNumber");
									String commentNumber = object2
											.isNull("commentNumber") ? ""
											: object2
													.getString("commentNumber");
									String shareNumber = object2
											.isNull("shareNumber") ? "" : object2
											.getString("shareNumber");
									String jumpUrl = object2.isNull("jumpUrl") ? ""
											: object2.getString("jumpUrl");
									boolean concern = object2
											.isNull("concern") ? false
											: object2.getBoolean("concern");
									boolean like = object2.isNull("like") ? false
											: object2.getBoolean("like");

									info.setVideoId(videoId);
									info.setName(name);
									info.setUrl(url);
									info.setVideoImg(videoImg);
									info.setCreatTime(creatTime);
									info.setUserId(userId);
									info.setUserName(userName);
									info.setHeadPortrait(headPortrait);
									info.setTypeId(typeId);
									info.setTypeName(typeName);
									info.setEditionId(editionId);
									info.setEditionName(editionName);
									info.setLikeNumber(likeNumber);
									info.setCommentNumber(commentNumber);
									info.setShareNumber(shareNumber);
									info.setJumpUrl(jumpUrl);
									info.setConcern(concern);
									info.setLike(like);
									infoList.add(info);
								}
							} else {
								infoList = null;

							}
						}

					} catch (JSONException e) {
						MyLog.i("获取短视频数据解析失败");
						infoList = null;
					} finally {
						// This runs even when parsing throws, and a failed parse counts as no data.
						if (infoList != null) {
							shortvideoInfos_all.addAll(infoList);
							MyLog.i("添加数据后当前总数据长度："+ shortvideoInfos_all.size());
							// The page only advances when a list was produced. An empty or missing
							// content array, or a malformed reply, leaves infoList null, so the same
							// page is requested again next time.
							mPagerNumNow = mPagerNumNow + 1;
							// On the first page this builds the adapter, and later pages only
							// notify it. The 0 keeps initData from scrolling.
							initData(shortvideoInfos_all, isFrist, 0);
						} else {
							// An empty page after earlier pages only logs. The toast appears only
							// when nothing at all is shown.
							if (shortvideoInfos_all != null
									&& shortvideoInfos_all.size() != 0) {
								MyLog.i("新数据数据空");
							} else {
								MyLog.i("总数据数据空");
								Toast.makeText(getActivity(), "暂无数据", Toast.LENGTH_SHORT).show();
							}
						}
					}
				}
			});
		}
	}

	/**
	 * Reads the list it was given live. getCount is mlist.size(), so rows appended to that same
	 * list appear after notifyDataSetChanged.
	 */
	class MyAdapter extends BaseAdapter {
		Context context;

		ArrayList<shortvideoInfo> mlist;

		public MyAdapter(Context context, ArrayList<shortvideoInfo> mlist) {
			this.context = context;
			this.mlist = mlist;
		}

		/**
		 * Repoints the adapter at another list, such as the one the player returned, and redraws.
		 */
		public void setNewDataNotify(ArrayList<shortvideoInfo> mlist) {
			this.mlist = mlist;
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return mlist.size();
		}

		@Override
		public Object getItem(int position) {
			return mlist.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Row ids are plain positions, so they shift when the list is replaced.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHodel hodel = null;

			// A recycled cell reuses the ViewHodel stored in its tag instead of searching its
			// views again.
			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(
						R.layout.item_shortvideo_gridview, parent, false);
				hodel = new ViewHodel();
				hodel.mLayout_item = (RelativeLayout) convertView
						.findViewById(R.id.layout_item_shortvideo);

				// Only the height is fixed here, at three quarters of the screen width. The width
				// follows the grid's column layout.
				RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.MATCH_PARENT,
						screenWidth * 3 / 4);
				hodel.mLayout_item.setLayoutParams(layoutParams);

				hodel.videoImg = (ImageView) convertView
						.findViewById(R.id.image_shortvideo);
				hodel.zuozheImg = (ImageView) convertView
						.findViewById(R.id.img_fabuzhe);
				hodel.zuozheName = (TextView) convertView
						.findViewById(R.id.name_fabuzhe);
				convertView.setTag(hodel);
			} else {
				hodel = (ViewHodel) convertView.getTag();
			}
			// The tag records the URL last loaded into this ImageView. A recycled or re-notified
			// cell that already shows the same image skips a reload. Any other URL starts a new
			// load and updates the tag.
			if (!mlist.get(position).getVideoImg().equals(hodel.videoImg.getTag())) {
				bitmapUtils.display(hodel.videoImg, mlist.get(position).getVideoImg());
				hodel.videoImg.setTag(mlist.get(position).getVideoImg());
			}
			if (!mlist.get(position).getHeadPortrait().equals(hodel.zuozheImg.getTag())) {
				bitmapUtils.display(hodel.zuozheImg, mlist.get(position).getHeadPortrait());
				hodel.zuozheImg.setTag(mlist.get(position).getHeadPortrait());
			}
			 // The name is set on every bind, because a recycled cell still shows the previous
			 // row's text.
			 hodel.zuozheName.setText(mlist.get(position).getUserName());

			return convertView;
		}

	}

	/**
	 * Holds the views found once for each inflated cell, which the cell keeps as its tag.
	 */
	class ViewHodel {
		RelativeLayout mLayout_item;
		ImageView videoImg;
		ImageView zuozheImg;
		TextView zuozheName;

	}

}

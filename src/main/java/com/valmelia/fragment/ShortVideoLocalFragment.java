/*
 * Shows a paged grid of short videos fetched over HTTP. Pulling down reloads from page one, and
 * stopping a scroll near the end asks for the next page of 30. GetNearbyVideoData sends each
 * request, and its callback parses the JSON into shortvideoInfo items, appends them to
 * shortvideoInfos_all and passes that list to initData, which either builds the adapter or swaps
 * its list and notifies. Tapping a cell opens the player with the list, position and page, and the
 * player's result replaces the list and page counter. The flags isFrist and isLoading and the
 * counters mPagerNumNow and mRequestNum are shared by all of these paths.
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

public class ShortVideoLocalFragment extends Fragment implements AbsListView.OnScrollListener{
	/**
	 * Key under which newInstance stores the argument and onCreate reads it back.
	 */
	private static final String INTERFACE = "interface";
	private String str_interface;
	private Context mcontext;
	private String userID;
	/**
	 * The "user" preferences file, read once in onCreateView for the "id" that goes into every
	 * request URL. It is an empty string when no id is stored.
	 */
	SharedPreferences SharedPreferences;
	private VpSwipeRefreshLayout swipeLayout_dianying;
	private GridView mGridview;
	/**
	 * Width of the default display in pixels, read in onCreate. Each grid cell is given a height
	 * of three quarters of it.
	 */
	private int screenWidth;
	private int firstItem;//当前第一个可见项的索引
	private int lastItem;// 当前最后一个可见项的索引
	private int allItem;//此时gridview中显示的条目总数
	private BitmapUtils bitmapUtils;
	private boolean isFrist = true;//是否第一次加载数据
	private boolean isLoading = false;//是否正在加载
	private int mPagerNumNow = 1;//当前显示的分页
	/**
	 * Each request takes the next number. A reply whose number is no longer the latest is ignored,
	 * so only the most recently started request changes the screen.
	 */
	private int mRequestNum = 0;//最新请求的编号
	private final int TOP_REFRESH = 1;//下拉刷新 
	private final int BOTTOM_REFRESH = 2;//上拉加载更多
	private HttpUtils httpUtils;
	/**
	 * Every loaded row in order. initData hands this list to the adapter, so rows appended here
	 * appear once the adapter is notified.
	 */
	private ArrayList<shortvideoInfo> shortvideoInfos_all;
	private MyAdapter mAdapter;
	/**
	 * onCreate reads its argument with getArguments, so the fragment is meant to be created
	 * through this method.
	 */
	public static ShortVideoLocalFragment newInstance(String Interface) {
		ShortVideoLocalFragment f = new ShortVideoLocalFragment();

		Bundle b = new Bundle();
		b.putString(INTERFACE, Interface);
		f.setArguments(b);

		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		str_interface = getArguments().getString(INTERFACE);
		WindowManager windowManager = getActivity().getWindowManager();
		Display display = windowManager.getDefaultDisplay();
		// For example, a width of 1080 gives cells 810 pixels high in getView.
		screenWidth = display.getWidth();
		shortvideoInfos_all = new ArrayList<shortvideoInfo>();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mcontext = getActivity();
		View view = inflater.inflate(R.layout.fragment_shortvideo_local,
				null);
		bitmapUtils = new BitmapUtils(mcontext);
		SharedPreferences = getActivity().getSharedPreferences(
				"user", Context.MODE_PRIVATE);
		userID = SharedPreferences.getString("id", "");
		initView(view);
		return view;
	}
	public void initView(View view){
		swipeLayout_dianying = (VpSwipeRefreshLayout) view.findViewById(R.id.swipe_container);
		swipeLayout_dianying.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

			@Override
			public void onRefresh() {
				if (MyNetUtils.isConnected(getActivity())) {
					// With isFrist true, the request shows the spinner, and initData builds a new
					// adapter over the cleared list instead of swapping lists.
					isFrist = true;
					// The list is cleared and the page reset to 1 before the request, so the
					// results replace the old rows instead of being appended to them. The grid
					// is told at once, and a page still on its way is dropped for this request.
					shortvideoInfos_all.clear();
					if (mAdapter != null) {
						mAdapter.notifyDataSetChanged();
					}
					mPagerNumNow = 1;
					isLoading = false;
					GetNearbyVideoData(userID,
							GetUUID.getMyUUID(getActivity()), Myurl.Area_id,mPagerNumNow);
				} else {//如果连接失败，调用此方法可以立刻停止刷新
					swipeLayout_dianying.setRefreshing(false);
				}

			}
		});
		swipeLayout_dianying.setColorScheme(R.color.holo_blue_bright,
				R.color.holo_green_light, R.color.holo_orange_light,
				R.color.holo_red_light);
		mGridview = (GridView) view.findViewById(R.id.shortvideo_grid);
		// The fragment itself listens to scrolling. onScroll stores the visible positions, and
		// onScrollStateChanged uses them to decide when to load more.
		mGridview.setOnScrollListener(this);
		//item条目的点击事件
		mGridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				Toast.makeText(getActivity(),"当前索引："+position, Toast.LENGTH_SHORT).show();
				Intent intent = new Intent(getActivity(),ShortVideoPlayActivity.class);
				// The player gets the whole list, the tapped index and the next page number, so it
				// can carry on paging from where the grid stopped.
				intent.putExtra("videoData", shortvideoInfos_all);
				intent.putExtra("position", position);
				intent.putExtra("type", "1");
				// This is the next page to request, not the page of the tapped cell, because the
				// counter is advanced after each parsed page.
				intent.putExtra("page", mPagerNumNow);
				// onActivityResult picks up the reply by its result code 1002, not by this request
				// code.
				startActivityForResult(intent, 1002);
			}
		});
		// A view made again for a fragment that kept its rows shows them with the same adapter.
		if (mAdapter != null) {
			mGridview.setAdapter(mAdapter);
		} else {
			//请求推荐小视频数据
			GetNearbyVideoData(userID,
					GetUUID.getMyUUID(getActivity()), Myurl.Area_id, 1);
		}
	}
	//startActivityForResult接受ShortVideoPlayActivity返回的数据
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		MyLog.i("收到回调"+resultCode);
		// Only a reply with result code 1002 that carries an intent is handled. Any other reply
		// only gets logged.
		if((resultCode==1002)&&(data!=null)){
			ArrayList<shortvideoInfo> videodata = (ArrayList<shortvideoInfo>) data.getSerializableExtra("videodata");
			int firstItem = data.getIntExtra("firstItem", 0);
			//调整偏移量
			if(firstItem<=2){
				firstItem=2;
			}
			if(videodata!=null){
				MyLog.i("返回数据长度："+videodata.size());
				MyLog.i("返回当前的索引："+firstItem);
				// The list returned by the player replaces the fragment's list, including any
				// pages the player loaded, and the next page to ask is the player's.
				shortvideoInfos_all = videodata;
				mPagerNumNow = data.getIntExtra("page", mPagerNumNow);
				// After the first page has loaded, isFrist is false, so initData swaps the list
				// and may scroll to firstItem. If no page has loaded yet, a new adapter is built
				// and no scroll takes place.
				initData(shortvideoInfos_all, isFrist,firstItem);
			}else{
				MyLog.i("返回数据为空");
			}
			
		}
	}
	/**
	 * Builds the adapter on a first load, or when none exists yet, and otherwise gives the
	 * existing adapter the list and notifies it. Only that last branch can scroll. Page loads pass
	 * 0 as the position, which is below 2, so they never move the grid.
	 */
	public void initData(ArrayList<shortvideoInfo> mlistdata, boolean isFristIn,int fromfirstItem) {
		if (isFristIn) {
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
				// allItem comes from the last onScroll call. For example, with 60 rows a position
				// of 40 scrolls there, while 58 is greater than 56 and leaves the grid where it
				// is.
				if(fromfirstItem>=2 && (fromfirstItem<=(allItem-4))){
					MyLog.i("跳转到指定位置前:"+fromfirstItem);
					mGridview.setSelection(fromfirstItem);
					MyLog.i("跳转到指定位置后");

				}
			}

		}

	}
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// More rows are fetched when scrolling stops with lastItem within 4 of the total. For
		// example, with 30 rows, first visible row 24 and 6 visible, lastItem is 30, which is at
		// least 26, so a load starts. With an empty grid, 0 is at least -4, so going idle also
		// triggers a load.
		if (lastItem >= (allItem-4) && scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
			//获取数据
			MyLog.i(lastItem+"到最后项的时候加载");
			MyLog.i("lastItem:"+lastItem+",allItem:"+allItem);
			if (MyNetUtils.isConnected(getActivity())) {
				MyLog.i("请求数据");
				// The same check inside GetNearbyVideoData also drops the call if a request is
				// running.
				if (!isLoading) {
					GetNearbyVideoData(userID,
							GetUUID.getMyUUID(getActivity()), Myurl.Area_id, mPagerNumNow);
				}

			} else {
				Toast.makeText(getActivity(), "网络未连接", Toast.LENGTH_SHORT).show();
			}
		}

	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// lastItem is one past the last visible index. For example, first visible row 10 with 6
		// visible gives 16, which is compared with the total count.
		lastItem = firstVisibleItem + visibleItemCount;
		firstItem = firstVisibleItem;
		allItem = totalItemCount;
	}
	//**********推荐小视频数据***********//
	public void GetNearbyVideoData(final String userID, String uuid,
			String areaID,final int pagerNumNow) {
		// Page size sent in the URL, so each parsed page adds at most 30 rows.
		String videoSize = "30";
		// isLoading allows only one request at a time. Both callbacks reset it, and a call made
		// while a request is running is dropped. A refresh clears it first, and then only the
		// latest request's reply is taken.
		if (!isLoading) {
			isLoading = true;
			// The number is taken before sending, and the callbacks capture it, so they can tell
			// whether a newer request has started since.
			final int requestNum = ++mRequestNum;
			// The spinner is turned on here only for a first load or a refresh. Loading more pages
			// shows no spinner.
			if (isFrist) {
				// 显示刷新进度条
				swipeLayout_dianying.setRefreshing(true);
			}
			// The query string carries the user id, area, device id from GetUUID, page size and
			// page number.
			String url = Myurl.shortVideoNearbyUrl + "userId=" + userID
					+ "&areaId=" + areaID + "&meid=" + uuid + "&size="
					+ videoSize + "&page=" + pagerNumNow;
			MyLog.i("推荐小视频数据：" + url);
			httpUtils = new HttpUtils();
			httpUtils.send(HttpRequest.HttpMethod.GET, url, new RequestCallBack<String>() {
				@Override
				public void onFailure(HttpException exception, String msg) {
					// A stale reply returns before it touches the spinner or isLoading, because
					// those now belong to the newer request.
					if (requestNum != mRequestNum) {
						return;
					}
					swipeLayout_dianying.setRefreshing(false);
					isLoading = false;
					MyLog.i("推荐小视频数据获取成失败："
							);
				}

				@Override
				public void onSuccess(ResponseInfo<String> responseInfo) {
					if (requestNum != mRequestNum) {
						return;
					}
					// The spinner and the flag are reset before parsing, so a reply that fails to
					// parse still leaves the fragment ready for the next request.
					swipeLayout_dianying.setRefreshing(false);
					String str = responseInfo.result;
					MyLog.i("推荐小视频数据获取成功：" + str);
					isLoading = false;
					// Left the screen before the reply: there is nothing to show it on.
					if (getActivity() == null) {
						return;
					}
					ArrayList<shortvideoInfo> shortvideoInfos = new ArrayList<>();
					try {
						JSONObject jsonObject = new JSONObject(str);
						boolean success = false;
						if(!jsonObject.isNull("success")){
							success = jsonObject.getBoolean("success");
						}
						String msg = "";
						if(!jsonObject.isNull("msg")){
							msg = jsonObject.getString("msg");
						}
						// getJSONObject throws when "data" is missing or is not an object. That
						// lands in the catch block and counts as an empty page.
						JSONObject dataObject = jsonObject.getJSONObject("data");
						boolean last = false;
						JSONArray jsonArray = null;
						if(dataObject!=null){
							if(!dataObject.isNull("last")){
								last = dataObject.getBoolean("last");
							}
							if(!dataObject.isNull("content")){
								jsonArray = dataObject.getJSONArray("content");
							}
							//数据存储
							if(jsonArray!=null && jsonArray.length()>0){
								for(int i=0;i<jsonArray.length();i++){
									shortvideoInfo shortvideoInfo = new shortvideoInfo();
									// Each field falls back to an empty string, or to false for
									// the two flags, when its key is missing or JSON null.
									JSONObject jsonObject2 = jsonArray.getJSONObject(i);
									//视频ID
									String videoId = "";
									if(!jsonObject2.isNull("videoId")){
										videoId = jsonObject2.getString("videoId");
									}
									shortvideoInfo.setVideoId(videoId);
									//视频名称
									String name = "";
									if(!jsonObject2.isNull("name")){
										name = jsonObject2.getString("name");
									}
									shortvideoInfo.setName(name);
									//视频绝对路径
									String url = "";
									if(!jsonObject2.isNull("url")){
										url = jsonObject2.getString("url");
									}
									shortvideoInfo.setUrl(url);
									//视频图片
									String videoImg = "";
									if(!jsonObject2.isNull("videoImg")){
										videoImg = jsonObject2.getString("videoImg");
									}
									shortvideoInfo.setVideoImg(videoImg);
									//创建时间
									String creatTime = "";
									if(!jsonObject2.isNull("creatTime")){
										creatTime = jsonObject2.getString("creatTime");
									}
									shortvideoInfo.setCreatTime(creatTime);
									//用户ID
									String userId = "";
									if(!jsonObject2.isNull("userId")){
										userId = jsonObject2.getString("userId");
									}
									shortvideoInfo.setUserId(userId);
									//用户昵称
									String userName = "";
									if(!jsonObject2.isNull("userName")){
										userName = jsonObject2.getString("userName");
									}
									shortvideoInfo.setUserName(userName);
									//头像路径
									String headPortrait = "";
									if(!jsonObject2.isNull("headPortrait")){
										headPortrait = jsonObject2.getString("headPortrait");
									}
									shortvideoInfo.setHeadPortrait(headPortrait);
									//*********视频所属分类ID*********//
									String typeId = "";
									if(!jsonObject2.isNull("typeId")){
										typeId = jsonObject2.getString("typeId");
									}
									shortvideoInfo.setTypeId(typeId);
									//*********视频所属分类名称*********//
									String typeName = "";
									if(!jsonObject2.isNull("typeName")){
										typeName = jsonObject2.getString("typeName");
									}
									shortvideoInfo.setTypeName(typeName);
									//******频道********//
									String editionId = "";
									if(!jsonObject2.isNull("editionId")){
										editionId = jsonObject2.getString("editionId");
									}
									shortvideoInfo.setEditionId(editionId);

									//******频道名字********//
									String editionName = "";
									if(!jsonObject2.isNull("editionName")){
										editionName = jsonObject2.getString("editionName");
									}
									shortvideoInfo.setEditionName(editionName);
									//点赞数
									String likeNumber = "";
									if(!jsonObject2.isNull("likeNumber")){
										likeNumber = jsonObject2.getString("likeNumber");
									}
									shortvideoInfo.setLikeNumber(likeNumber);
									//评论数
									String commentNumber = "";
									if(!jsonObject2.isNull("commentNumber")){
										commentNumber = jsonObject2.getString("commentNumber");
									}
									shortvideoInfo.setCommentNumber(commentNumber);
									//分享次数
									String shareNumber = "";
									if(!jsonObject2.isNull("shareNumber")){
										shareNumber = jsonObject2.getString("shareNumber");
									}
									shortvideoInfo.setShareNumber(shareNumber);
									//外链
									String jumpUrl = "";
									if(!jsonObject2.isNull("jumpUrl")){
										jumpUrl = jsonObject2.getString("jumpUrl");
									}
									shortvideoInfo.setJumpUrl(jumpUrl);
									//关注
									boolean concern = false;
									if(!jsonObject2.isNull("concern")){
										concern = jsonObject2.getBoolean("concern");
									}
									shortvideoInfo.setConcern(concern);
									//点赞
									boolean like = false;
									if(!jsonObject2.isNull("like")){
										like = jsonObject2.getBoolean("like");
									}
									shortvideoInfo.setLike(like);
									shortvideoInfos.add(shortvideoInfo);
								}
							}else{
								shortvideoInfos = null;
							}
						}else{
							shortvideoInfos = null;
						}
					} catch (JSONException e) {
						MyLog.i("获取短视频数据解析失败");
						shortvideoInfos = null;
					} finally{
						// This also runs after a JSONException, which counts as a page with no
						// data.
						if(shortvideoInfos!=null){
							shortvideoInfos_all.addAll(shortvideoInfos);
							MyLog.i("添加数据后当前总数据长度："+shortvideoInfos_all.size());
							// The page counter only advances when a page was parsed, so an empty
							// or malformed response makes the next scroll ask for the same page
							// again.
							mPagerNumNow = mPagerNumNow+1;
							// isFrist is still true here for a first page or a refresh, which
							// builds a fresh adapter. Later pages swap the list in, and 0 means no
							// scroll.
							initData(shortvideoInfos_all, isFrist, 0);
						}else{
							// The "no data" toast shows only when nothing at all is loaded. An
							// empty extra page is only logged.
							if(shortvideoInfos_all==null||shortvideoInfos_all.size()==0){
								MyLog.i("总数据数据空");
								Toast.makeText(getActivity(), "暂无数据", Toast.LENGTH_SHORT).show();
							}else{
								MyLog.i("新数据数据空");
							}
						}
					}
				}
			});
		}

	
	}
	/**
	 * Holds a reference to the list it was given rather than a copy. setNewDataNotify replaces
	 * that reference and redraws the grid.
	 */
	class MyAdapter extends BaseAdapter{
		Context context;
		ArrayList<shortvideoInfo> mlist;
		public MyAdapter(Context context, ArrayList<shortvideoInfo> mlist){
			this.context = context;
			this.mlist = mlist;
		}
		public void setNewDataNotify(ArrayList<shortvideoInfo> mlist){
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
			// The position doubles as the id, so ids follow list order rather than video identity.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHodel hodel;
			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(
						R.layout.item_shortvideo_gridview, parent, false);
				hodel = new ViewHodel();
				hodel.mLayout_item = (RelativeLayout) convertView.findViewById(R.id.layout_item_shortvideo);
				// Cell height is three quarters of the screen width, for example 810 for a width
				// of 1080. It is set once when the cell is inflated, and recycled cells keep it.
				RelativeLayout.LayoutParams layoutParams  = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, (screenWidth*3/4));
				hodel.mLayout_item.setLayoutParams(layoutParams);
				hodel.videoImg = (ImageView) convertView
						.findViewById(R.id.image_shortvideo);
				hodel.zuozheImg = (ImageView) convertView
						.findViewById(R.id.img_fabuzhe);
				hodel.zuozheName = (TextView) convertView.findViewById(R.id.name_fabuzhe);
				convertView.setTag(hodel);

			} else {
				hodel = (ViewHodel) convertView.getTag();

			}
			// The image URL is stored as the view's tag, so a recycled cell that already shows the
			// same URL skips reloading. A fresh cell has no tag, equals returns false, and the
			// image loads.
			if(!mlist.get(position).getVideoImg().equals(hodel.videoImg.getTag())){
				bitmapUtils.display(
						hodel.videoImg,
						mlist.get(position).getVideoImg());
				hodel.videoImg.setTag(mlist.get(position).getVideoImg());
			}
			// Same tag check for the author's avatar, done separately because the video image and
			// the avatar change independently.
			if(!mlist.get(position).getHeadPortrait().equals(hodel.zuozheImg.getTag())){
				bitmapUtils.display(hodel.zuozheImg, mlist.get(position).getHeadPortrait());
				hodel.zuozheImg.setTag(mlist.get(position).getHeadPortrait());
			}
			// The name is set on every call, because a recycled cell may still show another row's
			// text.
			hodel.zuozheName.setText(mlist.get(position).getUserName());
			return convertView;
		
		}
		
	}

	/**
	 * Stored as the tag of each inflated cell, so findViewById runs once per cell rather than on
	 * every getView call.
	 */
	class ViewHodel {
		ImageView videoImg,zuozheImg;
		RelativeLayout mLayout_item;
		TextView zuozheName;
	}
}

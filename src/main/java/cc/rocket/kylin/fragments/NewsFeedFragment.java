/*
 * Shows a pull-to-refresh news list that starts from items stored in the local database, or asks
 * NewsLoader for a full list when the store is empty. Loaders post their results to the shared
 * handler, which parses the JSON array, merges it into the adapter through showItems, ends the
 * refresh or load-more animation and may save the batch. Items published after lastUpdateTime are
 * counted in newCount and shown as a badge on the maintab_webnavi button while this page is
 * hidden. Becoming visible clears that badge, shows the two one-time guide overlays and fetches
 * hot keywords.
 */
package cc.rocket.kylin.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import cc.rocket.kylin.DimenUtils;
import cc.rocket.kylin.R;
import cc.rocket.kylin.access.AppConfig;
import cc.rocket.kylin.access.ErrorReporter;
import cc.rocket.kylin.activities.adapter.MainViewPager;
import cc.rocket.kylin.content.ImageViewActivity;
import cc.rocket.kylin.content.NewsListAdapter;
import cc.rocket.kylin.content.NewsLoader;
import cc.rocket.kylin.content.NewsRefreshListener;
import cc.rocket.kylin.content.PullToRefreshLayout;
import cc.rocket.kylin.database.ContentDetailStore;
import cc.rocket.kylin.model.ContentDetail;
import cc.rocket.kylin.views.BadgeRadioButton;
import cc.rocket.kylin.views.DialogFactory;
import cc.rocket.kylin.views.GuideLinearLayout;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;

import java.util.ArrayList;
import java.util.Date;

import org.apache.http.Header;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewsFeedFragment extends Fragment implements PullToRefreshLayout.OnPullToRefreshLayoutStateListener{
	private ListView listView = null;
	private PullToRefreshLayout refreshLayout = null;
	private NewsListAdapter adapter = null;
	private BadgeRadioButton  webNaviButton;
	private MainViewPager viewPager = null;
	/**
	 * Baseline publish time; only items newer than it are counted in newCount. onCreateView
	 * replaces it with the second stored item's time when the database holds more than one item.
	 */
	private String lastUpdateTime = "2000-01-01 00:00:00";
	/**
	 * New-item count since the last full reload; reset to 0 by full reloads and when the page
	 * becomes visible.
	 */
	private int newCount = 0;
	private View rootView;
	/*标志用户滑到了第一页，此时，更新未读是不需要更新角标的*/
	private boolean userVisible = false;
	private boolean loaded = false;
	
	/**
	 * Message codes posted to handler: listMessage carries a JSONArray in obj, failMessage reports
	 * a failed load. In both, arg1 0 or 2 is handled as a pull-down refresh and 1 as a load-more.
	 */
	private final int listMessage = 0x0011;
	private final int failMessage = 0x0022;

	/**
	 * Created without a looper, so it dispatches on the thread that constructed the fragment,
	 * where the list and layout updates below run.
	 */
	private Handler handler = new Handler(){
		public void handleMessage(Message msg){
			super.handleMessage(msg);
			
			switch(msg.what){
			case listMessage:
				// Parsing happens before the activity check; parseItems needs the activity only to
				// report a JSON error.
				ArrayList<ContentDetail> items = parseItems((JSONArray)msg.obj);
				// 已离开Activity时（页面已销毁）不再显示和保存
				if (getActivity() == null) {
					break;
				}
				// 处理消息
				showItems(items,msg.arg1);
				
				// The finish argument is 0 here and 1 in the failure branch, so the layout can
				// tell a successful finish from a failed one.
				if (msg.arg1 == 0 || msg.arg1 == 2) {
					refreshLayout.refreshFinish(0);

				} else if(msg.arg1 == 1){
					refreshLayout.loadMoreFinish(0);
				}
				
				// An arg2 of 1 replaces the whole stored list with this batch, so the next
				// onCreateView starts from it.
				if (msg.arg2 == 1) {
					// 把最新下来的数据保存到数据库里面
					ContentDetailStore contentDetailStore = new ContentDetailStore(getActivity());
					contentDetailStore.replaceAllContentDetails(items);
				}
				break;
			case failMessage:
				if(msg.arg1 == 0 || msg.arg1 == 2){
					refreshLayout.refreshFinish(1);
				}else if(msg.arg1 == 1){
					refreshLayout.loadMoreFinish(1);
				} 
				break;
			default:
				break;
			}
		}
	};
	
	/**
	 * Turns each array element into a ContentDetail. Types 1 to 3 get every field; any other type
	 * keeps only its type but is still added. A missing or mistyped field throws JSONException,
	 * which ends the loop: items parsed so far are returned, the rest of the array is dropped and
	 * an error is reported.
	 */
	private ArrayList<ContentDetail> parseItems(JSONArray contentList) {
		ArrayList<ContentDetail> contentDetails = new ArrayList<ContentDetail>();
		JSONObject itemJson;
		int type;
		try {
			for (int i = 0; i < contentList.length(); i++) {// 把具体的条目单独提取出来
				ContentDetail contentDetail = new ContentDetail();
				itemJson = contentList.getJSONObject(i);
				// 标示消息的类型
				type = itemJson.getInt("type");
				contentDetail.type = type;
				// 根据具体的类型，解析不同的内容，设置到对应的类型当中
				switch(type) {
				case 1:
				case 2:
				case 3:
					contentDetail.id = itemJson.getInt("id");
					contentDetail.title = itemJson.getString("title");
					contentDetail.summary = itemJson.getString("summary");
					contentDetail.picUrl = itemJson.getString("picurl");
					contentDetail.webUrl = itemJson.getString("weburl");
					contentDetail.source = itemJson.getString("source");
					contentDetail.playTimes = itemJson.getInt("playtimes");
					contentDetail.publishTime = itemJson.getString("publishtime");
					contentDetail.up = itemJson.getInt("up");
					contentDetail.down = itemJson.getInt("down");
					// Global flag overwritten by every type 1 to 3 item, so the last such item
					// decides whether updateBadge shows anything.
					AppConfig.contentHintDisplay = itemJson.getString("contenthintdisplay");
					break;
				default:
					break;
				}
				contentDetails.add(contentDetail);
			}
		} catch (JSONException e) {
			ErrorReporter.report(
					getActivity(), 0x99);
		}
		
		return contentDetails;
	}
	
	/**
	 * Does nothing unless the contenthintdisplay flag is "1". The button is looked up on the
	 * activity each call and kept for hideBadge. Counts of 10 or more are passed as 0, e.g. 12 new
	 * items set a badge count of 0.
	 */
	private void updateBadge(int count) {
		if(!"1".equals(AppConfig.contentHintDisplay)) {
			return;
		}
		webNaviButton = getActivity().findViewById(R.id.maintab_webnavi);
		webNaviButton.setBadgeVisible(true);
		
		if (count >= 10) {// 更多的情况下，设置为空
			count = 0;
		}
		webNaviButton.setBadgeCount(count);
	}
	
	/**
	 * Positions index the list passed here, which is the list the adapter was first built from.
	 */
	private void bindItemClicks(final ArrayList<ContentDetail> items) {
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// A click is acted on only while the VPN is connected, and is recorded through
				// NewsLoader before anything opens; otherwise the VPN hint dialog appears.
				if (AppConfig.isVpnConnected()){
					String webLink = items.get(position).webUrl;
					String imgLink = items.get(position).picUrl;
					NewsLoader newsLoader = new NewsLoader(getActivity());
					newsLoader.recordClick(items.get(position).id);
					// Type 1 opens only a non-empty web link in a viewer; type 2 prefers the web
					// link and falls back to ImageViewActivity with the picture URL; type 3 and
					// other types only record the click.
					switch(items.get(position).type) {
					case 1: // 网页链接
						if(webLink != null && !"".equals(webLink)) {
							Uri uri = Uri.parse(webLink);
							Intent intent = new Intent(Intent.ACTION_VIEW, uri);
							getActivity().startActivity(intent);
						}
						break;
					case 2:
						if(webLink != null && !"".equals(webLink)) {
							Uri uri = Uri.parse(webLink);
							Intent intent = new Intent(Intent.ACTION_VIEW, uri);
							getActivity().startActivity(intent);
						} else if (imgLink != null && !"".equals(imgLink)) {
							Intent intent = new Intent(getActivity(), ImageViewActivity.class);
							intent.putExtra("picurl", imgLink);
							getActivity().startActivity(intent);
						}
						break;
					default:
						break;
					}
				} else {
					showVpnHint();
				}
				
			}
		});
	}

	/**
	 * The first batch builds the adapter and counts new items; later batches replace the list
	 * (updateType 0 or 2, which also resets newCount) or append to it (1). Example: lastUpdateTime
	 * 10:00 and a refresh bringing items at 10:05, 09:50 and 10:01 gives newCount 2.
	 */
	private void showItems(ArrayList<ContentDetail> items, int updateType) {
		// 第一进来，创建adapter
		if (adapter == null) {
			adapter = new NewsListAdapter(getActivity(), items, viewPager);
			listView.setAdapter(adapter);
			bindItemClicks(items);
			for (ContentDetail item : items) {
				String publishTime = item.getPublishTime();
				if (publishTime != null) {
					if (AppConfig.isNewer(lastUpdateTime, publishTime)) {
						newCount++;
					}
				}
			}
			
		} else {// 之后累加到adapter里面
			if (updateType == 0 || updateType == 2) {
				adapter.clearItems();
				// 整页重新加载，新消息重新计数
				newCount = 0;
			}
			for (ContentDetail item : items) {
				String publishTime = item.getPublishTime();
				if (publishTime != null){
					if (AppConfig.isNewer(lastUpdateTime, publishTime)) {
						newCount++;
					}
				}
				adapter.addItem(item);
			}
			adapter.notifyDataSetChanged();
		}
		
		// The badge is only updated while the user is not on this page; visibility clears it in
		// setUserVisibleHint.
		if (newCount != 0 && !userVisible) {
			updateBadge(newCount);
		}
	}
	
	/**
	 * 去掉消息提醒
	 */
	private void hideBadge() {
		// webNaviButton is assigned only in updateBadge, so null means no badge was ever shown.
		if (webNaviButton != null) {
			webNaviButton.setBadgeVisible(false);
		}
	}
	
	private void showVpnHint() {
		// Guards against opening a dialog after the fragment has left its activity.
		if (isAdded()) {
			DialogFactory.showCustomDialogWithPager(getActivity(), R.string.vpn_hint, R.string.first_connect_vpn, viewPager);
		}
	}
	
	/**
	 * Posts the request parameters to getHotKeyWordInfo, saves googletodayhot in the account
	 * preferences, redraws the list and may show the hotkey_dialog. The five-minute gate reads the
	 * hottime stamp, which is written only when that dialog is actually shown, so requests repeat
	 * on each visit until a dialog appears.
	 */
	private void fetchHotKeywords() {
		String url = AppConfig.serverUrl + "getHotKeyWordInfo";
		StringEntity postParam = null;
		AsyncHttpClient client;
		if (AppConfig.hasCustomScheme()) {
			client = new AsyncHttpClient(AppConfig.getSchemeRegistry(getActivity()));
		} else {
			client = new AsyncHttpClient();
		}
		
		client.setTimeout(5000);
		// Up to two retries with a 5000 ms timeout each.
		client.setMaxRetriesAndTimeout(2, 5000);
		try {
			JSONObject jsonParam = AppConfig.buildRequestParams(getActivity());
			postParam = new StringEntity(jsonParam.toString(), "utf-8");
		} catch (java.nio.charset.UnsupportedCharsetException e) {
			ErrorReporter.report(getActivity(), 0x99);

		}
		
		final long now = new Date().getTime();
		SharedPreferences tmpSp = getActivity().getSharedPreferences("vpntmp", Context.MODE_PRIVATE);
		long lastTime = tmpSp.getLong("hottime", 0);
		// 五分钟内不重复请求
		if (now - lastTime < 300000L) {
			return ;
		}
		client.post(getActivity(), url, postParam, "application/json", new JsonHttpResponseHandler(){
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					JSONObject response) {
				// The response can arrive after the fragment has left its activity, so the
				// activity is checked before touching preferences.
				if (statusCode == 200 && getActivity() != null) {
					try {
						String keyword = response.getString("googletodayhot");
						SharedPreferences spf = getActivity().getSharedPreferences("account", Context.MODE_PRIVATE);
						spf.edit().putString("googletodayhot", keyword).apply();
						if (isAdded() && keyword != null && adapter != null) {
							// 更新adapter
							adapter.notifyDataSetChanged();
						}
						
						// If either key is missing, the JSONException ends the handler silently;
						// the keyword is already saved when only the dialog data is absent.
						JSONObject hotDialog = response.getJSONObject("hotkey_dialog");
						if (isAdded() && userVisible && AppConfig.isVpnConnected()) {
							// The stamp is written just before the dialog shows, starting the
							// five-minute window checked above.
							getActivity().getSharedPreferences("vpntmp", Context.MODE_PRIVATE).edit()
			    			.putLong("hottime", now).commit();
							DialogFactory dialog = new DialogFactory();
							dialog.showAlertRichDialog(getActivity(), hotDialog, null, 0);
						}
					} catch (JSONException e) {
						
					}
				}
			}
		});
		
	}

	@Override
	public void onRefreshStart() {}
	
	/**
	 * One-time overlay: the isshowwebguide flag is set before drawing, so it never shows again. It
	 * dims the window and highlights a rect along the bottom from half to three quarters of the
	 * width, one list item high; e.g. width 1080, height 1920 and item height 200 give (540, 1720,
	 * 810, 1920). Touching anywhere removes it and chains to showGoogleGuide.
	 */
	public void showWebGuide() {
		
		SharedPreferences sp = getActivity().getSharedPreferences("account", Context.MODE_PRIVATE);
		boolean isShow = sp.getBoolean("isshowwebguide", false);
		if (!isShow) {
			getActivity().getSharedPreferences("account", Context.MODE_PRIVATE).edit().putBoolean("isshowwebguide", true).commit();
		} else {
			return ;
		}
		
		//初始化引导图层
		WindowManager wm = getActivity().getWindowManager();
		int width = wm.getDefaultDisplay().getWidth();
		int height = wm.getDefaultDisplay().getHeight();
		// 下面的内容页面的高度
		int contentHeight = (int) getResources().getDimension(R.dimen.vpn_listitem_height);
		
		LayoutInflater inflater = LayoutInflater.from(getActivity());
		final GuideLinearLayout guideLayout = (GuideLinearLayout) inflater.inflate(R.layout.webguide_layout, null);
		guideLayout.setBgColor(0xAA000000);
		RectF rect = new RectF(width * 2 / 4, height - contentHeight, width * 3 / 4, height);
		guideLayout.setHighlight(rect);
		FrameLayout frameLayout = (FrameLayout) getActivity().getWindow().getDecorView();
		FrameLayout.LayoutParams overlayParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
		// 设置指示箭头的位置
		RelativeLayout webguideArrowLayout = guideLayout.findViewById(R.id.webguide_arrow_layout);
		RelativeLayout.LayoutParams webguideArrowParams = (RelativeLayout.LayoutParams)webguideArrowLayout.getLayoutParams();
		// The arrow sits 8dp left of the highlight's left edge and 10dp above the item row.
		webguideArrowParams.setMargins(width * 4 / 8 - DimenUtils.dpToPx(getActivity(), 8), 0, 0, contentHeight + DimenUtils.dpToPx(getActivity(), 10));
		
		// 设置点击的手的位置
		RelativeLayout webguideHandLayout = guideLayout.findViewById(R.id.webguide_hand_layout);
		RelativeLayout.LayoutParams webguideHandParams = (RelativeLayout.LayoutParams)webguideHandLayout.getLayoutParams();
		webguideHandParams.setMargins(width * 5 / 8 + DimenUtils.dpToPx(getActivity(), 12), 0, 0, 0);
		
		// 设置虚线的位置
		RelativeLayout webguideDashLayout = guideLayout.findViewById(R.id.webguide_dash_layout);
		RelativeLayout.LayoutParams webguideDashParams = (RelativeLayout.LayoutParams)webguideDashLayout.getLayoutParams();
		webguideDashParams.width = width / 4 + DimenUtils.dpToPx(getActivity(), 20);
		webguideDashParams.setMargins(width / 2 - DimenUtils.dpToPx(getActivity(), 10), 0, 0, 0);
		
		// Added to the decor view so the overlay covers the whole window, including bars drawn by
		// the activity.
		frameLayout.addView(guideLayout, overlayParams);
		
		guideLayout.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (guideLayout != null && guideLayout.getParent() != null) {
					((ViewGroup)guideLayout.getParent()).removeView(guideLayout);
				}
				
				// 继续显示下一个引导
				showGoogleGuide();
				// Returning true consumes the touch so it does not reach the list underneath.
				return true;
			}
		});
	}
	
	/**
	 * One-time overlay guarded by isshowgoogleguide, highlighting the input box below the action
	 * bar, inset by vpn_padding on both sides. Vertical positions start from the status bar height
	 * taken from the visible display frame.
	 */
	public void showGoogleGuide() {
		
		SharedPreferences sp = getActivity().getSharedPreferences("account", Context.MODE_PRIVATE);
		boolean isShow = sp.getBoolean("isshowgoogleguide", false);
		if (!isShow) {
			getActivity().getSharedPreferences("account", Context.MODE_PRIVATE).edit().putBoolean("isshowgoogleguide", true).commit();
		} else {
			return ;
		}
		
		Rect rect = new Rect();
		getActivity().getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
		int statusBarHeight = rect.top; // 状态栏的高度
		int width = getActivity().getWindowManager().getDefaultDisplay().getWidth();
		
		LayoutInflater inflater = LayoutInflater.from(getActivity());
		final GuideLinearLayout guideLayout = (GuideLinearLayout) inflater.inflate(R.layout.googleguide_layout, null);
		guideLayout.setBgColor(0xAA000000);
		int inputHeight = (int)getActivity().getResources().getDimension(R.dimen.webview_inputbox_height);
		
		int actionBarTop =  statusBarHeight + (int)getActivity().getResources().getDimension(R.dimen.vpn_padding);
		int actionBarHeight = (int)getActivity().getResources().getDimension(R.dimen.vpn_actionbar_height);
		// Example: status bar 72, padding 16, action bar 144 and input 120 give inputTop 232 and
		// inputBottom 352.
		int inputTop = actionBarTop + actionBarHeight;
		int inputBottom = inputTop + inputHeight;
		
		RectF rectf = new RectF(
				(int)getActivity().getResources().getDimension(R.dimen.vpn_padding), 
				inputTop, width - (int)getActivity().getResources().getDimension(R.dimen.vpn_padding), inputBottom);
		guideLayout.setHighlight(rectf);
		FrameLayout frameLayout = (FrameLayout) getActivity().getWindow().getDecorView();
		FrameLayout.LayoutParams overlayParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
		// 设置指示箭头的位置
		RelativeLayout googleguideArrowLayout = guideLayout.findViewById(R.id.googleguide_arrow_layout);
		RelativeLayout.LayoutParams googleguideArrowParams = (RelativeLayout.LayoutParams)googleguideArrowLayout.getLayoutParams();
		googleguideArrowParams.setMargins(0, inputBottom + DimenUtils.dpToPx(getActivity(), 30), 0, 0);
		
		// 设置点击的手的位置
		RelativeLayout googleguideHandLayout = guideLayout.findViewById(R.id.googleguide_hand_layout);
		RelativeLayout.LayoutParams googleguideHandParams = (RelativeLayout.LayoutParams)googleguideHandLayout.getLayoutParams();
		googleguideHandParams.setMargins(width - DimenUtils.dpToPx(getActivity(), 70),  inputBottom - DimenUtils.dpToPx(getActivity(), 25), 0, 0);
		
		// 设置虚线的位置
		RelativeLayout googleguideDashLayout = guideLayout.findViewById(R.id.googleguide_dash_layout);
		RelativeLayout.LayoutParams googleguideDashParams = (RelativeLayout.LayoutParams)googleguideDashLayout.getLayoutParams();
		googleguideDashParams.setMargins(0, inputTop - DimenUtils.dpToPx(getActivity(), 15), 0, 0);
		
		frameLayout.addView(guideLayout, overlayParams);
		
		guideLayout.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (guideLayout != null && guideLayout.getParent() != null) {
					((ViewGroup)guideLayout.getParent()).removeView(guideLayout);
				}
				// Last overlay in the chain: touching only removes it.
				return true;
			}
		});
	}

	
	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		// Builds the list from stored data, wires the refresh listener to handler, and shows the
		// guides and hot keywords if the page is already visible.
		rootView = inflater
				.inflate(R.layout.maintab_content, container, false);
		getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
		viewPager = getActivity().findViewById(R.id.maintab_viewpager);
		
		listView = rootView.findViewById(R.id.content_pullablelistview);
		refreshLayout = rootView.findViewById(R.id.content_pullablelist_layout);
		refreshLayout.setOnRefreshListener(new NewsRefreshListener(getActivity(), handler, listView));
		refreshLayout.setOnPullToRefreshLayoutStateListener(this);
		
		// 初始化的时候先从DB里面选出数据，来进行显示
		ContentDetailStore contentDetailStore = new ContentDetailStore(getActivity());
		ArrayList<ContentDetail> items = contentDetailStore.loadContentDetails();
		// Empty store with network: a full load through handler fills the list. Empty store
		// without network: the list stays empty until the user pulls to refresh.
		if (items.size() == 0 && AppConfig.isNetworkAvailable(getActivity())) {
			NewsLoader newsLoader = new NewsLoader(getActivity());
			newsLoader.loadList(handler, 0, 2, 1);
		} else if (items.size() != 0) {
			// 设置最新的更新到的时间
			if (items.size() > 1) {
				// With a single stored item the default baseline stays, so any loaded item
				// published after it counts as new.
				lastUpdateTime = items.get(1).getPublishTime();
			}
			adapter = new NewsListAdapter(getActivity(), items, viewPager);
			listView.setAdapter(adapter);
			bindItemClicks(items);
			if (refreshLayout != null){
				// Stored items are shown at once, then a refresh is started to fetch fresh ones
				// through the listener.
				refreshLayout.autoRefresh();
			}
		}
		// setUserVisibleHint may run before the view exists; it sets userVisible and returns
		// early, leaving these calls to happen here.
		if (userVisible) {
			showWebGuide();
			fetchHotKeywords();
		}
		return rootView;
	}

	
	/**
	 * Called as the pager switches pages. Without an activity the guides and hot-keyword fetch are
	 * deferred to onCreateView.
	 */
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		if (isVisibleToUser) {
			userVisible = true;
			// 用户跳到了当前页的时候吧，把消息角标清除掉
			if (newCount != 0) {
				newCount = 0;
				// 去掉网导上的消息
				hideBadge();
			}
			// 还没加到Activity上时（首次启动直接跳到本页），由onCreateView显示
			if (getActivity() == null) {
				return;
			}
			showWebGuide();
			fetchHotKeywords();
			
			
		} else {
			userVisible = false;
		}
		
	}
}

/*
 * Binds a caller-owned list of ContentDetail items to two row kinds, news and search, and reuses
 * views per kind. News rows fill the title, the summary and a formatted info line, and they load
 * or clear the picture. The search row opens a Google search in the browser, but only while
 * AppConfig reports the VPN connected; otherwise it shows the first_connect_vpn dialog with the
 * pager.
 */
package cc.rocket.kylin.content;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cc.rocket.kylin.R;
import cc.rocket.kylin.access.AppConfig;
import cc.rocket.kylin.activities.adapter.MainViewPager;
import cc.rocket.kylin.model.ContentDetail;
import cc.rocket.kylin.views.DialogFactory;

import com.bumptech.glide.Glide;

import java.util.ArrayList;

/**
 * Rows of the news tab, drawn by item type (ContentDetail.type): 1 web link and 3 other are text
 * rows, 2 adds its picture (picurl), and any other type is the search box, hinted with today's
 * hot keyword (pref account/googletodayhot). It keeps and changes the list it was given, which
 * the fragment's item clicks read.
 */
public class NewsListAdapter extends BaseAdapter {
	private static final int ROW_SEARCH = 0;
	private static final int ROW_NEWS = 1;

	private Context context;
	/**
	 * Shared with the caller, not copied; clearItems and addItem change it directly, and neither
	 * calls notifyDataSetChanged.
	 */
	private ArrayList<ContentDetail> items;
	private MainViewPager viewPager;

	public NewsListAdapter(Context context, ArrayList<ContentDetail> items, MainViewPager viewPager) {
		this.context = context;
		this.items = items;
		this.viewPager = viewPager;
	}

	public void clearItems() {
		items.clear();
	}

	public void addItem(ContentDetail item) {
		items.add(item);
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions, so they shift whenever items are cleared or added.
		return position;
	}

	@Override
	public int getViewTypeCount() {
		// Two kinds, so a recycled view passed to getView is always of the kind getItemViewType
		// gives for that position.
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		int type = items.get(position).type;
		// For example, type 2 gives ROW_NEWS, while type 0 or 4 gives ROW_SEARCH.
		return type >= 1 && type <= 3 ? ROW_NEWS : ROW_SEARCH;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		if (getItemViewType(position) == ROW_SEARCH) {
			return getSearchView(view, parent);
		}
		if (view == null) {
			view = LayoutInflater.from(context).inflate(R.layout.news_list_item, parent, false);
		}
		ContentDetail item = items.get(position);
		((TextView) view.findViewById(R.id.news_item_title)).setText(item.title);
		((TextView) view.findViewById(R.id.news_item_summary)).setText(item.summary);
		((TextView) view.findViewById(R.id.news_item_info)).setText(context.getString(R.string.news_item_info,
				item.source, item.publishTime, item.playTimes, item.up, item.down));
		ImageView picView = (ImageView) view.findViewById(R.id.news_item_pic);
		// Both branches run on every bind because a recycled row may still hold an earlier
		// picture; rows without a picture clear any pending Glide load and hide the view.
		if (item.type == 2 && item.picUrl != null && !"".equals(item.picUrl)) {
			picView.setVisibility(View.VISIBLE);
			Glide.with(context).load(item.picUrl).into(picView);
		} else {
			Glide.clear(picView);
			picView.setVisibility(View.GONE);
		}
		return view;
	}

	private View getSearchView(View view, ViewGroup parent) {
		if (view == null) {
			view = LayoutInflater.from(context).inflate(R.layout.news_search_item, parent, false);
		}
		// Read on every bind, so a newly saved hot word shows the next time the row is drawn.
		final String hotWord = context.getSharedPreferences("account", Context.MODE_PRIVATE)
				.getString("googletodayhot", "");
		final EditText input = (EditText) view.findViewById(R.id.news_search_input);
		if (!"".equals(hotWord)) {
			input.setHint(context.getString(R.string.news_search_hot, hotWord));
		}
		view.findViewById(R.id.news_search_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String query = input.getText().toString().trim();
				// An empty box falls back to the hot word; when both are empty the tap does
				// nothing.
				if ("".equals(query)) {
					query = hotWord;
				}
				if ("".equals(query)) {
					return;
				}
				if (!AppConfig.isVpnConnected()) {
					DialogFactory.showCustomDialogWithPager(context, R.string.vpn_hint, R.string.first_connect_vpn, viewPager);
					return;
				}
				// The query is URL-encoded, so spaces and symbols reach the search as typed.
				context.startActivity(new Intent(Intent.ACTION_VIEW,
						Uri.parse("https://www.google.com/search?q=" + Uri.encode(query))));
			}
		});
		return view;
	}
}

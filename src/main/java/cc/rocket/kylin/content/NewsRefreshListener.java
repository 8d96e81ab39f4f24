/*
 * Turns the layout's two pull gestures into NewsLoader requests, with a new loader each time.
 */
package cc.rocket.kylin.content;

import android.content.Context;
import android.os.Handler;
import android.widget.ListView;

/**
 * Pull down reloads the first page (and lets the fragment store it); pull up loads the page
 * after the rows the list already shows. The answers go to the fragment's handler.
 */
public class NewsRefreshListener implements PullToRefreshLayout.OnRefreshListener {
	private Context context;
	private Handler handler;
	private ListView listView;

	public NewsRefreshListener(Context context, Handler handler, ListView listView) {
		this.context = context;
		this.handler = handler;
		this.listView = listView;
	}

	@Override
	public void onRefresh(PullToRefreshLayout layout) {
		// Passing 0 shown rows always asks for page 1, whatever the list holds.
		new NewsLoader(context).loadList(handler, 0, 0, 1);
	}

	@Override
	public void onLoadMore(PullToRefreshLayout layout) {
		// The count includes the search row, which the page formula in NewsLoader allows for; a
		// list with no adapter counts as nothing shown.
		int shown = listView.getAdapter() == null ? 0 : listView.getAdapter().getCount();
		new NewsLoader(context).loadList(handler, shown, 1, 0);
	}
}

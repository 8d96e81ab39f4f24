/*
 * Renders one recharge plan card from the Parcelable "plan" argument: titles, the price behind a
 * fixed prefix character, a pink highlighted style for plans whose type is not 0, and a list of
 * description lines.
 */
package cc.rocket.kylin.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import cc.rocket.kylin.R;
import cc.rocket.kylin.views.RoundCornerImageView;

import java.util.ArrayList;

public class RechargeCardFragment extends Fragment {

	BaseAdapter adapter;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.rechargecard, container, false);
		TextView mainTitleView = view.findViewById(R.id.rechargecard_maintitle);
		TextView subTitleView = view.findViewById(R.id.rechargecard_subtitle);
		ListView descriptionList = view.findViewById(R.id.rechargecard_des_list);
		TextView buttonView = view.findViewById(R.id.rechargecard_button);
		RoundCornerImageView hotImageView = view.findViewById(R.id.rechargecard_hot);
		FrameLayout rootLayout = view.findViewById(R.id.rechargecard_root_layout);
		
		// The arguments must contain "plan"; there is no fallback when it is absent.
		Maintab_recharge.Plan plan = this.getArguments().getParcelable("plan");
		
		if (plan.type != 0) { // 设置粉色的背景
			hotImageView.setCorner(10);
			hotImageView.setVisibility(View.VISIBLE);
			rootLayout.setBackgroundResource(R.drawable.rechargecard_pink_bg);
		}		
		mainTitleView.setText(plan.name);
		subTitleView.setText(plan.payShowName);
		buttonView.setText("\uffe5" + plan.price);
		
		// The description is split on "&", one row per part, e.g. "Fast&Unlimited" gives two rows;
		// a null or empty description leaves the list without an adapter.
		if (plan.description != null && !"".equals(plan.description)) {
			String[] items = plan.description.split("&");
			ArrayList<String> descriptionItems = new ArrayList<String>();  
			for (String item : items) {
				descriptionItems.add(item);
			}
			adapter = new DescriptionAdapter(descriptionItems, inflater.getContext());
			descriptionList.setAdapter(adapter);
		}
		
		
		return view;
	}
	
	/**
	 * Adapter over the split description lines; getView inflates a new row for every position
	 * without reusing contentView.
	 */
	class DescriptionAdapter extends BaseAdapter {
		private ArrayList<String> resultList;
		private Context context;

		public DescriptionAdapter(ArrayList<String> resultList, Context context) {
			this.resultList = resultList;
			this.context = context;
		}

		@Override
		public int getCount() {
			return this.resultList.size();
		}

		@Override
		public Object getItem(int position) { // 这个根本没用
			return null;
		}

		@Override
		public long getItemId(int position) { // 这个也没用
			return 0;
		}

		@Override
		public View getView(int position, View contentView, ViewGroup parent) {
			String item = resultList.get(position);
			View view = LayoutInflater.from(this.context).inflate(R.layout.recharge_card_des_item, null);
			TextView title = view.findViewById(R.id.recharge_card_des_item_content);
			title.setText(item);
			return view;
		}
	}

}

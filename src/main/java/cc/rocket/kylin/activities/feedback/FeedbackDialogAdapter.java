/*
 * Turns the FeedbackMessage list into chat rows. Owner 0 gets the user layout, image and label,
 * and any other owner gets the service ones. The recycled view argument is never used, so every
 * call inflates a fresh row from whichever layout matches the message.
 */
package cc.rocket.kylin.activities.feedback;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cc.rocket.kylin.R;

import java.util.ArrayList;

public class FeedbackDialogAdapter extends BaseAdapter{
	private ArrayList<FeedbackMessage> items;
	private Context context;

	/**
	 * Keeps the caller's list by reference, so messages FeedbackDialogActivity appends show up
	 * after notifyDataSetChanged.
	 */
	public FeedbackDialogAdapter(ArrayList<FeedbackMessage> items,Context context){
		this.items = items;
		this.context = context;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		View row;
		FeedbackMessage item = items.get(position);
		// Only 0 selects the user side; every other owner value, including unexpected ones,
		// renders as service.
		if(item.getOwner() == 0){
			LayoutInflater inflater = LayoutInflater.from(context);
			row = inflater.inflate(R.layout.maintab_feedback_dialogitem_user, null);
			TextView content = row.findViewById(R.id.feedback_dialog_content);
			TextView time = row.findViewById(R.id.feedback_dialog_time);
			TextView textView = row.findViewById(R.id.feedback_dialog_user);
			ImageView imageView = row.findViewById(R.id.feedback_dialog_img);
			
			content.setText(item.getContent());
			time.setText(item.getTime());
			textView.setText("用户");
			imageView.setBackgroundResource(R.drawable.feedback_user);
		}else{
			LayoutInflater inflater = LayoutInflater.from(context);
			row = inflater.inflate(R.layout.maintab_feedback_dialogitem_service, null);
			TextView content = row.findViewById(R.id.feedback_dialog_content);
			TextView time = row.findViewById(R.id.feedback_dialog_time);
			TextView textView = row.findViewById(R.id.feedback_dialog_user);
			ImageView imageView = row.findViewById(R.id.feedback_dialog_img);
			content.setText(item.getContent());
			time.setText(item.getTime());
			textView.setText("客服");
			imageView.setBackgroundResource(R.drawable.feedback_service);
			
		}
	
		return row;
	}
	
}

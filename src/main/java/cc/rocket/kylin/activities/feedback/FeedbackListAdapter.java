/*
 * Renders each FeedbackCase as a slidable row. The content area opens that case's dialog, and the
 * delete area asks FeedbackClient to delete the case. When the delete reply arrives with code 1,
 * the handler removes pendingItem from the shared list and refreshes. SlideStateListener closes
 * other rows when one opens or starts being dragged, tracking them through openLayouts and
 * openLayout.
 */
package cc.rocket.kylin.activities.feedback;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import cc.rocket.kylin.R;
import cc.rocket.kylin.model.FeedbackCase;
import cc.rocket.kylin.views.BadgeTextView;
import cc.rocket.kylin.views.SlideLayout;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class FeedbackListAdapter extends BaseAdapter{
	private ArrayList<FeedbackCase> cases;
	private Context context;
	/**
	 * Holds the rows reported open through onOpen. Rows are removed as they close or as a newer
	 * row opens.
	 */
	private Set<SlideLayout> openLayouts= new HashSet<SlideLayout>();
	/**
	 * Set by a delete click, and read by the handler when the reply comes back.
	 */
	FeedbackCase pendingItem = null;

	public FeedbackListAdapter(ArrayList<FeedbackCase> cases, Context context){
		this.cases = cases;
		this.context = context;
	}

	
	static class ViewHolder{
		
		public LinearLayout contentLayout;
		public BadgeTextView titleView;
		public TextView dateView;
		public TextView timeView;
		public LinearLayout deleteLayout;
		
	}
	
	@Override
	public int getCount(){
		return cases.size();
	}

	@Override
	public Object getItem(int position){
		return cases.get(position);
	}
	
	@Override
	public long getItemId(int position){
		return position;
	}
	/**
	 * The most recently opened row, reset to null when that row closes.
	 */
	public SlideLayout openLayout = null;
	
	Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg){
			switch(msg.what){
			case 1:
				// The list is the same object FeedbackListActivity holds, so this removal also
				// shrinks the activity's cases.
				cases.remove(pendingItem);
				notifyDataSetChanged();
				break;
			}
		}
	};
	

	@Override
	public View getView(final int position, View view, ViewGroup parent){
		ViewHolder holder;
		View row = view;
		// Recycled rows reuse the holder kept in their tag, which skips the findViewById lookups.
		if(view == null){
			row = LayoutInflater.from(context).inflate(R.layout.maintab_feedback_listitem, null);
			holder = new ViewHolder();
			holder.contentLayout = row.findViewById(R.id.ll_feedback_content);
			holder.titleView = row.findViewById(R.id.feedback_list_title);
			holder.dateView = row.findViewById(R.id.feedback_list_date);
			holder.timeView = row.findViewById(R.id.feedback_list_time);
			holder.deleteLayout = row.findViewById(R.id.ll_feedback_del);
			row.setTag(holder);
		}else{
			holder = (ViewHolder)row.getTag();
		}
		final FeedbackCase record = cases.get(position);
		final int caseId = record.getCaseId();
		holder.titleView.setText(record.getTitle());
		String time = record.getCreateTime();
		// createTime must contain a space. Text before the first space becomes the date and the
		// trimmed rest becomes the time, so "yyyy-MM-dd HH:mm:ss" splits into "yyyy-MM-dd" and
		// "HH:mm:ss".
		int index = time.indexOf(" ");
		String date = time.substring(0,index).trim();
		String timeOfDay = time.substring(index+1).trim();
		holder.dateView.setText(date);
		holder.timeView.setText(timeOfDay);
		// Listeners are attached again on every bind, so a recycled row acts on the case now in it
		// through the captured caseId.
		holder.contentLayout.setOnClickListener(new View.OnClickListener(){
			public void onClick(View view){
				Intent intent = new Intent(context,FeedbackDialogActivity.class);
				intent.putExtra("caseid",caseId);
				context.startActivity(intent);
			}
		});
		// An unread flag of 1 turns on an empty badge with a count of 0; any other turns it off.
		if(record.getUnread() == 1){
			holder.titleView.setBadgeCount(0);
			holder.titleView.setBadgeVisible(true);
		}else{
			holder.titleView.setBadgeVisible(false);
		}
		
		holder.deleteLayout.setOnClickListener(new View.OnClickListener(){
			public void onClick(View view){
				FeedbackClient client = new FeedbackClient(context);
				client.deleteFeedback(caseId, handler, 1);
				((SlideLayout)view.getParent()).close();
				pendingItem = record;
			}
		});
		
		((SlideLayout)row).setOnStateChangeListener(new SlideStateListener());
		
		return row;
	}
	class SlideStateListener implements SlideLayout.SlideLayoutListener{

		@Override
		public void onOpen(SlideLayout layout) {
			// Opening a row records it as current, closes every row still in openLayouts, and then
			// leaves only this row in the set.
			openLayout = layout;
			if(openLayouts.size()>0){
				for(SlideLayout openLayout:openLayouts){
					openLayout.close();
					openLayouts.remove(openLayout);
				}
			}
			openLayouts.add(layout);
		}

		@Override
		public void onStartDrag(SlideLayout layout) {
			// Dragging a different row closes the last opened one. If row A is open and the user
			// drags B, A closes as B begins to slide.
			if(openLayout != null && openLayout != layout){
				openLayout.close();
			}
		}

		@Override
		public void onClose(SlideLayout layout) {
			if(openLayouts.size()>0){
				openLayouts.remove(layout);
			}
			if(openLayout==layout){
				openLayout = null;
			}
			
		}
	}
}

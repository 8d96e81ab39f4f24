/*
 * Lists the feedback cases stored by FeedbackStore and opens FeedbackDialogActivity for a tapped
 * case, passing its id as "caseid". The toolbar "+" starts FeedbackActivity for a new case and
 * finishes this screen. After a send, FeedbackActivity comes back by starting a fresh list.
 * Loading happens in onResume, so the list is rebuilt every time the screen returns to the front.
 */
package cc.rocket.kylin.activities.feedback;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import cc.rocket.kylin.R;
import cc.rocket.kylin.activities.VpnStatusActivity;
import cc.rocket.kylin.database.FeedbackStore;
import cc.rocket.kylin.model.FeedbackCase;

import java.util.ArrayList;

public class FeedbackListActivity extends VpnStatusActivity{
	private ListView listView;
	private FeedbackListAdapter adapter;
	private ArrayList<FeedbackCase> cases;
	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.maintab_feedback_list);
		listView = (ListView) this.findViewById(R.id.feedback_list);
		this.initToolbar();
		ImageButton backView = (ImageButton) this.findViewById(R.id.actionbar_back);
		backView.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				FeedbackListActivity.this.onBackPressed();
			}
		});
		TextView titleView = (TextView)this.findViewById(R.id.actionbar_title);
		titleView.setText(R.string.vpn_feedback_title);
		TextView rightTextView = (TextView)this.findViewById(R.id.actionbar_right_tv);
		rightTextView.setVisibility(View.VISIBLE);
		rightTextView.setText("+");
		rightTextView.setTextColor(Color.WHITE);
		rightTextView.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				Intent intent = new Intent(FeedbackListActivity.this,FeedbackActivity.class);
				startActivity(intent);
				finish();
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The previous list is emptied before a new one is loaded. The adapter and the click
		// listener are then rebuilt over the new list on each resume.
		if(cases != null){
			cases.clear();
		}
	    cases = new FeedbackStore(this).loadFeedbacks();
		adapter = new FeedbackListAdapter(cases, this);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			public void onItemClick(AdapterView<?> a, View v, int position, long id){
				Intent intent = new Intent(FeedbackListActivity.this,FeedbackDialogActivity.class);
				// The listener reads the cases field when it is clicked, so it always indexes the
				// most recently loaded list.
				intent.putExtra("caseid", cases.get(position).getCaseId());
				startActivity(intent);
			}

		});
	}
}

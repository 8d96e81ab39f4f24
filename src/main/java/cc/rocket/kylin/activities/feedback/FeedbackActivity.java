/*
 * Lets the user write feedback and sends it through FeedbackClient. It sends a reply to an
 * existing case when the launching intent carries a nonzero "caseid", and opens a new case
 * otherwise. The client answers through the shared handler with code 1 for a reply and 2 for a new
 * case. On either code, the activity opens FeedbackListActivity and finishes. Empty input or no
 * network shows a dialog instead, and nothing is sent.
 */
package cc.rocket.kylin.activities.feedback;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import cc.rocket.kylin.R;
import cc.rocket.kylin.access.AppConfig;
import cc.rocket.kylin.activities.VpnStatusActivity;
import cc.rocket.kylin.views.DialogFactory;

public class FeedbackActivity extends VpnStatusActivity{
	private EditText feedbackInput;
	private TextView limitView;
	private String inputText;
	/**
	 * Codes 1 and 2 are the ones handed to replyFeedback and submitFeedback below, so both kinds
	 * of send get the same reaction.
	 */
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
			case 1:
			case 2:
				Intent intent = new Intent(FeedbackActivity.this, FeedbackListActivity.class);
				startActivity(intent);
				finish();
				break;
			}
			onBackPressed();
		}
	};
	
	@Override
	public void onBackPressed() {
		InputMethodManager imm =(InputMethodManager)this.getSystemService(
                INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(
                feedbackInput.getWindowToken(), 0);
		super.onBackPressed();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.maintab_share_feedback);
		this.initToolbar();
		feedbackInput = (EditText)this.findViewById(R.id.feedback_edittext);
		limitView = (TextView)this.findViewById(R.id.feedback_text_limit);
		Button submitBtn = (Button)this.findViewById(R.id.feedback_submit_btn);
		feedbackInput.addTextChangedListener(new TextWatcher(){
			@Override
			public void afterTextChanged(Editable s) {
				
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Shows the current length against 200, so 37 typed characters read "37/200".
				limitView.setText(feedbackInput.getText().length()+"/200");
			}
		});
		// Zero, the default when the extra is absent, means no case exists yet, so a submit opens
		// a new one.
		final int caseId = getIntent().getIntExtra("caseid", 0);
		submitBtn.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				inputText = feedbackInput.getText().toString();
				// Only the exact empty string is rejected, so input made only of spaces is still
				// sent.
				if(inputText.equals("")){
					DialogFactory.showCustomDialog(FeedbackActivity.this, R.string.vpn_hint, R.string.vpn_feedback_alert);
				}else{
					// The network check comes before a client is built, so offline taps create no
					// request.
					if(AppConfig.isNetworkAvailable(FeedbackActivity.this)){
						if(caseId != 0){
							FeedbackClient client = new FeedbackClient(FeedbackActivity.this);
							client.replyFeedback(caseId, inputText, handler, 1);
						}else{
							FeedbackClient client = new FeedbackClient(FeedbackActivity.this);
							client.submitFeedback(inputText, handler, 2);
						}
					}else{
						DialogFactory.showCustomDialog(FeedbackActivity.this, R.string.vpn_hint, R.string.vpn_check_network);
					}
				}
				
			}
		});


		ImageButton back=(ImageButton)this.findViewById(R.id.actionbar_back);
		back.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				onBackPressed();
			}
		});
		TextView title=(TextView)this.findViewById(R.id.actionbar_title);
		title.setText(R.string.vpn_feedback_title);
	}
}

/*
 * Shows the message thread of one feedback case and lets the user add to it. onCreate reads
 * "caseid" and asks FeedbackClient for the case detail, and the handler rebuilds the list from the
 * "feedbackdetail" array (code 1). sendMessage replies to the case (code 3), or opens a new case
 * while caseId is still 0 (code 4) and then adopts the new case's id from newCaseClient. On either
 * send code, the typed text is appended locally as a user message instead of fetching the thread
 * again. The appended message shows only once the detail fetch has created the adapter.
 */
package cc.rocket.kylin.activities.feedback;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import cc.rocket.kylin.R;
import cc.rocket.kylin.access.AppConfig;
import cc.rocket.kylin.activities.VpnStatusActivity;
import cc.rocket.kylin.views.ActivityStyleUtils;
import cc.rocket.kylin.views.DialogFactory;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FeedbackDialogActivity extends VpnStatusActivity implements View.OnClickListener{
	private ListView messageList;
	private ArrayList<FeedbackMessage> messages = new ArrayList<FeedbackMessage>();
	private FeedbackDialogAdapter adapter;
	private TextView submitView;
	private EditText inputEdit;
	private int caseId = 0;
	private FeedbackClient newCaseClient;

	/**
	 * Code 1 carries the detail JSON, code 2 finishes the activity, and codes 3 and 4 mean a send
	 * succeeded.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				// Clearing first makes a repeated fetch replace the thread instead of appending to
				// it.
				messages.clear();
				JSONObject response = (JSONObject) msg.obj;
				JSONArray dialogArray = response.optJSONArray("feedbackdetail");
				// An answer without the array (no such case on the server) shows no messages.
				for (int i = 0; dialogArray != null && i < dialogArray.length(); i++) {
					FeedbackMessage feedbackItem = new FeedbackMessage();
					try {
						JSONObject item = (JSONObject) dialogArray.get(i);
						// Owner 0 marks the user's own messages, and the adapter picks the row
						// layout from it.
						feedbackItem.setOwner(item.optInt("owner"));
						feedbackItem.setContent(item.optString("content"));
						feedbackItem.setCaseId(item.optInt("caseid"));
						feedbackItem.setTime(item.optString("createtime"));
						messages.add(feedbackItem);
					} catch (JSONException e) {
					}
				}
				// Each load builds a new adapter over the same messages list that the send path
				// later appends to.
				adapter = new FeedbackDialogAdapter(messages,
						FeedbackDialogActivity.this);
				messageList.setAdapter(adapter);
				// Selecting the last row scrolls the newest message into view.
				messageList.setSelection(messages.size() - 1);

				break;
			case 2:
				finish();

				break;
			case 3:
			case 4:
				// Later messages go to the case the first one opened.
				if (msg.what == 4) {
					caseId = newCaseClient.newCaseId;
				}
				// The timestamp is built on the device in the same "yyyy-MM-dd HH:mm:ss" shape,
				// fixed to Asia/Shanghai rather than the device zone. A send at 02:00 UTC
				// therefore shows 10:00.
				SimpleDateFormat timeFormat = new SimpleDateFormat(
						"yyyy-MM-dd HH:mm:ss");
				timeFormat.setTimeZone(TimeZone.getTimeZone("Asia/Shanghai"));
				String createTime = timeFormat.format(new Date());
				FeedbackMessage newFeedbackMessage = new FeedbackMessage();
				newFeedbackMessage.setTime(createTime);
				newFeedbackMessage.setOwner(0);
				// The text is read from the field now. It still holds what was sent, because the
				// field is cleared only below, after the server answered.
				newFeedbackMessage.setContent(inputEdit.getText().toString());
				if (messages != null) {
					messages.add(newFeedbackMessage);
				}
				// Clearing the field and hiding the keyboard happen only once the detail load has
				// set an adapter.
				if (adapter != null) {
					adapter.notifyDataSetChanged();
					inputEdit.setText("");
					InputMethodManager imm = (InputMethodManager) inputEdit
							.getContext().getSystemService(INPUT_METHOD_SERVICE);
					if (imm != null) {
						imm.hideSoftInputFromWindow(
								inputEdit.getWindowToken(), 0);
					}
				}
			
				break;
			}
		}
	};

	/**
	 * Validates the input the same way FeedbackActivity does. The handler code tells the reply
	 * path (3) apart from the new-case path (4).
	 */
	public void sendMessage() {
		String inputText = inputEdit.getText().toString();
		if (inputText.equals("")) {
			DialogFactory.showCustomDialog(FeedbackDialogActivity.this,
					R.string.vpn_hint, R.string.vpn_feedback_alert);
		} else {
			if (AppConfig.isNetworkAvailable(FeedbackDialogActivity.this)) {
				if (caseId != 0) {
					FeedbackClient client = new FeedbackClient(
							FeedbackDialogActivity.this);
					client.replyFeedback(caseId, inputText, handler, 3);
				} else {
					// This client is kept in a field so the code-4 handler can read the newCaseId
					// it got from the server.
					newCaseClient = new FeedbackClient(
							FeedbackDialogActivity.this);
					newCaseClient.submitFeedback(inputText, handler, 4);
				}
			} else {
				DialogFactory.showCustomDialog(FeedbackDialogActivity.this,
						R.string.vpn_hint, R.string.vpn_check_network);
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.feedback_dialog_submit:
			sendMessage();
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.maintab_feedback_dialog);
		this.initToolbar();
		messageList = (ListView) this.findViewById(R.id.feedback_dialog);
		// The detail is fetched even when the extra is missing and the id is 0.
		caseId = getIntent().getIntExtra("caseid", 0);
		FeedbackClient client = new FeedbackClient(this);
		client.fetchFeedbackDetail(caseId, handler, 1);

		ImageButton back=(ImageButton)this.findViewById(R.id.actionbar_back);
		back.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				onBackPressed();

			}
		});
		TextView title=(TextView)this.findViewById(R.id.actionbar_title);
		title.setText(R.string.vpn_feedback_title);
		inputEdit = (EditText)this.findViewById(R.id.feedback_dialog_input);
		submitView = (TextView) this.findViewById(R.id.feedback_dialog_submit);
		submitView.setOnClickListener(this);
		ActivityStyleUtils.applyStyle(this);
	}
}

/*
 * Shows the help layout under the shared toolbar, where back closes the screen and the feedback
 * entry opens FeedbackListActivity.
 */
package cc.rocket.kylin.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import cc.rocket.kylin.R;
import cc.rocket.kylin.activities.feedback.FeedbackListActivity;

/**
 * Help centre: the common answers, and the way into the feedback cases.
 */
public class VpnHelpActivity extends VpnStatusActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.vpnhelp);
		initToolbar();
		((ImageButton) findViewById(R.id.actionbar_back)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Back goes through onBackPressed, so the default back handling closes the screen.
				onBackPressed();
			}
		});
		((TextView) findViewById(R.id.actionbar_title)).setText(R.string.vpn_account_help_center);
		findViewById(R.id.vpn_help_feedback).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Started on top of this screen, so back from the feedback list returns here.
				startActivity(new Intent(VpnHelpActivity.this, FeedbackListActivity.class));
			}
		});
	}
}

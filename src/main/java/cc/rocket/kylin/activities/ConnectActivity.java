/*
 * The Handler is created with the Activity on the main thread and handed out by getHandler, so the
 * fragment can post dialog results back to it. Codes other than 1 and 2 are ignored.
 */
package cc.rocket.kylin.activities;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import cc.rocket.kylin.fragments.ServerListFragment;

/**
 * Page 1 (int extra "page") is the server list. A server dialog's recharge button (what 2, or the
 * dialog's own id 1) ends the screen with result 1, which sends the main screen to recharge.
 */
public class ConnectActivity extends Activity
{
	private final Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			if (msg.what == 1 || msg.what == 2)
			{
				setResult(1);
				finish();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Skipped on recreation, because the FragmentManager then restores the fragment itself; a
		// missing extra counts as page 1.
		if (savedInstanceState == null && getIntent().getIntExtra("page", 1) == 1)
		{
			getFragmentManager().beginTransaction().replace(android.R.id.content, new ServerListFragment()).commit();
		}
	}

	public Handler getHandler()
	{
		return handler;
	}
}

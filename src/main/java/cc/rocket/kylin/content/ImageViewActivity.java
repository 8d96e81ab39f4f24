/*
 * Loads the picture URL from the intent into a full-screen ImageView through Glide and closes on a
 * tap.
 */
package cc.rocket.kylin.content;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import cc.rocket.kylin.R;

import com.bumptech.glide.Glide;

/**
 * Shows the picture of a news item (extra "picurl") over the whole screen; a tap closes it.
 */
public class ImageViewActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.news_image_view);
		ImageView imageView = (ImageView) findViewById(R.id.news_image);
		// Glide.with(this) ties the load to this activity, so it stops with the screen.
		Glide.with(this).load(getIntent().getStringExtra("picurl")).into(imageView);
		imageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}

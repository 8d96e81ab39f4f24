/*
 * Boots the app as a user would under Robolectric with native graphics: starts the BackendServer,
 * builds the launcher activity, and if that activity started nothing, pages to the guide's last
 * page and taps its start button. It then builds whichever activity was started, idles while the
 * server answers, prints every visible text and saves a screenshot. Control passes from activity
 * to activity through the started intents that shadowOf records.
 */
package cc.rocket.kylin;

import static org.robolectric.Shadows.shadowOf;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import server.BackendServer;

/**
 * The README's start command: plays the phone. Starts the backend stand-in, launches the manifest's
 * launcher activity, taps through the first-run guide into MainActivity, prints what the screen
 * shows and saves target/start.png. Not a test (surefire's patterns skip its name).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		BackendServer server = Backend.start();
		Context context = RuntimeEnvironment.getApplication();
		// The launcher intent comes from the manifest, so the entry activity is never named here.
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		System.out.println("launcher: " + launch.getComponent().getClassName());
		Activity screen = Robolectric.buildActivity(
				Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
		// When the launcher forwards straight on, this intent is already recorded and the guide is
		// skipped.
		Intent next = shadowOf(screen).getNextStartedActivity();
		if (next == null) { // first run: the guide; swipe to its last page and tap start
			// The guide ViewPager is the first child of the content frame.
			ViewPager guide = (ViewPager) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
			// Jumping without animation puts the start button on screen at once.
			guide.setCurrentItem(guide.getAdapter().getCount() - 1, false);
			System.out.println("first run: guide shown, tapping guide_start_btn on its last page");
			screen.findViewById(R.id.guide_start_btn).performClick();
			next = shadowOf(screen).getNextStartedActivity();
		}
		screen = Robolectric.buildActivity(
				Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
		System.out.println("screen: " + screen.getClass().getName());
		// The supplier is never true, so this idles for the full ten seconds to let every request
		// finish.
		Backend.waitFor(() -> false); // idle while the stand-in answers
		View decor = screen.getWindow().getDecorView();
		printTexts(decor);
		// The bitmap takes the decor view's laid-out size; native graphics mode is what makes the
		// drawn pixels real.
		Bitmap shot = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(shot));
		try (FileOutputStream out = new FileOutputStream("target/start.png")) {
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screenshot: target/start.png");
		server.stop();
	}

	private static void printTexts(View view) {
		// A text is printed only if it is shown, partly inside the window and not empty.
		if (view instanceof TextView && view.isShown() && view.getGlobalVisibleRect(new Rect())
				&& ((TextView) view).getText().length() > 0) {
			System.out.println("  " + ((TextView) view).getText());
		}
		// The walk is depth first, so texts come out in layout order.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			printTexts(((ViewGroup) view).getChildAt(i));
		}
	}
}

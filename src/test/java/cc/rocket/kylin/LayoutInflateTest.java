/*
 * Inflates every layout file in the app's res/layout directory under an AppCompat activity. It
 * collects the deepest cause of each failure, so that a single run reports every broken layout at
 * once.
 */
package cc.rocket.kylin;

import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

@RunWith(RobolectricTestRunner.class)
public class LayoutInflateTest {

	/** R.layout also holds the libraries' layouts; the app's own are the files in res/layout. */
	@Test
	public void everyLayoutInflates() throws Exception {
		// An AppCompatActivity supplies the theme that the layouts' attributes resolve against.
		AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
		LayoutInflater inflater = LayoutInflater.from(activity);
		FrameLayout parent = new FrameLayout(activity);
		StringBuilder failed = new StringBuilder();
		// The file names, not the R.layout fields, limit the check to the app's own layouts.
		for (String file : new File("src/main/res/layout").list()) {
			// Dropping four characters strips ".xml" to get the resource field name.
			String name = file.substring(0, file.length() - 4);
			try {
				// A file with no matching field throws NoSuchFieldException, which is not caught
				// here and fails the test at once.
				inflater.inflate(R.layout.class.getField(name).getInt(null), parent, false);
			} catch (RuntimeException e) {
				Throwable cause = e;
				// Inflation wraps errors several levels deep; the innermost cause names the real
				// problem.
				while (cause.getCause() != null) {
					cause = cause.getCause();
				}
				failed.append(name).append(": ").append(cause).append('\n');
			}
		}
		assertTrue(failed.toString(), failed.length() == 0);
	}
}

/*
 * Creating a DownloadTask starts the work at once on its own thread; there is no separate start
 * call and no cancel. download streams the response into a fixed file and posts each percentage to
 * the main looper. Last, it posts one task that closes the dialog and, on success, calls install.
 * All posts go through one main Handler in order, so every progress update runs before that
 * closing task.
 */
package cc.rocket.kylin.update;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads an update in the background into files/update/, shows the progress in the given
 * dialog (its first ProgressBar), then hands the file to the package installer.
 */
public class DownloadTask {

	private final Dialog dialog;
	private final String url;
	private final Context context;
	private final Handler main = new Handler(Looper.getMainLooper());

	public DownloadTask(Dialog progressDialog, String downloadUrl, Context ctx) {
		dialog = progressDialog;
		url = downloadUrl;
		context = ctx.getApplicationContext();
		new Thread(new Runnable() {
			@Override
			public void run() {
				download();
			}
		}, "update-download").start();
	}

	private void download() {
		// The same path is used every time, so a new download overwrites the previous file.
		File file = new File(new File(context.getFilesDir(), "update"), "update.apk");
		try {
			file.getParentFile().mkdirs();
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(15000);
			// getContentLength is -1 when the server sends no length, which turns the progress
			// updates off below.
			long total = connection.getContentLength();
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
				byte[] buffer = new byte[8192];
				long done = 0;
				for (int n; (n = in.read(buffer)) != -1; ) {
					out.write(buffer, 0, n);
					done += n;
					if (total > 0) {
						// done is a long, so the product cannot overflow; e.g. 3,000,000 of
						// 12,000,000 bytes gives 25.
						showProgress((int) (done * 100 / total));
					}
				}
			} finally {
				connection.disconnect();
			}
		} catch (Exception e) {
			Log.e("DownloadTask", "download failed: " + url, e);
			// A null file still closes the dialog but skips installing.
			file = null;
		}
		final File apk = file;
		main.post(new Runnable() {
			@Override
			public void run() {
				if (dialog.isShowing()) {
					dialog.dismiss();
				}
				if (apk != null) {
					install(apk);
				}
			}
		});
	}

	private void showProgress(final int percent) {
		main.post(new Runnable() {
			@Override
			public void run() {
				// The view tree is searched depth-first on each update, and the first ProgressBar
				// in view order is the one used.
				ProgressBar bar = dialog.getWindow() == null ? null : findProgressBar(dialog.getWindow().getDecorView());
				if (bar != null) {
					bar.setIndeterminate(false);
					bar.setMax(100);
					bar.setProgress(percent);
				}
			}
		});
	}

	private static ProgressBar findProgressBar(View view) {
		if (view instanceof ProgressBar) {
			return (ProgressBar) view;
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				ProgressBar bar = findProgressBar(group.getChildAt(i));
				if (bar != null) {
					return bar;
				}
			}
		}
		return null;
	}

	private void install(File apk) {
		if (Build.VERSION.SDK_INT < 24) {
			// the installer reads the file itself
			apk.getParentFile().setExecutable(true, false);
			apk.setReadable(true, false);
		}
		// From API 24 a FileProvider content Uri is used, whose authority must match a provider
		// declared as the package name plus .fileprovider.
		Uri uri = Build.VERSION.SDK_INT >= 24
				? FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", apk)
				: Uri.fromFile(apk);
		Intent intent = new Intent(Intent.ACTION_VIEW)
				.setDataAndType(uri, "application/vnd.android.package-archive")
				.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
		context.startActivity(intent);
	}
}

/*
 * Runs the account requests of the client: each sender builds a JSON body, picks an
 * AsyncHttpClient (with AppConfig's scheme registry when a custom scheme is set) and posts to a
 * path added to AppConfig.serverUrl or to the static baseUrl. Answers arrive later on loopj
 * callbacks, which write the "account" SharedPreferences, show DialogFactory dialogs and, for
 * registration, send codes to a caller's Handler. All requests share the single dialog field: the
 * loading dialog opened in onStart is the one a later callback dismisses, and failure dialogs
 * appear only while it is still set. Public entry points check the network before calling the
 * private senders.
 */
package cc.rocket.kylin.access;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import cc.rocket.kylin.R;
import cc.rocket.kylin.activities.VpnRegisterFailedActivity;
import cc.rocket.kylin.core.CryptoHelper;
import cc.rocket.kylin.views.DialogFactory;

import java.nio.charset.UnsupportedCharsetException;

import org.apache.http.Header;
import org.apache.http.HttpStatus;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AccountManager {

	/**
	 * Used for preferences, dialogs and starting VpnRegisterFailedActivity; the callbacks reach it
	 * through AccountManager.this or the bare name context.
	 */
	private Context context = null;
	private boolean pending = false;
	private int retryCount = 0;
	/**
	 * One slot for every request: a new loading or hint dialog overwrites it, so overlapping
	 * requests dismiss each other's dialog, and a null value tells failure callbacks not to show
	 * an error dialog.
	 */
	private Dialog dialog = null;
	/**
	 * Static, so all instances share it; doRegister overwrites it with the decrypted alternative
	 * address and builds the register URL from it, and until then it holds the loopback address.
	 */
	public static String baseUrl = "http://127.0.0.1";

	public AccountManager(Context context) {
		this.context = context;
	}

	/**
	 * Posts the device info to getGeneral and, on a 200 answer, updates the bindemail flag, the
	 * stored username and the text, colour and visibility of view; the work finishes in the
	 * callback, so the caller gets nothing back from the return value.
	 */
	public JSONObject refreshEmailStatus(Context context, final TextView view) {

		try {
			String url = AppConfig.serverUrl + "getGeneral";
			com.loopj.android.http.AsyncHttpClient client = null;
			// The same client choice is repeated in every sender, so a change to how clients are
			// built must be made in each one.
			if (AppConfig.hasCustomScheme()) {
				client = new com.loopj.android.http.AsyncHttpClient(AppConfig.getSchemeRegistry(
						this.context));
			} else {
				client = new com.loopj.android.http.AsyncHttpClient();
			}
			// 5000 ms timeout with up to 3 retries, the short settings also used by
			// updatePassword, fetchPassword and saveFailedRegisterEmail.
			client.setTimeout(5000);
			client.setMaxRetriesAndTimeout(3, 5000);
			JSONObject userdeviceinfo = AppConfig.getUserDeviceInfo(this.context);
			SharedPreferences sp = this.context.getSharedPreferences("account",
					Context.MODE_PRIVATE);

			// unregistered users are sent as "unknown"
			boolean user_registered = sp.getBoolean("user_registered", false);
			if (!user_registered) {
				userdeviceinfo.put("username", "unknown");
			}

			JSONObject rootobj = new JSONObject();
			rootobj.put("userdeviceinfo", userdeviceinfo);
			// The utf-8 StringEntity can throw UnsupportedCharsetException, caught at the end of
			// the method together with JSON errors.
			StringEntity entity = new StringEntity(rootobj.toString(), "utf-8");
			client.post(this.context, url, entity,
					"application/json", new com.loopj.android.http.JsonHttpResponseHandler() {
						@Override
						public void onSuccess(int statusCode,
								Header[] headers, JSONObject response) {
							try {
								// Only a 200 answer changes anything; any other status leaves
								// preferences and view unchanged.
								if (statusCode == HttpStatus.SC_OK) {
									String emailvalidate = response.getString("emailvalidate");
									String emailusername = response.getString("emailusername");
									final Editor editor = AccountManager.this.context.getSharedPreferences(
											"account", Context.MODE_PRIVATE)
											.edit();
									// For example emailvalidate "1" stores bindemail true and
									// shows the bound text in dark gray, while "0" or any other
									// value stores false and shows the unbound text in red.
									if ("1".equals(emailvalidate)) {
										editor.putBoolean("bindemail", true);
										view.setText(R.string.vpn_acc_security_email_bound);
										view.setTextColor(context.getResources().getColor(R.color.darkgray));
									} else {
										editor.putBoolean("bindemail", false);
										view.setText(R.string.vpn_acc_security_email_unbound);
										view.setTextColor(context.getResources().getColor(R.color.red));
									}
									// The server's "unknown" marker is not stored, so a registered
									// username in the preferences is not overwritten by it.
									if (!"unknown".equals(emailusername)) {
										editor.putString("username", emailusername);
									}
									// commit writes synchronously on the callback thread before
									// the view is shown.
									editor.commit();
									view.setVisibility(View.VISIBLE);
								}
							} catch (Exception e) {
								// A missing emailvalidate or emailusername key lands here, so
								// nothing is committed and the view keeps its previous visibility.
								ErrorReporter.report(AccountManager.this.context,
										153);
							}
						}
					});
		} catch (UnsupportedCharsetException e) {
			ErrorReporter.report(this.context, 153);
		} catch (JSONException e) {
			ErrorReporter.report(this.context, 153);
		}
		// Always null; callers learn the result only through the view and the preferences.
		return null;
	}

	/**
	 * Posts username and email to bindemail, showing a loading dialog while the request runs; on
	 * success the address is saved under emailaddress.
	 */
	private void bindEmail(final String username, final String emailaddress) {
		try {
			String url = AppConfig.serverUrl + "bindemail";
			com.loopj.android.http.AsyncHttpClient client = null;
			if (AppConfig.hasCustomScheme()) {
				client = new com.loopj.android.http.AsyncHttpClient(AppConfig.getSchemeRegistry(
						this.context));
			} else {
				client = new com.loopj.android.http.AsyncHttpClient();
			}
			// Longer settings than the other senders: a 20000 ms timeout and 3 retries with 10000.
			client.setTimeout(20000);
			client.setMaxRetriesAndTimeout(3, 10000);
			JSONObject rootobj = new JSONObject();
			rootobj.put("username", username);
			rootobj.put("email", emailaddress);
			StringEntity entity = new StringEntity(rootobj.toString(), "utf-8");
			client.post(this.context, url, entity,
					"application/json", new com.loopj.android.http.JsonHttpResponseHandler() {
						@Override
						public void onStart() {
							super.onStart();
							// Stored in the shared field so onSuccess or a failure callback can
							// dismiss it.
							dialog = DialogFactory.showLoadingDialog(context, R.string.vpn_account_bindmail_binding);
						}

						@Override
						public void onSuccess(int statusCode,
								Header[] headers, JSONObject response) {
							// The loading dialog goes first, so the result dialog below is not
							// shown under it.
							if (dialog != null) {
								dialog.dismiss();
								dialog = null;
							}
							if (statusCode == HttpStatus.SC_OK) {
								try {
									boolean result = response
											.getBoolean("result");
									// result true shows the done hint and saves the address; false
									// shows the server's errormessage as HTML, and a missing key
									// is reported with 153.
									if (result) {
										DialogFactory.showCustomDialog(context, R.string.vpn_hint,
												R.string.vpn_account_bindmail_done);
										final Editor editor = AccountManager.this.context.getSharedPreferences(
												"account", Context.MODE_PRIVATE)
												.edit();
										editor.putString("emailaddress",
												emailaddress);
										editor.commit();
									} else {
										String errormessage = response
												.getString("errormessage");
										DialogFactory.showHtmlDialog(context, R.string.vpn_hint, errormessage);
									}
								} catch (JSONException e) {
									ErrorReporter.report(context,
											153);
								}
							}
						}

						@Override
						public void onUserException(Throwable e) {
							super.onUserException(e);
							// Like the three onFailure overloads, the error hint appears only if
							// the loading dialog is still set; after onSuccess has cleared it,
							// nothing is shown.
							if (dialog != null) {
								dialog.dismiss();
								dialog = null;
								DialogFactory.showCustomDialog(context, R.string.vpn_hint, R.string.vpn_bindmail_error);
							}
						}
						
						// The three onFailure overloads cover failures whose body came back as a
						// JSON object, a JSON array or a plain string, and all of them do the same
						// thing.
						@Override
						public void onFailure(int statusCode,
								Header[] headers, Throwable throwable,
								JSONObject errorResponse) {
							super.onFailure(statusCode, headers,
									throwable, errorResponse);
							if (dialog != null) {
								dialog.dismiss();
								dialog = null;
								DialogFactory.showCustomDialog(context, R.string.vpn_hint, R.string.vpn_bindmail_error);
							}
						}

						@Override
						public void onFailure(int statusCode,
								Header[] headers, Throwable throwable,
								JSONArray errorResponse) {
							super.onFailure(statusCode, headers,
									throwable, errorResponse);
							if (dialog != null) {
								dialog.dismiss();
								dialog = null;
								DialogFactory.showCustomDialog(context, R.string.vpn_hint, R.string.vpn_bindmail_error);
							}
						}

						@Override
						public void onFailure(int statusCode,
								Header[] headers, String responseString,
								Throwable throwable) {
							super.onFailure(statusCode, headers,
									responseString, throwable);
							if (dialog != null) {
								dialog.dismiss();
								dialog = null;
								DialogFactory.showCustomDialog(context, R.string.vpn_hint, R.string.vpn_bindmail_error);
							}
						}

					});
		} catch (UnsupportedCharsetException e1) {
			ErrorReporter.report(context, 153);
		} catch (JSONException e) {
			ErrorReporter.report(context, 153);
		}
	}

	/**
	 * Posts username and password to updatepassword; on a true result it saves both under the
	 * account preferences so later requests use the new password.
	 */
	private void updatePassword(final String username, final String password) {
		try {
			String url = AppConfig.serverUrl + "updatepassword";
			com.loopj.android.http.AsyncHttpClient client = null;
			if (AppConfig.hasCustomScheme()) {
				client = new com.loopj.android.http.AsyncHttpClient(AppConfig.getSchemeRegistry(
						this.context));
			} else {
				client = new com.loopj.android.http.AsyncHttpClient();
			}
			client.setTimeout(5000);
			client.setMaxRetriesAndTimeout(3, 5000);
			JSONObject rootobj = new JSONObject();
			rootobj.put("username", username);
			rootobj.put("password", password);
			StringEntity entity = new StringEntity(rootobj.toString(), "utf-8");
			client.post(this.context, url, entity,
					"application/json", new com.loopj.android.http.JsonHttpResponseHandler() {
						@Override
						public void onStart() {
							super.onStart();
							dialog = DialogFactory.showLoadingDialog(context, R.string.vpn_account_change_password_doing);
						}

						@Override
						public void onSuccess(int statusCode,
								Header[] headers, JSONObject response) {
							if (dialog != null) {
								dialog.dismiss();
								dialog = null;
							}
							try {
								if (statusCode == HttpStatus.SC_OK) {
									boolean result = response
											.getBoolean("result");
									if (result) {
										// The done dialog is kept in the shared field, so the next
										// network check or loading dialog replaces it.
										dialog = DialogFactory.showCustomDialog(context, R.string.vpn_account_change_hint,
												R.string.vpn_account_change_password_done);
										final Editor editor = AccountManager.this.context.getSharedPreferences(
												"account", Context.MODE_PRIVATE)
												.edit();
										// Saved only after the server confirms; a false result or
										// a non-200 status leaves the stored credentials
										// unchanged.
										editor.putString("username", username);
										editor.putString("password", password);
										editor.commit();
									}
								}
							} catch (JSONException e) {
								ErrorReporter.report(AccountManager.this.context, 153);
							}
						}

						@Override
						public void onUserException(Throwable e) {
							super.onUserException(e);
							if (dialog != null) {
								dialog.dismiss();
								dialog = null;
								DialogFactory.showCustomDialog(context, R.string.vpn_hint, R.string.vpn_server_error);
							}
						}
						
						@Override
						public void onFailure(int statusCode,
								Header[] headers, Throwable throwable,
								JSONObject errorResponse) {
							super.onFailure(statusCode, headers,
									throwable, errorResponse);
							if (dialog != null) {
								dialog.dismiss();
								dialog = null;
								DialogFactory.showCustomDialog(context, R.string.vpn_hint, R.string.vpn_server_error);
							}
						}

						@Override
						public void onFailure(int statusCode,
								Header[] headers, Throwable throwable,
								JSONArray errorResponse) {
							super.onFailure(statusCode, headers,
									throwable, errorResponse);
							if (dialog != null) {
								dialog.dismiss();
								dialog = null;
								DialogFactory.showCustomDialog(context, R.string.vpn_hint, R.string.vpn_server_error);
							}
						}

						@Override
						public void onFailure(int statusCode,
								Header[] headers, String responseString,
								Throwable throwable) {
							super.onFailure(statusCode, headers,
									responseString, throwable);
							if (dialog != null) {
								dialog.dismiss();
								dialog = null;
								DialogFactory.showCustomDialog(context, R.string.vpn_hint, R.string.vpn_server_error);
							}
						}
					});
		} catch (UnsupportedCharsetException e1) {
			ErrorReporter.report(this.context, 153);
		} catch (JSONException e) {
			ErrorReporter.report(this.context, 153);
		}
	}

	/**
	 * Posts the address to getPassword; the answer is not read, so callers get no result from it.
	 */
	private void fetchPassword(final String emailaddress) {
		try {
			String url = AppConfig.serverUrl + "getPassword";
			com.loopj.android.http.AsyncHttpClient client = null;
			if (AppConfig.hasCustomScheme()) {
				client = new com.loopj.android.http.AsyncHttpClient(AppConfig.getSchemeRegistry(
						this.context));
			} else {
				client = new com.loopj.android.http.AsyncHttpClient();
			}
			client.setTimeout(5000);
			client.setMaxRetriesAndTimeout(3, 5000);
			JSONObject rootobj = new JSONObject();
			rootobj.put("emailaddress", emailaddress);
			StringEntity entity = new StringEntity(rootobj.toString(), "utf-8");
			client.post(this.context, url, entity,
					"application/json", new com.loopj.android.http.JsonHttpResponseHandler() {
						@Override
						public void onSuccess(int statusCode,
								Header[] headers, JSONObject response) {
						}
					});
		} catch (UnsupportedCharsetException e1) {
			ErrorReporter.report(this.context, 153);
		} catch (JSONException e) {
			ErrorReporter.report(this.context, 153);
		}
	}

	/**
	 * Binds an address for the stored username, but only when the network is up and the
	 * user_registered flag is set; otherwise a hint dialog is shown and no request is sent.
	 */
	public void bindEmail(String emailaddress) {
		SharedPreferences sp = this.context.getSharedPreferences("account",
				Context.MODE_PRIVATE);
		boolean user_registered = sp.getBoolean("user_registered", false);

		if (!AppConfig.isNetworkAvailable(this.context)) {
			// The old dialog is dismissed before the network hint replaces it, so the hint doesn't
			// stack on a leftover dialog.
			if (dialog != null) {
				dialog.dismiss();
				dialog = null;
			}
			dialog = DialogFactory.showCustomDialog(context, R.string.vpn_hint, R.string.vpn_check_network);
			return;
		}

		if (user_registered) {
			// null when no username was ever stored; it is passed on as it is.
			String username = sp.getString("username", null);
			bindEmail(username, emailaddress);
		} else {
			dialog = DialogFactory.showCustomDialog(context, R.string.vpn_hint, R.string.vpn_register_first);
		}
	}

	/**
	 * Network check, then updatePassword; it sends no request when offline.
	 */
	public void changePassword(String username, String password) {
		if (!AppConfig.isNetworkAvailable(this.context)) {
			if (dialog != null) {
				dialog.dismiss();
				dialog = null;
			}
			dialog = DialogFactory.showCustomDialog(context, R.string.vpn_hint, R.string.vpn_check_network);
			return;
		}

		updatePassword(username, password);
	}

	/**
	 * Public wrapper for doRegister; when offline it shows the hint and returns without sending
	 * anything to h, so callers waiting on the Handler get no message in that case.
	 */
	public void register(String username, String password,
			boolean showDialog, final Handler h) {
		if (!AppConfig.isNetworkAvailable(this.context)) {
			if (dialog != null) {
				dialog.dismiss();
				dialog = null;
			}
			dialog = DialogFactory.showCustomDialog(context, R.string.vpn_hint, R.string.vpn_check_network);
			return;
		}

		doRegister(username, password, showDialog, h);
	}

	/**
	 * Registers with the server and reports to h: code 8 when the server accepts, code 2 on
	 * rejection, non-200 status, parse errors or any failure callback. On success it also stores
	 * the session URL and fileserver port the server returns and points AppConfig.serverUrl at the
	 * new URL.
	 */
	private void doRegister(String username, String password,
			final boolean showDialog, final Handler h) {
		final SharedPreferences account = this.context
				.getSharedPreferences("account", Context.MODE_PRIVATE);
		final Editor editor = account.edit();

		boolean switchUrl = false;
		String url = null;
		String encryptedUrl = account.getString("session_id", "");
		// Example: session_id "" with a non-empty user_id takes the alternative branch and posts
		// to baseUrl + "register"; a stored session_id, or both empty, posts to
		// AppConfig.serverUrl + "register".
		if ("".equals(encryptedUrl) && !"".equals(account.getString("user_id", ""))) {
			// switch to alternative url
			try {
				encryptedUrl = account.getString("user_id", "");
				// The stored user_id is decrypted with AppConfig.key into the shared static
				// baseUrl.
				AccountManager.baseUrl = CryptoHelper.decrypt(AppConfig.key,
						encryptedUrl);
				switchUrl = true;
			} catch (Exception e) {
				ErrorReporter.report(AccountManager.this.context,
						153);
			}
			// Reached even when decryption threw: switchUrl then stays false and the URL uses
			// whatever baseUrl already held.
			url = AccountManager.baseUrl + "register";
		} else {
			url = AppConfig.serverUrl + "register";
		}

		try {
			com.loopj.android.http.AsyncHttpClient client = null;
			if (AppConfig.hasCustomScheme()) {
				client = new com.loopj.android.http.AsyncHttpClient(AppConfig.getSchemeRegistry(
						this.context));
			} else {
				client = new com.loopj.android.http.AsyncHttpClient();
			}
			client.setTimeout(20000);
			client.setMaxRetriesAndTimeout(3, 10000);

			JSONObject userdeviceinfo = AppConfig.getUserDeviceInfo(this.context);
			JSONObject rootobj = new JSONObject();
			rootobj.put("userdeviceinfo", userdeviceinfo);
			rootobj.put("username", username);
			rootobj.put("password", password);
			StringEntity entity = new StringEntity(rootobj.toString(), "utf-8");

			// beginSession only for the alternative URL; endSession below runs as soon as post
			// returns, which is when the request has been queued.
			if (switchUrl) {
				AppConfig.beginSession(this.context);
			}
			client.post(this.context, url, entity,
					"application/json", new com.loopj.android.http.JsonHttpResponseHandler() {

						@Override
						public void onStart() {
							super.onStart();
							// Without showDialog no loading dialog is set, so the failure
							// callbacks below also show no error hint.
							if (showDialog) {
								dialog = DialogFactory.showLoadingDialog(context, R.string.vpn_loading);
							}
						}

						@Override
						public void onSuccess(int statusCode,
								Header[] headers, JSONObject response) {
							try {
								if (statusCode == HttpStatus.SC_OK) {
									try {
										// Decrypts session_url with AppConfig.key, keeps the
										// encrypted form under session_id and switches
										// AppConfig.serverUrl to the plain one; a non-empty
										// session_id makes the next doRegister skip the
										// alternative URL.
										String encryptedSessionUrl = response
												.getString("session_url");
										String sessionUrl = CryptoHelper
												.decrypt(AppConfig.key,
														encryptedSessionUrl);
										editor.putString("session_id",
												encryptedSessionUrl);
										editor.commit();
										AppConfig.serverUrl = sessionUrl;

										// store the port fileserver
										String encryptedFileserverPort = response.getString("fileserver_port");
										String fileserverPort = CryptoHelper
												.decrypt(AppConfig.key,
														encryptedFileserverPort);
										// apply writes asynchronously, unlike the commit just
										// above.
										editor.putString("session_id2",
												fileserverPort).apply();
									} catch (Exception e) {
										// Missing or undecryptable session fields are only
										// reported; registration handling goes on below.
										ErrorReporter.report(
												AccountManager.this.context,
												153);
									}

									boolean result = response
											.getBoolean("result");
									if (result) {
										try {
											// Both keys are read before any put, so if either is
											// missing nothing is written and user_registered stays
											// false, even though code 8 is still sent below.
											String username = response
													.getString("username");
											String password = response
													.getString("password");
											SharedPreferences spa = AccountManager.this.context
													.getSharedPreferences(
															"account",
															Context.MODE_PRIVATE);
											Editor ed = spa.edit();
											ed.putBoolean("user_registered",
													true);
											ed.putString("username", username);
											ed.putString("password", password);
											ed.commit();
										} catch (JSONException e) {
										}

										try {
											// The message is optional; when absent, no dialog is
											// shown.
											String message = response
													.getString("message");
											DialogFactory.showHtmlDialog(context, R.string.vpn_hint, message);
										} catch (JSONException e) {

										}

										if (h != null) {
											final Message msg = h
													.obtainMessage();
											// Code 8 tells the caller the server accepted the
											// registration.
											msg.what = 8;
											h.sendMessage(msg);
										}
									} else {
										if (h != null) {
											final Message msg = h
													.obtainMessage();
											// Code 2 is sent before error_message is read, so a
											// missing key throws into the catch below, which sends
											// 2 again; the Handler can get code 2 twice.
											msg.what = 2;
											h.sendMessage(msg);
										}

										String errormessage = response
												.getString("error_message");
										if (errormessage != null) {
											// "failed" shows the detail text as an HTML hint; any
											// other error text opens VpnRegisterFailedActivity
											// with it as the error_message extra.
											if ("failed"
													.equals(errormessage)) {
												String errormessage_detail = response
														.getString("error_message_detail");
												DialogFactory.showHtmlDialog(context, R.string.vpn_hint,
														errormessage_detail);
											} else {
												Intent intentRegisterFailed = new Intent(
														context,
														VpnRegisterFailedActivity.class);
												intentRegisterFailed
														.putExtra(
																"error_message",
																errormessage);
												context.startActivity(intentRegisterFailed);
											}
										}
									}
								} else {
									// A non-200 success status sends code 2 and shows no dialog
									// besides closing the loading one.
									if (h != null) {
										final Message msg = h.obtainMessage();
										msg.what = 2;
										h.sendMessage(msg);
									}
								}
							} catch (JSONException e) {
								// Covers a missing result or error field; the caller still gets
								// code 2.
								ErrorReporter.report(AccountManager.this.context,
										153);

								if (h != null) {
									final Message msg = h.obtainMessage();
									msg.what = 2;
									h.sendMessage(msg);
								}

							}

							// remove loading dialog
							if (dialog != null) {
								// Dismissed after every branch above, including the ones that
								// already showed a hint or started the failure activity.
								dialog.dismiss();
								dialog = null;
							}
						}

						@Override
						public void onFailure(int statusCode,
								Header[] headers, Throwable throwable,
								JSONObject errorResponse) {
							super.onFailure(statusCode, headers,
									throwable, errorResponse);

							// Every failure callback sends code 2 and passes null to
							// AppConfig.setServerUrl before any dialog work.
							if (h != null) {
								final Message msg = h.obtainMessage();
								msg.what = 2;
								h.sendMessage(msg);
							}

							// Runs whether or not a dialog was shown, so the server URL set on an
							// earlier success is cleared even when showDialog was false.
							AppConfig.setServerUrl(null, AccountManager.this.context);
							if (dialog != null) {
								dialog.dismiss();
								dialog = null;
								DialogFactory.showCustomDialog(context, R.string.vpn_hint, R.string.vpn_server_error);
							}
						}

						@Override
						public void onFailure(int statusCode,
								Header[] headers, Throwable throwable,
								JSONArray errorResponse) {
							super.onFailure(statusCode, headers,
									throwable, errorResponse);

							if (h != null) {
								final Message msg = h.obtainMessage();
								msg.what = 2;
								h.sendMessage(msg);
							}

							AppConfig.setServerUrl(null, AccountManager.this.context);
							if (dialog != null) {
								dialog.dismiss();
								dialog = null;
								DialogFactory.showCustomDialog(context, R.string.vpn_hint, R.string.vpn_server_error);
							}
						}

						@Override
						public void onFailure(int statusCode,
								Header[] headers, String responseString,
								Throwable throwable) {
							super.onFailure(statusCode, headers,
									responseString, throwable);
							if (h != null) {
								final Message msg = h.obtainMessage();
								msg.what = 2;
								h.sendMessage(msg);
							}

							AppConfig.setServerUrl(null, AccountManager.this.context);
							if (dialog != null) {
								dialog.dismiss();
								dialog = null;
								DialogFactory.showCustomDialog(context, R.string.vpn_hint, R.string.vpn_server_error);
							}
						}

						@Override
						public void onUserException(Throwable e) {
							// Same handling as the onFailure overloads: code 2, server URL
							// cleared, error hint only if the loading dialog is still set.
							super.onUserException(e);
							if (h != null) {
								final Message msg = h.obtainMessage();
								msg.what = 2;
								h.sendMessage(msg);
							}

							AppConfig.setServerUrl(null, AccountManager.this.context);
							if (dialog != null) {
								dialog.dismiss();
								dialog = null;
								DialogFactory.showCustomDialog(context, R.string.vpn_hint, R.string.vpn_server_error);
							}
						}
					});
			if (switchUrl) {
				// Closes the session opened before post; it is not tied to the callbacks, which
				// may run later.
				AppConfig.endSession(this.context);
			}
		} catch (UnsupportedCharsetException e1) {
			// Body-building errors still send code 2, so a waiting caller always gets a result
			// from this method whenever the network check passed.
			ErrorReporter.report(this.context, 153);

			if (h != null) {
				final Message msg = h.obtainMessage();
				msg.what = 2;
				h.sendMessage(msg);
			}

		} catch (JSONException e) {
			ErrorReporter.report(this.context, 153);

			if (h != null) {
				final Message msg = h.obtainMessage();
				msg.what = 2;
				h.sendMessage(msg);
			}
		}
	}

	/**
	 * Queues the request and shows the done hint at once, without waiting for a reply;
	 * fetchPassword gives back no result to wait on.
	 */
	public void findPassword(String emailaddress) {
		fetchPassword(emailaddress);
		DialogFactory.showCustomDialog(context, R.string.vpn_hint, R.string.vpn_account_find_done);
	}


	/**
	 * Posts the address to saveRegisterFailedMail with a loading dialog, then shows whether the
	 * server stored it; every failure callback shows the same failed hint.
	 */
	public void saveFailedRegisterEmail(final String email) {
		try {
			String url = AppConfig.serverUrl + "saveRegisterFailedMail";
			com.loopj.android.http.AsyncHttpClient client = null;
			if (AppConfig.hasCustomScheme()) {
				client = new com.loopj.android.http.AsyncHttpClient(AppConfig.getSchemeRegistry(
						this.context));
			} else {
				client = new com.loopj.android.http.AsyncHttpClient();
			}
			client.setTimeout(5000);
			client.setMaxRetriesAndTimeout(3, 5000);
			JSONObject rootobj = new JSONObject();
			rootobj.put("emailaddress", email);
			StringEntity entity = new StringEntity(rootobj.toString(), "utf-8");
			client.post(this.context, url, entity,
					"application/json", new com.loopj.android.http.JsonHttpResponseHandler() {
						
						@Override
						public void onStart() {
							super.onStart();
							dialog = DialogFactory.showLoadingDialog(context, R.string.vpn_register_email_doing);
						}

						@Override
						public void onSuccess(int statusCode,
								Header[] headers, JSONObject response) {
							if (dialog != null) {
								dialog.dismiss();
								dialog = null;
							}
							if (statusCode == HttpStatus.SC_OK) {
								try {
									boolean result = response
											.getBoolean("result");
									if (result) {
										// The result hint is kept in the shared dialog field, as
										// in updatePassword, so the next request's dialog handling
										// dismisses it.
										dialog = DialogFactory.showCustomDialog(context, R.string.vpn_hint,
												R.string.vpn_register_email_do);
									} else {
										dialog = DialogFactory.showCustomDialog(context, R.string.vpn_hint,
												R.string.vpn_register_email_failed);
									}
								} catch (JSONException e) {
									ErrorReporter.report(
											AccountManager.this.context,
											153);
								}
							}
						}

						@Override
						public void onUserException(Throwable e) {
							super.onUserException(e);
							if (dialog != null) {
								dialog.dismiss();
								dialog = null;
								DialogFactory.showCustomDialog(context, R.string.vpn_hint, R.string.vpn_register_email_failed);
							}
						}
						
						@Override
						public void onFailure(int statusCode,
								Header[] headers, Throwable throwable,
								JSONObject errorResponse) {
							super.onFailure(statusCode, headers,
									throwable, errorResponse);
							if (dialog != null) {
								dialog.dismiss();
								dialog = null;
								DialogFactory.showCustomDialog(context, R.string.vpn_hint, R.string.vpn_register_email_failed);
							}
						}

						@Override
						public void onFailure(int statusCode,
								Header[] headers, Throwable throwable,
								JSONArray errorResponse) {
							super.onFailure(statusCode, headers,
									throwable, errorResponse);
							if (dialog != null) {
								dialog.dismiss();
								dialog = null;
								DialogFactory.showCustomDialog(context, R.string.vpn_hint, R.string.vpn_register_email_failed);
							}
						}

						@Override
						public void onFailure(int statusCode,
								Header[] headers, String responseString,
								Throwable throwable) {
							super.onFailure(statusCode, headers,
									responseString, throwable);
							if (dialog != null) {
								dialog.dismiss();
								dialog = null;
								DialogFactory.showCustomDialog(context, R.string.vpn_hint, R.string.vpn_register_email_failed);
							}
						}
					});
		} catch (UnsupportedCharsetException e1) {
			ErrorReporter.report(this.context, 153);
		} catch (JSONException e) {
			ErrorReporter.report(this.context, 153);
		}
	}

}

/*
 * Talks to the server's feedback endpoints and keeps the local FeedbackStore in step with the
 * answers. Each public method builds its own AsyncHttpClient. It posts AppConfig's base request
 * parameters, plus any fields of its own, as a UTF-8 JSON body and handles the reply in an
 * anonymous JsonHttpResponseHandler. fetchFeedbackList replaces the stored cases and then calls
 * fetchUnreadFeedbackIds to flag unread ones; fetchFeedbackDetail clears a case's flag,
 * submitFeedback inserts the new case and deleteFeedback removes one. The four user-facing
 * requests share the single progressDialog field for their loading dialog and report outcomes
 * through DialogFactory, while the two list fetches run without any dialog.
 */
package cc.rocket.kylin.activities.feedback;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;

import cc.rocket.kylin.R;
import cc.rocket.kylin.access.ErrorReporter;
import cc.rocket.kylin.access.AppConfig;
import cc.rocket.kylin.database.FeedbackStore;
import cc.rocket.kylin.model.FeedbackCase;
import cc.rocket.kylin.views.DialogFactory;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;

import java.util.ArrayList;

import org.apache.http.Header;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FeedbackClient {
    /**
     * Passed to every client, to AppConfig when building parameters, to each FeedbackStore and to
     * every DialogFactory call, so the same context is used long after a method returns, when its
     * response arrives.
     */
    private Context context;
    /**
     * Loading dialog of whichever request on this instance last ran onStart. deleteFeedback,
     * replyFeedback, submitFeedback and fetchFeedbackDetail all write this one field, and their
     * end callbacks and finally blocks dismiss and null it. The null checks in the failure
     * callbacks therefore decide whether an error dialog is still shown.
     */
    private Dialog progressDialog = null;
    /** The id of the case that submitFeedback on this instance opened, 0 until it has opened one. */
    int newCaseId = 0;

    /**
     * Stores only the context. Each method creates a fresh client per call, so one instance can
     * have several requests in flight, and they then share progressDialog and newCaseId.
     */
    public FeedbackClient(Context context) {
        this.context = context;
    }

    /**
     * Downloads the user's feedback cases and, on a 200 reply carrying a feedback array, swaps
     * them into FeedbackStore. There is no loading dialog and no failure override, so a timeout,
     * an error status or a rejected charset leaves the store untouched and shows nothing.
     */
    public void fetchFeedbackList() {
        String url = AppConfig.serverUrl + "getUserFeedback";
        try {
            AsyncHttpClient client = null;
            // Uses AppConfig's custom scheme registry when it reports one, else the library's
            // default schemes; every method in the class picks its client this way.
            if (AppConfig.hasCustomScheme()) {
                client = new AsyncHttpClient(AppConfig.getSchemeRegistry(context));
            } else {
                client = new AsyncHttpClient();
            }
            // The library's setTimeout covers both the connect and the response limit, here 20
            // seconds per attempt. setMaxRetriesAndTimeout takes the retry count and the pause
            // between retries in milliseconds, so up to 3 retries 10 seconds apart.
            client.setTimeout(20000);
            client.setMaxRetriesAndTimeout(3, 10000);

            // Only AppConfig's shared parameters are sent; the server works out whose list to
            // return from those alone.
            JSONObject jsonParams = AppConfig.buildRequestParams(context);
            // A charset name the entity rejects throws before post is reached and lands in the
            // empty catch below, so no request goes out and nothing is reported.
            StringEntity entity = new StringEntity(jsonParams.toString(), "utf-8");
            client.post(context, url, entity, "application/json", new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject jObj) {
                    // JsonHttpResponseHandler calls this override for a 2xx reply whose body
                    // parses as a JSON object, so a 201 reply is dropped here without touching the
                    // store.
                    if (statusCode == 200) {
                        // optJSONArray yields null both when the key is missing and when it holds
                        // something other than an array, and the method returns before the store
                        // is opened, keeping the old rows.
                        JSONArray array = jObj.optJSONArray("feedback");
                        if (array == null) {
                            return;
                        }
                        ArrayList<FeedbackCase> feedbacks = new ArrayList<FeedbackCase>();
                        // Builds one FeedbackCase per object element. For
                        // [{"title":"a","caseid":5},7] the 7 makes getJSONObject throw, the empty
                        // catch skips it, and a one-element list reaches the store.
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject feedObj;
                            try {
                                feedObj = array.getJSONObject(i);
                                // submitFeedback fills the same fields the same way.
                                FeedbackCase record = new FeedbackCase();
                                record.setTitle(feedObj.optString("title"));
                                // optInt falls back to 0 and optString to an empty string, so an
                                // element without caseid is still kept, stored with id 0.
                                record.setCaseId(feedObj.optInt("caseid"));
                                record.setCreateTime(feedObj.optString("createtime"));
                                feedbacks.add(record);
                            } catch (JSONException e) {

                            }
                        }
                        FeedbackStore fbStore = new FeedbackStore(context);
                        // The whole parsed list is handed over, even when it is empty. Non-200
                        // responses, answers without the list and failed requests never reach the
                        // store. The list carries no unread flags, so they are fetched again onto
                        // the new rows.
                        fbStore.replaceAllFeedbacks(feedbacks);
                        fetchUnreadFeedbackIds();
                    }
                }
            });
        } catch (java.nio.charset.UnsupportedCharsetException e) {

        }
    }

    /**
     * Asks the server to delete case caseId. On result true it deletes the local row and shows the
     * server's message through showMessageDialog, which also receives handler and what. Every
     * other outcome keeps the local row and shows a hint dialog, reports code 153, or, for a 2xx
     * status other than 200, shows nothing.
     */
    public void deleteFeedback(final int caseId, final Handler handler, final int what) {
        try {
            String url = AppConfig.serverUrl + "deleteFeedback";
            AsyncHttpClient client = null;
            if (AppConfig.hasCustomScheme()) {
                client = new AsyncHttpClient(AppConfig.getSchemeRegistry(context));
            } else {
                client = new AsyncHttpClient();
            }
            // Ten-second connect and response limits, with up to 2 retries spaced 10 seconds
            // apart; the interactive calls all use these shorter values while the silent list
            // fetches allow 20 seconds and 3 retries.
            client.setTimeout(10000);
            client.setConnectTimeout(10000);
            client.setResponseTimeout(10000);
            client.setMaxRetriesAndTimeout(2, 10000);
            JSONObject jsonParams = AppConfig.buildRequestParams(context);
            // JSONObject.put declares JSONException, which is why the outer try also catches that
            // type and reports code 153.
            jsonParams.put("caseid", caseId);
            StringEntity entity = new StringEntity(jsonParams.toString(), "utf-8");

            client.post(context, url, entity, "application/json",
                    new JsonHttpResponseHandler() {

                        @Override
                        public void onStart() {
                            // Runs when the request starts and stores the loading dialog in the
                            // shared field, where the callbacks below or the finally block can
                            // close it.
                            super.onStart();
                            progressDialog = DialogFactory
                                    .showLoadingDialog(context, R.string.vpn_loading);
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, String responseString,
                                Throwable throwable) {
                            // Reached when the error body cannot be parsed as JSON. The
                            // server-error dialog appears only if the loading dialog was still
                            // held, so after something else cleared the field the failure passes
                            // silently.
                            super.onFailure(statusCode, headers, responseString, throwable);
                            if (progressDialog != null) {
                                progressDialog.dismiss();
                                progressDialog = null;
                                DialogFactory.showCustomDialog(context, R.string.vpn_hint,
                                        R.string.vpn_server_error);
                            }
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, Throwable throwable,
                                JSONArray errorResponse) {
                            // Same handling for an error body that parses as a JSON array.
                            super.onFailure(statusCode, headers, throwable, errorResponse);
                            if (progressDialog != null) {
                                progressDialog.dismiss();
                                progressDialog = null;
                                DialogFactory.showCustomDialog(context, R.string.vpn_hint,
                                        R.string.vpn_server_error);
                            }
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, Throwable throwable,
                                JSONObject errorResponse) {
                            // The library routes a JSON-object error body, and a failure with no
                            // body at all, to this variant; it shows the timeout text rather than
                            // the server-error text.
                            super.onFailure(statusCode, headers, throwable, errorResponse);
                            if (progressDialog != null) {
                                progressDialog.dismiss();
                                progressDialog = null;
                                DialogFactory.showCustomDialog(context, R.string.vpn_hint, R.string.vpn_timeout);
                            }
                        }

                        @Override
                        public void onSuccess(int statusCode, Header[] headers, JSONObject jObj) {
                            // The loading dialog closes before the status is checked, so a 2xx
                            // reply other than 200 also closes it even though nothing else
                            // follows.
                            if (progressDialog != null) {
                                progressDialog.dismiss();
                                progressDialog = null;
                            }
                            if (statusCode == 200) {

                                try {
                                    // getBoolean throws when result is missing or not readable as
                                    // a boolean; that skips every dialog and reaches the outer
                                    // catch, which only reports code 153.
                                    if (jObj.getBoolean("result")) {
                                        try {
                                            FeedbackStore feedbackStore = new FeedbackStore(context);
                                            // The local row goes before the reply texts are read,
                                            // so a reply missing reply_message_title or
                                            // reply_message still leaves the case deleted and
                                            // shows the thanks text instead.
                                            feedbackStore.deleteByCaseId(caseId);

                                            String hintTitle = jObj.getString("reply_message_title");
                                            String replyMessage = jObj.getString("reply_message");
                                            DialogFactory.showMessageDialog(context, hintTitle, replyMessage,
                                                    handler, what);
                                        } catch (JSONException e) {
                                            DialogFactory.showCustomDialog(context, R.string.vpn_hint,
                                                    R.string.vpn_thanks);
                                        }
                                    } else {
                                        try {
                                            // With result false, use_server_info true shows the
                                            // server's own title and message without handler or
                                            // what. A false or missing flag, or either text
                                            // missing, shows the generic failure text.
                                            if (jObj.getBoolean("use_server_info")) {
                                                String replyMessageTitle = jObj
                                                        .getString("reply_message_title");
                                                String replyMessage = jObj
                                                        .getString("reply_message");
                                                DialogFactory.showTitledDialog(context, replyMessageTitle,
                                                        replyMessage);
                                            } else {
                                                DialogFactory.showCustomDialog(context, R.string.vpn_hint,
                                                        R.string.vpn_failed);
                                            }
                                        } catch (JSONException e) {
                                            DialogFactory.showCustomDialog(context, R.string.vpn_hint,
                                                    R.string.vpn_failed);
                                        }
                                    }
                                } catch (JSONException e) {
                                    ErrorReporter.report(context, 153);
                                }
                            }
                        }

                        @Override
                        public void onUserException(Throwable t) {
                            // Hook for exceptions thrown from this handler's own callbacks; it
                            // closes the dialog and shows the server-error text under the same
                            // null check as the failure callbacks.
                            super.onUserException(t);
                            if (progressDialog != null) {
                                progressDialog.dismiss();
                                progressDialog = null;
                                DialogFactory.showCustomDialog(context, R.string.vpn_hint,
                                        R.string.vpn_server_error);
                            }
                        }
                    });
        } catch (java.nio.charset.UnsupportedCharsetException e) {
            // Only a charset the entity rejects gets here, before post, so no request was sent and
            // no dialog was opened by this call.
            ErrorReporter.report(context, 153);
        } catch (JSONException e) {
            ErrorReporter.report(context, 153);
        } finally {
            // post returns without waiting for the response, so this block runs before onSuccess
            // or onFailure. It closes and clears whatever dialog the shared field holds at that
            // point.
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
        }
    }

    /**
     * Posts messageInfo as a new message on case caseId. Unlike deleteFeedback and submitFeedback,
     * it changes nothing in FeedbackStore; the reply only drives dialogs.
     */
    public void replyFeedback(final int caseId, final String messageInfo, final Handler handler,
            final int what) {
        try {
            String url = AppConfig.serverUrl + "submitFeedbackDetail";
            AsyncHttpClient client = null;
            if (AppConfig.hasCustomScheme()) {
                client = new AsyncHttpClient(AppConfig.getSchemeRegistry(context));
            } else {
                client = new AsyncHttpClient();
            }
            client.setTimeout(10000);
            client.setConnectTimeout(10000);
            client.setResponseTimeout(10000);
            client.setMaxRetriesAndTimeout(2, 10000);
            JSONObject jsonParams = AppConfig.buildRequestParams(context);
            jsonParams.put("caseid", caseId);
            // The text goes in as given. For a null messageInfo, org.json's put removes the key
            // instead of sending a null value.
            jsonParams.put("message", messageInfo);
            StringEntity entity = new StringEntity(jsonParams.toString(), "utf-8");

            client.post(context, url, entity, "application/json",
                    new JsonHttpResponseHandler() {

                        // Same loading dialog setup as deleteFeedback, writing the same shared
                        // field.
                        @Override
                        public void onStart() {
                            super.onStart();
                            progressDialog = DialogFactory
                                    .showLoadingDialog(context, R.string.vpn_loading);
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, String responseString,
                                Throwable throwable) {
                            super.onFailure(statusCode, headers, responseString, throwable);
                            if (progressDialog != null) {
                                progressDialog.dismiss();
                                progressDialog = null;
                                DialogFactory.showCustomDialog(context, R.string.vpn_hint,
                                        R.string.vpn_server_error);
                            }
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, Throwable throwable,
                                JSONArray errorResponse) {
                            super.onFailure(statusCode, headers, throwable, errorResponse);
                            if (progressDialog != null) {
                                progressDialog.dismiss();
                                progressDialog = null;
                                DialogFactory.showCustomDialog(context, R.string.vpn_hint,
                                        R.string.vpn_server_error);
                            }
                        }

                        // As elsewhere, a JSON-object error body or a failure without body gets
                        // the timeout text.
                        @Override
                        public void onFailure(int statusCode, Header[] headers, Throwable throwable,
                                JSONObject errorResponse) {
                            super.onFailure(statusCode, headers, throwable, errorResponse);
                            if (progressDialog != null) {
                                progressDialog.dismiss();
                                progressDialog = null;
                                DialogFactory.showCustomDialog(context, R.string.vpn_hint, R.string.vpn_timeout);
                            }
                        }

                        @Override
                        public void onSuccess(int statusCode, Header[] headers, JSONObject jObj) {
                            if (progressDialog != null) {
                                progressDialog.dismiss();
                                progressDialog = null;
                            }
                            // Only a 200 status goes on; the dialog was closed above whatever the
                            // status.
                            if (statusCode == 200) {

                                try {
                                    // Same outcomes as deleteFeedback without any store change.
                                    // With result true, the server message is shown with handler
                                    // and what, or the thanks text if either field is missing.
                                    if (jObj.getBoolean("result")) {
                                        try {
                                            String hintTitle = jObj.getString("reply_message_title");
                                            String replyMessage = jObj.getString("reply_message");
                                            DialogFactory.showMessageDialog(context, hintTitle, replyMessage,
                                                    handler, what);
                                        } catch (JSONException e) {
                                            DialogFactory.showCustomDialog(context, R.string.vpn_hint,
                                                    R.string.vpn_thanks);
                                        }
                                    } else {
                                        // With result false, the server's title and message are
                                        // shown directly, with no use_server_info check; either
                                        // field missing falls back to the failure text.
                                        try {
                                            String replyMessageTitle = jObj
                                                    .getString("reply_message_title");
                                            String replyMessage = jObj.getString("reply_message");
                                            DialogFactory.showTitledDialog(context, replyMessageTitle,
                                                    replyMessage);
                                        } catch (JSONException e) {
                                            DialogFactory.showCustomDialog(context, R.string.vpn_hint,
                                                    R.string.vpn_failed);
                                        }
                                    }
                                } catch (JSONException e) {
                                    // A missing or unreadable result gives only the report and no
                                    // dialog, and the loading dialog is already closed.
                                    ErrorReporter.report(context, 153);
                                }
                            }
                        }

                        @Override
                        public void onUserException(Throwable t) {
                            super.onUserException(t);
                            if (progressDialog != null) {
                                progressDialog.dismiss();
                                progressDialog = null;
                                DialogFactory.showCustomDialog(context, R.string.vpn_hint,
                                        R.string.vpn_server_error);
                            }
                        }
                    });
        } catch (java.nio.charset.UnsupportedCharsetException e) {
            ErrorReporter.report(context, 153);
        } catch (JSONException e) {
            ErrorReporter.report(context, 153);
        } finally {
            // Same cleanup as in deleteFeedback; it runs once post has returned, ahead of the
            // response callbacks.
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
        }
    }

    /**
     * Sends messageInfo as a new feedback case. On result true it records the returned id in
     * newCaseId, stores a local row when that id is non-zero, and shows the server reply, passing
     * handler and what to showMessageDialog.
     */
    public void submitFeedback(final String messageInfo, final Handler handler, final int what) {
        try {
            String url = AppConfig.serverUrl + "submitFeedback2";
            AsyncHttpClient client = null;
            if (AppConfig.hasCustomScheme()) {
                client = new AsyncHttpClient(AppConfig.getSchemeRegistry(context));
            } else {
                client = new AsyncHttpClient();
            }
            client.setTimeout(10000);
            client.setConnectTimeout(10000);
            client.setResponseTimeout(10000);
            client.setMaxRetriesAndTimeout(2, 10000);
            JSONObject jsonParams = AppConfig.buildRequestParams(context);
            // The message is the only field added to AppConfig's base parameters; no case id is
            // sent because the server assigns it.
            jsonParams.put("message", messageInfo);
            StringEntity entity = new StringEntity(jsonParams.toString(), "utf-8");

            client.post(context, url, entity, "application/json",
                    new JsonHttpResponseHandler() {

                        @Override
                        public void onStart() {
                            super.onStart();
                            // Same shared loading dialog as the other interactive requests.
                            progressDialog = DialogFactory
                                    .showLoadingDialog(context, R.string.vpn_loading);
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, String responseString,
                                Throwable throwable) {
                            super.onFailure(statusCode, headers, responseString, throwable);
                            if (progressDialog != null) {
                                progressDialog.dismiss();
                                progressDialog = null;
                                DialogFactory.showCustomDialog(context, R.string.vpn_hint,
                                        R.string.vpn_server_error);
                            }
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, Throwable throwable,
                                JSONArray errorResponse) {
                            super.onFailure(statusCode, headers, throwable, errorResponse);
                            if (progressDialog != null) {
                                progressDialog.dismiss();
                                progressDialog = null;
                                DialogFactory.showCustomDialog(context, R.string.vpn_hint,
                                        R.string.vpn_server_error);
                            }
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, Throwable throwable,
                                JSONObject errorResponse) {
                            super.onFailure(statusCode, headers, throwable, errorResponse);
                            if (progressDialog != null) {
                                progressDialog.dismiss();
                                progressDialog = null;
                                DialogFactory.showCustomDialog(context, R.string.vpn_hint, R.string.vpn_timeout);
                            }
                        }

                        @Override
                        public void onSuccess(int statusCode, Header[] headers, JSONObject jObj) {
                            if (progressDialog != null) {
                                progressDialog.dismiss();
                                progressDialog = null;
                            }
                            // Only 200 proceeds; newCaseId and the store stay unchanged for any
                            // other status.
                            if (statusCode == 200) {

                                try {
                                    if (jObj.getBoolean("result")) {
                                        try {
                                            // optInt yields 0 when caseid is absent, and newCaseId
                                            // takes the value either way. A reply
                                            // {"result":true,"reply_message_title":"T","reply_message":"M"}
                                            // sets newCaseId to 0, stores nothing, yet still shows
                                            // T and M.
                                            int caseid = jObj.optInt("caseid");
                                            newCaseId = caseid;
                                            // optString gives an empty string when createtime is
                                            // missing, and that string is stored as it is.
                                            String createTime = jObj.optString("createtime");
                                            FeedbackCase record = new FeedbackCase();
                                            record.setCaseId(caseid);
                                            record.setCreateTime(createTime);
                                            // The local title is the message as sent, not anything
                                            // from the response, and unread is set to 0
                                            // explicitly.
                                            record.setTitle(messageInfo);
                                            record.setUnread(0);
                                            // A zero id, including a missing one, writes no row;
                                            // fetchUnreadFeedbackIds likewise skips id 0.
                                            if (caseid != 0) {
                                                FeedbackStore fbStore = new FeedbackStore(context);
                                                fbStore.insertFeedback(record);
                                            }
                                            // Read after the insert, so a missing title or message
                                            // still leaves the new row stored and shows the thanks
                                            // text.
                                            String hintTitle = jObj.getString("reply_message_title");
                                            String replyMessage = jObj.getString("reply_message");
                                            DialogFactory.showMessageDialog(context, hintTitle, replyMessage,
                                                    handler, what);
                                        } catch (JSONException e) {
                                            DialogFactory.showCustomDialog(context, R.string.vpn_hint,
                                                    R.string.vpn_thanks);
                                        }
                                    } else {
                                        // Same failure display as replyFeedback: the server's
                                        // title and message, or the failure text if either is
                                        // missing.
                                        try {
                                            String replyMessageTitle = jObj
                                                    .getString("reply_message_title");
                                            String replyMessage = jObj.getString("reply_message");
                                            DialogFactory.showTitledDialog(context, replyMessageTitle,
                                                    replyMessage);
                                        } catch (JSONException e) {
                                            DialogFactory.showCustomDialog(context, R.string.vpn_hint,
                                                    R.string.vpn_failed);
                                        }
                                    }
                                } catch (JSONException e) {
                                    // Reached when result itself is missing or unreadable; no row
                                    // is written and newCaseId keeps its earlier value.
                                    ErrorReporter.report(context, 153);
                                }
                            }
                        }

                        @Override
                        public void onUserException(Throwable t) {
                            super.onUserException(t);
                            if (progressDialog != null) {
                                progressDialog.dismiss();
                                progressDialog = null;
                                DialogFactory.showCustomDialog(context, R.string.vpn_hint,
                                        R.string.vpn_server_error);
                            }
                        }
                    });
        } catch (java.nio.charset.UnsupportedCharsetException e) {
            ErrorReporter.report(context, 153);
        } catch (JSONException e) {
            ErrorReporter.report(context, 153);
        } finally {
            // Same cleanup as the other interactive methods, running right after post has
            // returned.
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
        }
    }

    /**
     * Marks cases that have unread replies by setting unread to 1 in FeedbackStore. It only raises
     * flags; in this class the only clearing is in fetchFeedbackDetail. Like fetchFeedbackList, it
     * shows no dialog and has no failure override.
     */
    public void fetchUnreadFeedbackIds() {
        String url = AppConfig.serverUrl + "getUserFeedbackUnReaded";
        try {
            AsyncHttpClient client = null;
            if (AppConfig.hasCustomScheme()) {
                client = new AsyncHttpClient(AppConfig.getSchemeRegistry(context));
            } else {
                client = new AsyncHttpClient();
            }
            // Same 20-second limit and 3 retries as fetchFeedbackList, which calls it after
            // replacing the stored cases.
            client.setTimeout(20000);
            client.setMaxRetriesAndTimeout(3, 10000);

            JSONObject jsonParams = AppConfig.buildRequestParams(context);
            StringEntity entity = new StringEntity(jsonParams.toString(), "utf-8");
            client.post(context, url, entity, "application/json", new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject jObj) {
                    if (statusCode == 200) {
                        // comma-separated list of case ids with unread replies
                        String ids = jObj.optString("unreaded_caseids");
                        // optString returns an empty string for a missing key, so an absent or
                        // empty list ends here without opening the store.
                        if (ids == null || "".equals(ids))
                            return;
                        // For "12,0,34" the loop sets unread to 1 on cases 12 and 34 and skips 0;
                        // a single id such as "12" yields a one-element array.
                        String[] idArr = ids.split(",");
                        for (String idStr : idArr) {
                            int caseId = Integer.parseInt(idStr);
                            if (caseId != 0) {
                                // A new store object for each id; ids without a local row are
                                // passed to updateUnread just the same.
                                FeedbackStore fbStore = new FeedbackStore(context);
                                fbStore.updateUnread(caseId, 1);
                            }
                        }
                    }
                }
            });
        } catch (java.nio.charset.UnsupportedCharsetException e) {

        }
    }

    /**
     * Fetches the conversation of case caseId, hands the raw JSON reply to handler as message
     * what, and then marks the case read in FeedbackStore.
     */
    public void fetchFeedbackDetail(final int caseId, final Handler handler, final int what) {
        String url = AppConfig.serverUrl + "getUserFeedbackDetail";
        try {
            AsyncHttpClient client = null;
            if (AppConfig.hasCustomScheme()) {
                client = new AsyncHttpClient(AppConfig.getSchemeRegistry(context));
            } else {
                client = new AsyncHttpClient();
            }
            client.setTimeout(10000);
            client.setConnectTimeout(10000);
            client.setResponseTimeout(10000);
            client.setMaxRetriesAndTimeout(2, 10000);
            JSONObject jsonParams = AppConfig.buildRequestParams(context);
            // Only the case id is added; the reply object is forwarded as it is, so its layout is
            // decided between the server and the handler's receiver.
            jsonParams.put("caseid", caseId);
            StringEntity entity = new StringEntity(jsonParams.toString(), "utf-8");

            client.post(context, url, entity, "application/json",
                    new JsonHttpResponseHandler() {

                        @Override
                        public void onStart() {
                            super.onStart();
                            // Same shared loading dialog as the other interactive requests.
                            progressDialog = DialogFactory
                                    .showLoadingDialog(context, R.string.vpn_loading);
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, String responseString,
                                Throwable throwable) {
                            super.onFailure(statusCode, headers, responseString, throwable);
                            if (progressDialog != null) {
                                progressDialog.dismiss();
                                progressDialog = null;
                                DialogFactory.showCustomDialog(context, R.string.vpn_hint,
                                        R.string.vpn_server_error);
                            }
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, Throwable throwable,
                                JSONArray errorResponse) {
                            super.onFailure(statusCode, headers, throwable, errorResponse);
                            if (progressDialog != null) {
                                progressDialog.dismiss();
                                progressDialog = null;
                                DialogFactory.showCustomDialog(context, R.string.vpn_hint,
                                        R.string.vpn_server_error);
                            }
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, Throwable throwable,
                                JSONObject errorResponse) {
                            super.onFailure(statusCode, headers, throwable, errorResponse);
                            if (progressDialog != null) {
                                progressDialog.dismiss();
                                progressDialog = null;
                                DialogFactory.showCustomDialog(context, R.string.vpn_hint, R.string.vpn_timeout);
                            }
                        }

                        @Override
                        public void onSuccess(int statusCode, Header[] headers, JSONObject jObj) {
                            if (progressDialog != null) {
                                progressDialog.dismiss();
                                progressDialog = null;
                            }
                            if (statusCode == 200) {
                                // With a null handler, a 200 reply does nothing further: no
                                // message is sent and the unread flag stays as it was.
                                if (handler != null) {
                                    Message msg = handler.obtainMessage();
                                    msg.what = what;
                                    // The whole reply object becomes the message payload; this
                                    // class reads none of its fields.
                                    msg.obj = jObj;
                                    handler.sendMessage(msg);
                                    FeedbackStore fbStore = new FeedbackStore(context);
                                    // The case is marked read once the message is queued, whatever
                                    // the reply contains, so an empty conversation also clears the
                                    // flag.
                                    fbStore.updateUnread(caseId, 0);
                                }
                            }
                        }

                        @Override
                        public void onUserException(Throwable t) {
                            super.onUserException(t);
                            if (progressDialog != null) {
                                progressDialog.dismiss();
                                progressDialog = null;
                                DialogFactory.showCustomDialog(context, R.string.vpn_hint,
                                        R.string.vpn_server_error);
                            }
                        }
                    });
        } catch (java.nio.charset.UnsupportedCharsetException e) {
            // Only reached before post, so no request was sent; the finally block below still
            // clears the shared dialog field.
            ErrorReporter.report(context, 153);
        } catch (JSONException e) {
            ErrorReporter.report(context, 153);
        } finally {
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
        }
    }

}

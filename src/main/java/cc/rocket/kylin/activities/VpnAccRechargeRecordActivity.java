/*
 * Lists the account's recharge history fetched from the server, with a hint text that doubles as a
 * retry button. onCreate sets up the views and, when a network is available, calls
 * AccessRequest.fetchRecords with the handler. The handler parses the JSONArray it receives into
 * RechargeRecord objects and either fills the ListView through RecordAdapter or shows a hint. The
 * loading flag is set when a request goes out and cleared on every handler message. It keeps the
 * hint from starting a second request while one is pending.
 */
package cc.rocket.kylin.activities;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cc.rocket.kylin.R;
import cc.rocket.kylin.access.AccessRequest;
import cc.rocket.kylin.access.AppConfig;
import cc.rocket.kylin.views.DialogFactory;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * this class is for  accrechargerecord feature interface
 */
public class VpnAccRechargeRecordActivity extends VpnStatusActivity {
    /**
     * These are the what values the handler switches on: 1 carries a JSONArray in obj, and for 2
     * obj is not read.
     */
    private final int MSG_RECORDS_LOADED = 1;
    private final int MSG_LOAD_FAILED = 2;
    /**
     * Stays true from the moment a fetch is sent until the handler receives any message; only the
     * hint's click listener checks it.
     */
    private boolean loading = false;
    private ListView recordList;
    private TextView errorHint;
    private LinearLayout recordLayout;


    /**
     * Each field is read with getString, so a missing key throws. A JSONException gives null,
     * which the handler shows as a failed load.
     */
    private ArrayList<RechargeRecord> parseRecords(JSONArray array) {
        // Records keep the array's order, so row i of the list shows element i of the response.
        ArrayList<RechargeRecord> records = new ArrayList<RechargeRecord>();
        try {
            // An empty array yields an empty list, which the handler treats as no records rather
            // than as a failure.
            for (int i = 0; i < array.length(); i++) {
                JSONObject obj = array.getJSONObject(i);
                RechargeRecord record = new RechargeRecord();
                record.date = obj.getString("date");
                record.time = obj.getString("time");
                record.price = obj.getString("price");
                record.rechargeType = obj.getString("rechargetype");
                record.planName = obj.getString("planname");
                records.add(record);
            }
        } catch (JSONException e) {
            return null;
        }
        return records;
    }

    Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Clearing loading first means every reply, success or failure, lets the hint start a
            // new fetch.
            loading = false;
            switch (msg.what) {
                case MSG_RECORDS_LOADED:
                    // Views are shown before parsing; if parsing fails, the failure branch hides
                    // them again.
                    recordList.setVisibility(View.VISIBLE);
                    recordLayout.setVisibility(View.VISIBLE);
                    errorHint.setVisibility(View.GONE);
                    ArrayList<RechargeRecord> records = parseRecords(((JSONArray) msg.obj));
                    if (records == null) {
                        // The failure case runs directly inside this call rather than being
                        // posted, so the error view appears at once; loading is already false.
                        handleMessage(obtainMessage(MSG_LOAD_FAILED));
                        break;
                    }
                    if (records.size() > 0) {
                        RecordAdapter adapter = new RecordAdapter(records, VpnAccRechargeRecordActivity.this);
                        recordList.setAdapter(adapter);
                    } else {
                        // With zero records the list is hidden and the hint shows the zero-records
                        // text. If no network is available at this moment, the network message
                        // replaces it.
                        errorHint.setVisibility(View.VISIBLE);
                        recordList.setVisibility(View.INVISIBLE);
                        recordLayout.setVisibility(View.INVISIBLE);
                        errorHint.setText(R.string.vpn_rechargerecordlist_zero);
                        if (!AppConfig.isNetworkAvailable(VpnAccRechargeRecordActivity.this)) {
                            errorHint.setText(R.string.vpn_check_network);
                        }
                    }
                    break;
                case MSG_LOAD_FAILED:
                    errorHint.setVisibility(View.VISIBLE);
                    recordList.setVisibility(View.INVISIBLE);
                    recordLayout.setVisibility(View.INVISIBLE);
                    errorHint.setText(R.string.vpn_rechargerecordlist_failed);
                    // When the device is offline now, the network message replaces the generic
                    // failure text.
                    if (!AppConfig.isNetworkAvailable(VpnAccRechargeRecordActivity.this)) {
                        errorHint.setText(R.string.vpn_check_network);
                    }
                    // The icon appears only in this failure state and the offline start; a new
                    // fetch clears it with showErrorIcon(false).
                    showErrorIcon(true);
                    break;

            }
        }
    };

    private void showErrorIcon(boolean show) {
        if (show) {
            // A fresh drawable is loaded and given explicit square bounds, because
            // setCompoundDrawables draws a drawable only within bounds already set on it. The
            // second slot places it above the text.
            Drawable errorDrawable = getResources().getDrawable(R.drawable.update);
            int size = (int) getResources().getDimension(R.dimen.vpn_update_icon);
            errorDrawable.setBounds(0, 0, size, size);
            errorHint.setCompoundDrawables(null, errorDrawable, null, null);
            return;
        }
        // Clearing all four slots removes the icon while a request is in flight.
        errorHint.setCompoundDrawables(null, null, null, null);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.vpnaccrechargerecord);

        initToolbar();

        ((ImageButton) findViewById(R.id.actionbar_back)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        TextView title = (TextView) findViewById(R.id.actionbar_title);
        title.setText(R.string.vpn_recharge_record);

        recordList = (ListView) findViewById(R.id.vpnrechargerecord_listview);
        errorHint = (TextView) findViewById(R.id.vpnrechargerecord_error_hint);
        recordLayout = (LinearLayout) findViewById(R.id.vpnrechargerecord_layout);

        // Index 1 is the top drawable declared on the hint in the layout. It is resized to a
        // vpn_update_icon square, and the padding of 40 is in pixels.
        Drawable errorDrawable = errorHint.getCompoundDrawables()[1];
        int size = (int) getResources().getDimension(R.dimen.vpn_update_icon);
        errorDrawable.setBounds(0, 0, size, size);
        errorHint.setCompoundDrawables(null, errorDrawable, null, null);
        errorHint.setCompoundDrawablePadding(40);

        // Online: the hint is emptied and the icon hidden before the request goes out. Offline:
        // nothing is sent and the hint shows the network message with the icon, ready to be
        // tapped.
        if (AppConfig.isNetworkAvailable(VpnAccRechargeRecordActivity.this)) {
            errorHint.setText(null);
            showErrorIcon(false);
            AccessRequest request = new AccessRequest(VpnAccRechargeRecordActivity.this);
            request.fetchRecords(handler, true);
            loading = true;
        } else {
            errorHint.setVisibility(View.VISIBLE);
            recordList.setVisibility(View.INVISIBLE);
            recordLayout.setVisibility(View.INVISIBLE);
            errorHint.setText(R.string.vpn_check_network);
            showErrorIcon(true);
        }


        errorHint.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap while a request is pending sends nothing. This check and the network check
                // below are independent, so an offline tap shows the dialog whether or not a load
                // is pending.
                if (!loading) {
                    if (AppConfig.isNetworkAvailable(VpnAccRechargeRecordActivity.this)) {
                        loading = true;
                        errorHint.setText(null);
                        showErrorIcon(false);
                        AccessRequest request = new AccessRequest(VpnAccRechargeRecordActivity.this);
                        request.fetchRecords(handler, true);
                    }
                }
                if (!AppConfig.isNetworkAvailable(VpnAccRechargeRecordActivity.this)) {

                    DialogFactory.showCustomDialog(VpnAccRechargeRecordActivity.this, R.string.vpn_hint, R.string.vpn_check_network);

                }

            }

        });

    }

    private class RecordAdapter extends BaseAdapter {
        private Context context;
        private ArrayList<RechargeRecord> records;

        public RecordAdapter(ArrayList<RechargeRecord> records, Context context) {
            this.records = records;
            this.context = context;
        }

        @Override
        public int getCount() {
            // Counts the list passed in; the handler builds an adapter only when there is at least
            // one record.
            return records.size();
        }

        @Override
        public Object getItem(int position) {
            return records.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // Inflates a row from vpnrechargerecord_listitem and copies the five string fields of
            // the record at this position into it.
            View view = LayoutInflater.from(context).inflate(R.layout.vpnrechargerecord_listitem, null);
            TextView dateText = view.findViewById(R.id.vpnrechargerecord_date);
            TextView timeText = view.findViewById(R.id.vpnrechargerecord_time);
            TextView rechargeTypeText = view.findViewById(R.id.vpnrechargerecord_rechargetype);
            TextView priceText = view.findViewById(R.id.vpnrechargerecord_price);
            TextView planNameText = view.findViewById(R.id.vpnrechargerecord_planname);


            RechargeRecord record = (RechargeRecord) getItem(position);
            dateText.setText(record.date);
            timeText.setText(record.time);
            rechargeTypeText.setText(record.rechargeType);
            priceText.setText(record.price);
            planNameText.setText(record.planName);
            return view;
        }
    }

    /**
     * Holds one parsed element of the response; each field is the raw string read from the JSON
     * key of matching name (rechargetype and planname for the last two).
     */
    private class RechargeRecord {
        public String time;
        public String date;
        public String rechargeType;
        public String price;
        public String planName;
    }
}

/*
 * Runs the stamp card screen, loading the card from the server, collecting stamps by beacon
 * detection or by a typed code, and refreshing the card after each attempt. performLoadData hands
 * loadDataCallBack to DataHelper, which fills the card views and starts a Bluetooth LE scan. The
 * scan callbacks store the ids of the most recent matching beacon under mBluetoothExecSync. A tap
 * on a stamp starts BluetoothExecAsyncTask, which polls for that beacon and checks it against the
 * server's beacon list. On a match it submits through addStampCallBack, and without one it opens a
 * code-entry dialog. onResume reloads the card, onPause stops the scan, and several steps wait on
 * attachingActivityLock until onAttach has run.
 */
package jp.co.melsalor.salonapps.fragment;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.annotation.RequiresApi;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import jp.co.melsalor.salonapps.R;
import jp.co.melsalor.salonapps.activity.FunctionActivity;
import jp.co.melsalor.salonapps.application.MisepuriApplication;
import jp.co.melsalor.salonapps.common.CallBack;
import jp.co.melsalor.salonapps.common.DataHelper;
import jp.co.melsalor.salonapps.common.HttpHelper;
import jp.co.melsalor.salonapps.common.NetworkCheck;
import jp.co.melsalor.salonapps.controller.StampViewController;
import jp.co.melsalor.salonapps.model.BeaconInfo;
import jp.co.melsalor.salonapps.model.Stamp;
import jp.co.melsalor.salonapps.view.EditTextDialog;
import jp.co.melsalor.salonapps.view.OkDialog;
import jp.co.melsalor.salonapps.view.YesNoDialog;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the state shared by the load and add callbacks, the scan callbacks and the tap task, so
 * each field below is written in one stage and read in another.
 */
public class StampFragment extends BaseFragment {

    /**
     * Two alternative containers: end() shows stampEnable when a card status was loaded and shows
     * stampDisable when it was not or when offline.
     */
    private View stampEnable, stampDisable;
    private Handler mHandler = new Handler();
    private TextView mCondition, mStampLimit;
    private Activity mActivity;
    private StampViewController mStampViewController;
    // onAttach()で通知されるまで待機するためのロック
    private final Object attachingActivityLock = new Object();
    /**
     * Set to true only in onAttach and not cleared anywhere in this class, so once the fragment
     * has attached, every wait loop on attachingActivityLock passes immediately.
     */
    private boolean isActivityAttached = false;
    // 押した場所
    private int mPosition;
    /**
     * couponId comes from the load response's "id" and is sent back as coupon_id; isDueDate equal
     * to 1 is the only case in which the expiry line can be shown.
     */
    private int couponId, isDueDate;
    /**
     * Sent as coupon_code: it is set to "beacon_stamp" on the beacon path, or to whatever the user
     * typed in the code dialog.
     */
    private String stampCode;
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * True while the scan callbacks hold beacon ids that getBeaconInfo has not yet consumed; it is
     * read and written under mBluetoothExecSync except when a tap clears it.
     */
    private boolean isBluetoothExecuted = false;
    private Object mBluetoothExecSync = new Object();
    /**
     * Ids of the last matching beacon. They stay empty until a scan finds one and are sent to the
     * server with every stamp request, including code-entry ones.
     */
    private String mUuid = "";
    private String mMajor = "";
    /**
     * Created in onCreate only on Lollipop and above; below that the legacy callback is used, and
     * below Jelly Bean MR2 neither exists and no scan is started.
     */
    @RequiresApi(android.os.Build.VERSION_CODES.LOLLIPOP)
    private ScanCallback scanCallback;
    @RequiresApi(android.os.Build.VERSION_CODES.JELLY_BEAN_MR2)
    private BluetoothAdapter.LeScanCallback legacyScanCallback;
    private String mMinor = "";
    private boolean error204Flag;

    /**
     * Loads the card detail; the fields set in doWork are read back in end, so a failed or skipped
     * request leaves the previous load's values in place.
     */
    private CallBack loadDataCallBack = new CallBack() {

        // True only when the first stamp entry has a date that is non-empty and not the literal
        // text "null".
        private boolean isStamped;
        private List<Stamp> stampList;
        private String condition, limit, status;

        @Override
        public void start() {
            showProgressDialog();
        }

        @Override
        public void doWork() {

            // The device's ANDROID_ID identifies this installation to the server in both requests.
            String androidId = Settings.Secure.getString(mActivity.getContentResolver(),
                    Settings.Secure.ANDROID_ID);

            List<NameValuePair> nameValuePairs = new ArrayList<>();
            nameValuePairs.add(new BasicNameValuePair("method", "post"));
            nameValuePairs.add(new BasicNameValuePair("format", "json"));
            nameValuePairs.add(new BasicNameValuePair("device_id", androidId));
            nameValuePairs.add(new BasicNameValuePair("app_id", getResources().getString(R.string.app_id)));
            Log.d("request", "GET_STAMP_DETAIL : " + nameValuePairs.toString());
            String response = HttpHelper.getData("http://stamp-service.example/index.php/services/coupon/getDetailCouponStamp", nameValuePairs);
            Log.d("response", "GET_STAMP_DETAIL : " + response);
            // A null response returns without changing anything, so on the first load status stays
            // null and end() shows the disabled view.
            if (response == null) {
                return;
            }

            try {
                JSONObject responseObject = new JSONObject(response);
                String errorCode = responseObject.getString("error_code");
                if (errorCode == null) {
                    return;
                } else if (errorCode.equals("200") && isAdded()) {
                    Gson gson = new Gson();
                    JSONObject detailObject = responseObject.getJSONObject("data");
                    mStampNum = detailObject.getInt("stamp_num");
                    condition = detailObject.getString("stamp_condition");
                    limit = detailObject.getString("limit_date");
                    isDueDate = detailObject.getInt("is_due_date");
                    // Drops everything from the last space onward and turns hyphens into slashes,
                    // so a date-time value keeps only its date part in slash form; a value without
                    // a space only has its hyphens replaced.
                    if (limit != null && !limit.isEmpty()) {
                        int timeIndex = limit.lastIndexOf(" ");
                        if (timeIndex >= 0) {
                            limit = limit.substring(0, timeIndex);
                        }
                        limit = limit.replace("-", "/");
                    }
                    couponId = detailObject.getInt("id");

                    status = detailObject.getString("status");

                    // Gson maps the stamp_date_set array onto Stamp objects; the stamp view
                    // controller draws the card from this list.
                    stampList = gson.fromJson(
                            detailObject.getJSONArray("stamp_date_set").toString(),
                    new TypeToken<ArrayList<Stamp>>() {
                    }.getType());

                    JSONArray devices = detailObject.getJSONArray("stamp_devices");

                    // Replaces the accepted-beacon list with the server's stamp_devices;
                    // BluetoothExecAsyncTask matches scanned ids only against this list.
                    listBeacons = gson.fromJson(
                            devices.toString(),
                            new TypeToken<ArrayList<BeaconInfo>>() {
                            }.getType());

                    isStamped = false;
                    if (stampList != null && stampList.size() > 0) {
                        String timeStamp = stampList.get(0).getDate_set();
                        if (timeStamp != null && !timeStamp.isEmpty()) {
                            if (!timeStamp.equals("null")) {
                                isStamped = true;
                            }
                        }
                    }

                    MisepuriApplication app = (MisepuriApplication) getActivity().getApplication();
                    // The scan starts after each successful load, and onResume reloads every time
                    // the screen returns, so the scan pairs with the stop in onPause.
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                        app.startScanBLE(scanCallback);
                    } else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
                        app.startLegacyScanBLE(legacyScanCallback);
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void end() {
            // The enabled view needs both a live network and a loaded status; otherwise the
            // disabled view is shown.
            if (NetworkCheck.isNetworkConnected(mActivity, true)) {
                if (status != null) {
                    stampEnable.setVisibility(View.VISIBLE);
                    stampDisable.setVisibility(View.GONE);
                    if (stampList != null) {
                        mStampViewController.updateView(stampList, mStampNum);
                    }
                    mCondition.setText(condition);
                    // The expiry line is shown only when isDueDate is 1 and limit is non-empty and
                    // not "null". Even then limitBase becomes visible only if isStamped; otherwise
                    // its visibility is left as it was.
                    if (isDueDate == 1) {
                        if (limit != null && !limit.isEmpty()) {
                            if (!limit.equals("null")) {
                                mStampLimit.setText("現在の有効期限:" + limit);
                                if (isStamped) {
                                    limitBase.setVisibility(View.VISIBLE);
                                }
                            } else {
                                limitBase.setVisibility(View.GONE);
                            }
                        } else {
                            limitBase.setVisibility(View.GONE);
                        }
                    } else {
                        limitBase.setVisibility(View.GONE);
                    }
                } else {
                    stampEnable.setVisibility(View.GONE);
                    stampDisable.setVisibility(View.VISIBLE);
                }
            } else {
                stampEnable.setVisibility(View.GONE);
                stampDisable.setVisibility(View.VISIBLE);
            }

            // The progress dialog is closed on every path, after the views are updated.
            dismissProgressDialog();
        }
    };

    /**
     * mSelectedNum is how many stamps the tap asks for; mStampNum is the card size from the
     * server; mCollectedNum is the collected count reported by the tap.
     */
    private int mSelectedNum, mStampNum, mCollectedNum;
    /**
     * Sends one stamp request, then shows a coupon dialog, an error dialog or a reload, depending
     * on coupon_count and error_code.
     */
    private CallBack addStampCallBack = new CallBack() {

        private String errorCode;
        private int couponNum;

        @Override
        public void start() {
            showProgressDialog();
        }

        @Override
        public void doWork() {
            // Blocks until onAttach has run so that mActivity and resources are usable. After the
            // first attach the flag stays true and the loop is skipped.
            synchronized (attachingActivityLock) {
                while (isActivityAttached == false) {
                    try {
                        attachingActivityLock.wait();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
            // Reset before each request, so a null response or a parse failure reaches end() with
            // a null code and zero coupons, which leads to the reload branch.
            errorCode = null;
            couponNum = 0;

            String androidId = Settings.Secure.getString(mActivity.getContentResolver(),
                    Settings.Secure.ANDROID_ID);

            List<NameValuePair> nameValuePairs = new ArrayList<>();
            nameValuePairs.add(new BasicNameValuePair("method", "post"));
            nameValuePairs.add(new BasicNameValuePair("format", "json"));
            nameValuePairs.add(new BasicNameValuePair("device_id", androidId));
            nameValuePairs.add(new BasicNameValuePair("app_id", getResources().getString(R.string.app_id)));
            nameValuePairs.add(new BasicNameValuePair("coupon_id", couponId + ""));
            // amount carries the tapped count, for example 3 when the user chose three stamps.
            nameValuePairs.add(new BasicNameValuePair("amount", String.valueOf(mSelectedNum)));
            nameValuePairs.add(new BasicNameValuePair("coupon_code", stampCode));
            // Beacon ids are sent even on the code path, and are empty strings if no beacon was
            // ever seen.
            nameValuePairs.add(new BasicNameValuePair("uuid", mUuid));
            nameValuePairs.add(new BasicNameValuePair("major", mMajor));
            nameValuePairs.add(new BasicNameValuePair("minor", mMinor));
            Log.d("request", "ADD_STAMP : " + nameValuePairs.toString());
            String response = HttpHelper.getData("http://stamp-service.example/index.php/services/coupon/setStamp", nameValuePairs);
            Log.d("response", "ADD_STAMP : " + response);
            if (response == null) {
                return;
            }

            try {
                JSONObject responseObject = new JSONObject(response);
                errorCode = responseObject.getString("error_code");
                if (errorCode == null) {
                    return;
                } else if (errorCode.equals("200")) {
                    JSONObject detailObject = responseObject.getJSONObject("data");
                    // coupon_count is read only on code "200"; any value above zero triggers the
                    // coupon dialog in end().
                    couponNum = detailObject.getInt("coupon_count");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void end() {
            dismissProgressDialog();
            // Returns early when the fragment is detached, because the dialogs below need
            // getString and an attached activity.
            if (!isAdded()) {
                return;
            }

            // When coupons were earned, the positive button switches FunctionActivity to tab "3".
            // A reload still follows when the code is not one of the error codes below.
            if (couponNum > 0) {
                synchronized (attachingActivityLock) {
                    while (isActivityAttached == false) {
                        try {
                            attachingActivityLock.wait();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }

                new YesNoDialog(mActivity).setTitleVisibility(false).setContent(getString(R.string.get_coupon, couponNum)).
                setPositiveButton("確認する", new YesNoDialog.OnClickListener() {

                    @Override
                    public void onClick() {
                        ((FunctionActivity) mActivity).performTabClick("3");
                    }
                }).setNegativeButton("キャンセル", null).show();
            }

            // Codes 201, 202 and 204 show the wrong-code message and code 205 shows the wrong-day
            // message. Every other code, including "200" and null, reloads the card.
            if ("201".equals(errorCode) || "202".equals(errorCode) || "204".equals(errorCode)) {
                synchronized (attachingActivityLock) {
                    while (isActivityAttached == false) {
                        try {
                            attachingActivityLock.wait();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
                new OkDialog(mActivity).setTitleVisibility(false).setContent(getString(R.string.stamp_input_wrong_code)).setButton("OK", null).show();
            } else if ("205".equals(errorCode)) {
                synchronized (attachingActivityLock) {
                    while (isActivityAttached == false) {
                        try {
                            attachingActivityLock.wait();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
                new OkDialog(mActivity).setTitleVisibility(false).setContent(getString(R.string.stamp_input_wrong_day)).setButton("OK", null).show();
            } else {
                // The reload refreshes the stamp count and dates shown after a submission.
                performLoadData();
            }
        }
    };
    private View limitBase;
    /**
     * Starts empty, so no beacon can match before the first successful load.
     */
    private ArrayList<BeaconInfo> listBeacons = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // mActivity is captured here and used by all callbacks and dialogs instead of calling
        // getActivity() again.
        mActivity = getActivity();

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            scanCallback = new ScanCallback() {
                @Override
                public void onScanResult(int callbackType, ScanResult result) {
                    // The raw scan record is parsed into BeaconInfo; only records for which
                    // isMisepuriBeacon returns true are kept.
                    BeaconInfo data = new BeaconInfo(result.getScanRecord().getBytes());
                    if (data.isMisepuriBeacon()) {
                        Log.d("data", data.getUuid());
                        // All three ids and the flag are written together under the lock, so
                        // getBeaconInfo never returns ids from two different beacons.
                        synchronized(mBluetoothExecSync) {
                            mUuid = data.getUuid();
                            mMajor = data.getMajor();
                            mMinor = data.getMinor();
                            isBluetoothExecuted = true;
                        }
                    }
                }

                // Batch results and scan failures are passed to the base class only and store
                // nothing.
                @Override
                public void onBatchScanResults(List<ScanResult> results) {
                    super.onBatchScanResults(results);
                }

                @Override
                public void onScanFailed(int errorCode) {
                    super.onScanFailed(errorCode);
                }
            };
        } else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
            // Same handling as the Lollipop callback, but for the pre-Lollipop scan API, which
            // delivers the raw record bytes directly.
            legacyScanCallback =new BluetoothAdapter.LeScanCallback() {

                @Override
                public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {
                    BeaconInfo data = new BeaconInfo(scanRecord);
                    if (data.isMisepuriBeacon()) {
                        Log.d("data", data.getUuid());
                        synchronized(mBluetoothExecSync) {
                            mUuid = data.getUuid();
                            mMajor = data.getMajor();
                            mMinor = data.getMinor();
                            isBluetoothExecuted = true;
                        }
                    }
                }
            };
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_stamp, container, false);

        stampEnable = view.findViewById(R.id.stampEnable);
        stampDisable = view.findViewById(R.id.stampDisable);
        LinearLayout stampContents = view.findViewById(R.id.stampContents);
        mCondition = view.findViewById(R.id.stampCondition);
        mStampLimit = view.findViewById(R.id.stampLimit);
        limitBase = view.findViewById(R.id.limitBase);

        mStampViewController = new StampViewController(mActivity, stampContents);
        // Each tap records the request, clears any earlier detection so that only a beacon
        // reported after the tap counts, and starts a fresh task; the position argument is not
        // read by doInBackground.
        mStampViewController.setOnItemClickListener(new StampViewController.OnItemClickListener() {

            @Override
            public void onItemClick(int collectedNum, int position, int selectedNum) {

                mCollectedNum = collectedNum;
                mPosition = position;
                mSelectedNum = selectedNum;
                isBluetoothExecuted = false;
                new BluetoothExecAsyncTask().execute(position);
            }
        });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads the card each time the screen resumes, which also restarts the beacon scan.
        if (isAdded()) {
            ((FunctionActivity) mActivity).resetBarPosition();
            performLoadData();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // notifyAll wakes every thread blocked in the wait loops on this lock.
        synchronized (attachingActivityLock) {
            isActivityAttached = true;
            attachingActivityLock.notifyAll();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops whichever scan callback doWork started, using the same API-level split.
        MisepuriApplication app = (MisepuriApplication) getActivity().getApplication();
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            app.stopScanBLE(scanCallback);
        } else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
            app.stopLegacyScanBLE(legacyScanCallback);
        }
    }

    private void performLoadData() {
        DataHelper task = new DataHelper(getActivity(), loadDataCallBack);
        task.execute();
    }

    private void performAddStamp() {
        // Does nothing when the fragment is detached or offline, so no stamp is sent and no dialog
        // follows.
        if (!isAdded() || !NetworkCheck.isNetworkConnected(mActivity, true)) {
            return;
        }
        DataHelper task = new DataHelper(getActivity(), addStampCallBack);
        task.execute();
    }


    /**
     * Returns a copy of the latest beacon ids and consumes the flag, so each detection is used at
     * most once; returns null when nothing new has arrived since the last call.
     */
    private BeaconInfo getBeaconInfo() {

        synchronized(mBluetoothExecSync) {
            if(isBluetoothExecuted) {
                BeaconInfo data = new BeaconInfo();
                data.setUuid(mUuid);
                data.setMajor(mMajor);
                data.setMinor(mMinor);
                isBluetoothExecuted = false;
                return data;
            }
        }
        return null;
    }

    /**
     * Returns 1 when the beacon path has taken over the request and 0 when onPostExecute must fall
     * back to the code-entry dialog.
     */
    private class BluetoothExecAsyncTask extends AsyncTask<Integer, Void, Integer > {

        private BeaconInfo beacon = null;

        @Override
        protected void onPreExecute() {
            showProgressDialog();
        }

        @Override
        protected Integer  doInBackground(Integer... params) {

            // ひとまずsleep(500)
            long start = System.currentTimeMillis();
            // Spins for about 500 ms before polling, giving the scan time to report a beacon after
            // the flag was cleared.
            while (System.currentTimeMillis() - start <= 500) {
            }
            beacon = null;
            // Polls up to four times, 500 ms apart, only when the application reports the beacon
            // service as connected. A beacon found on the second poll ends the wait about 1.5 s
            // after the start; with none found, the wait lasts about 2.5 s.
            if (((MisepuriApplication) mActivity.getApplication()).isBeaconServiceConnected) {
                for (int idx = 0; idx < 4; idx++) {
                    try {
                        Thread.sleep(500);
                        beacon = getBeaconInfo();
                        if (beacon != null) {
                            break;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            // A beacon counts only while the card is not full. For example, with 10 slots and 10
            // collected, the task returns 0 and the code dialog appears instead.
            if (beacon != null && mCollectedNum < mStampNum) {
                boolean isSuccess = false;
                for (int idx = 0; idx < listBeacons.size(); idx ++) {
                    // uuid, major and minor must all equal those of a server-listed beacon; the
                    // loop keeps going after a hit, which does not change the result.
                    if (listBeacons.get(idx).getUuid().compareTo(beacon.getUuid()) == 0 &&
                            listBeacons.get(idx).getMajor().compareTo(beacon.getMajor()) == 0 &&
                            listBeacons.get(idx).getMinor().compareTo(beacon.getMinor()) == 0) {
                        isSuccess = true;
                    }
                }
                if (isSuccess) {
                    // One stamp is submitted at once, while several stamps first ask for
                    // confirmation. Both paths go through mHandler so that the dialog and the
                    // request start on the handler's looper rather than on this background thread.
                    if (mSelectedNum == 1) {
                        stampCode = "beacon_stamp";
                        mHandler.post(new Runnable() {

                            @Override
                            public void run() {
                                performAddStamp();
                            }
                        });

                    } else {
                        Crashlytics.log("StampFragment : beacon_stamp_YesNoDialog");
                        mHandler.post(new Runnable() {

                            @Override
                            public void run() {
                                new YesNoDialog(mActivity).setTitleVisibility(false).setContent("スタンプを" + mSelectedNum + "個押します\nよろしいですか?").setNegativeButton("キャンセル", null).setPositiveButton("OK", new YesNoDialog.OnClickListener() {

                                    @Override
                                    public void onClick() {
                                        stampCode = "beacon_stamp";
                                        performAddStamp();
                                    }
                                }).show();
                            }
                        });
                    }
                    // Returns 1 as soon as the beacon matched, even if the user later cancels the
                    // confirmation, so the code dialog is not shown.
                    return 1;
                }
            }
            return 0;
        }
        @Override
        protected void onPostExecute(Integer result) {
            dismissProgressDialog();

            // When offline, nothing further is shown after the progress dialog closes.
            if (!NetworkCheck.isNetworkConnected(mActivity, true)) {
                return;
            }
            Crashlytics.log("StampFragment : stamp_CertificationDialog");

            if (result == 1 || !isAdded()) {
                return;
            }

            synchronized (attachingActivityLock) {
                while (isActivityAttached == false) {
                    try {
                        attachingActivityLock.wait();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }

            // The fallback asks for a numeric code. Confirming stores the input as stampCode and
            // submits it along with whatever beacon ids were last stored.
            new EditTextDialog(mActivity).setTitle(getString(R.string.stamp_dialog_title)).setContent(getString(R.string.stamp_dialog_content_stamp_no_limit, mSelectedNum)).setInputType(InputType.TYPE_CLASS_NUMBER).setPositiveButton("認証", new EditTextDialog.OnClickListener() {

                @Override
                public void onClick(Object editText, String input) {
                    stampCode = input;
                    synchronized (attachingActivityLock) {
                        while (isActivityAttached == false) {
                            try {
                                attachingActivityLock.wait();
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    performAddStamp();
                }
            }).setNegativeButton("キャンセル", null).show();
        }
    }
}

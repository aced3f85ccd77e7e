/*
 * Test screen that drives location features from buttons: one-shot and repeated fixes through
 * LocationClient, the distance between two typed coordinates, listeners on
 * NetworkLocationProvider, location report tasks, an image upload and a Wi-Fi scan dump. onCreate
 * binds the views and routes every button to onClick, which branches on the view id. Each
 * LocationClient reports back through onLocation, which only logs and toasts. Clients and
 * listeners created by clicks pile up in startedClients and requestListeners. onDestroy walks both
 * lists to stop and unregister them before calling super.
 */
package com.melvetor.bg.activity;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;

import frame.capture.BitmapUtil;
import com.melvetor.bg.helper.upload.UploadImageFileReq;
import com.melvetor.bg.helper.upload.UploadImageFileResp;
import com.melvetor.bg.location.LocationCallback;
import com.melvetor.bg.location.LocationClient;
import com.melvetor.bg.location.LocationClientOption;
import com.melvetor.bg.location.LocationUtil;
import com.melvetor.bg.location.report.LocationReportMetricHolder;
import com.melvetor.bg.location.report.model.TaskMeta;
import com.melvetor.bg.mbasic.logger.Log;
import com.melvetor.bg.uicontroller.activity.BaseActivity;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

import app.debug.DebugHelper;
import app.location2.NetworkLocationProvider;
import app.toast.ToastUtil;
import app.upload.UploadManager;
import app.wifi.WifiScanManager;
import app.auth.AccountManager;

import xmg.mobilebase.arch.quickcall.QuickHttpResult;

import xmg.mobilebase.putils.NumberUtils;

public class TestLocationActivity extends BaseActivity implements View.OnClickListener, LocationCallback {
    private Spinner modeSpinner;
    private EditText intervalEdit;
    private EditText trackSceneEdit;
    private EditText coord1Edit;
    private EditText coord2Edit;
    private TextView statusText;
    private EditText taskIdEdit;
    private Switch debugSwitch;

    private final String logTag = "TestLocationActivity";

    /**
     * Filled only by the two location buttons; one press of the once button adds five entries, one
     * press of the continue button adds one.
     */
    private final List<LocationClient> startedClients = new ArrayList<>();
    /**
     * Holds every listener registered with NetworkLocationProvider, so onDestroy can remove
     * exactly the same instances.
     */
    private final List<LocationListener> requestListeners = new ArrayList<>();

    /**
     * Reads both coordinate fields and shows two distances. The first compares the first point
     * converted with gcjToWgs against the second point as typed. The second compares the first
     * point as typed against the second point converted with toGcj. Returns with no message if
     * either field fails parseLatLng, for example when it is empty or has no comma.
     */
    private void calcDistance() {
        Pair<Double, Double> pos1KeyLatLng = parseLatLng(coord1Edit.getText().toString());
        if (pos1KeyLatLng == null) {
            return;
        }
        Location pos1GcjLocation = LocationUtil.gcjToWgs(pos1KeyLatLng.first, pos1KeyLatLng.second);
        Pair<Double, Double> pos2 = parseLatLng(coord2Edit.getText().toString());
        if (pos2 == null) {
            return;
        }
        Location pos2GcjLocation = LocationUtil.toGcj(pos2.first, pos2.second);

        int gpsDistance = LocationUtil.distanceMeters(pos1GcjLocation.getLongitude(), pos1GcjLocation.getLatitude(), pos2.first, pos2.second);
        int gcjDistance = LocationUtil.distanceMeters(pos1KeyLatLng.first, pos1KeyLatLng.second, pos2GcjLocation.getLongitude(), pos2GcjLocation.getLatitude());
        ToastUtil.showToast("计算距离 gpsDistance=" + gpsDistance + ",gcjDistance=" + gcjDistance);
        Log.d(logTag, "test start_cal_distance gpsDistance = %s, gcjDistance = %s", gpsDistance, gcjDistance);
    }

    /**
     * Shared callback for every LocationClient started here, so fixes from several clients arrive
     * interleaved and nothing here tells which client produced a given one.
     */
    @Override
    public void onLocation(final com.melvetor.bg.location.Location location) {
        if (location == null) {
            Log.d(logTag, "location is null");
            ToastUtil.showToast("location is null");
        } else {
            Log.d(logTag, location.toString());
            ToastUtil.showToast(location.toString());
        }
    }

    /**
     * Dispatches on the clicked view's id; an id with no matching branch does nothing.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_once_location) {
            // Builds five options that all get the same mode; only the interval, trace id and
            // full-time flag differ among them.
            LocationClientOption opt = new LocationClientOption();
            LocationClientOption opt2 = new LocationClientOption();
            LocationClientOption opt3 = new LocationClientOption();
            LocationClientOption opt4 = new LocationClientOption();
            LocationClientOption opt5 = new LocationClientOption();
            // Spinner position 0 selects setOnceLocation and 1 selects setOnceLocationLatest; any
            // other position leaves both unset on every option.
            switch (modeSpinner.getSelectedItemPosition()) {
                case 0:
                    opt.setOnceLocation(true);
                    opt2.setOnceLocation(true);
                    opt3.setOnceLocation(true);
                    opt4.setOnceLocation(true);
                    opt5.setOnceLocation(true);
                    break;
                case 1:
                    opt.setOnceLocationLatest(true);
                    opt2.setOnceLocationLatest(true);
                    opt3.setOnceLocationLatest(true);
                    opt4.setOnceLocationLatest(true);
                    opt5.setOnceLocationLatest(true);
                    break;
            }
            // With interval text "1000", options one to three get 1000, option four 2000 and
            // option five 3000. Text that is not a whole number makes Long.parseLong throw
            // NumberFormatException. Trace ids and the full-time flag on option two are set only
            // inside this branch, so an empty field leaves them at their defaults.
            String intervalStr = intervalEdit.getText().toString().trim();
            if (!TextUtils.isEmpty(intervalStr)) {
                opt.setTimeInterval(Long.parseLong(intervalStr));
                opt2.setTimeInterval(Long.parseLong(intervalStr));
                opt3.setTimeInterval(Long.parseLong(intervalStr));
                opt4.setTimeInterval(Long.parseLong(intervalStr) * 2L);
                opt5.setTimeInterval(Long.parseLong(intervalStr) * 3L);
                opt2.setForceConsumerFullTime(true);
                opt.setTraceId("option1");
                opt2.setTraceId("option2");
                opt3.setTraceId("option3");
                opt4.setTraceId("option4");
                opt5.setTraceId("option5");
            }
            // The clients are kept in startedClients and stopped in onDestroy.
            LocationClient client = new LocationClient(this);
            // Each client gets its option and this activity as callback before start is called on
            // it.
            client.setOption(opt);
            LocationClient client2 = new LocationClient(this);
            client2.setOption(opt2);
            LocationClient client3 = new LocationClient(this);
            client3.setOption(opt3);
            LocationClient client4 = new LocationClient(this);
            client4.setOption(opt4);
            LocationClient client5 = new LocationClient(this);
            client5.setOption(opt5);
            client.addCallback(this);
            client2.addCallback(this);
            client3.addCallback(this);
            client4.addCallback(this);
            client5.addCallback(this);
            client.start();
            client2.start();
            client3.start();
            client4.start();
            client5.start();
            // Each press appends five more clients; clients from earlier presses are not stopped
            // here.
            startedClients.add(client);
            startedClients.add(client2);
            startedClients.add(client3);
            startedClients.add(client4);
            startedClients.add(client5);
        } else if (id == R.id.btn_continue_location) {
            // Same mode and interval handling as the branch above, applied to a single client
            // whose trace id is option1 when an interval is given.
            LocationClientOption opt = new LocationClientOption();
            switch (modeSpinner.getSelectedItemPosition()) {
                case 0:
                    opt.setOnceLocation(true);
                    break;
                case 1:
                    opt.setOnceLocationLatest(true);
                    break;
            }
            String intervalStr = intervalEdit.getText().toString().trim();
            if (!TextUtils.isEmpty(intervalStr)) {
                opt.setTimeInterval(Long.parseLong(intervalStr));
                opt.setTraceId("option1");
            }
            LocationClient client = new LocationClient(this);
            client.setOption(opt);
            client.addCallback(this);
            client.start();
            startedClients.add(client);
        } else if (id == R.id.btn_start_gps_orbit_location) {
            // this button has no action
        } else if (id == R.id.btn_start_cal_distance) {
            calcDistance();
        } else if (id == R.id.btn_start_location_by_request) {
            // Each press adds another listener until onDestroy removes them, so after repeated
            // presses every fix is logged once per listener.
            LocationListener listener = new LocationListener() {
                @Override
                public void onLocationChanged(@NonNull android.location.Location location) {
                    Log.d("GPSORBIT_PddLocationManager", "onLocationChanged:" + location);
                }
            };
            // Stored before registration so onDestroy can unregister this exact instance.
            requestListeners.add(listener);
            NetworkLocationProvider.getInstance().addLocationListener(listener);
        } else if (id == R.id.btn_get_location_status) {
            // Shows only whether LocationReportMetricHolder is reporting right now; the text is
            // replaced on each press.
            boolean result = LocationReportMetricHolder.getInstance().isReporting();
            statusText.setText("上报灰度状态:\n当前上报状态:" + result + "\n");
        } else if (id == R.id.btn_start_report_error_task) {
            // Error task: wid is fixed at 1 and the track scene comes from its edit text, with 1
            // passed to NumberUtils.parseInt as the second argument. initTask is called with false
            // before startErrorTask.
            TaskMeta meta = new TaskMeta();
            meta.setWid(1L);
            meta.setTrackScene(NumberUtils.parseInt(trackSceneEdit.getText().toString(), 1));
            LocationReportMetricHolder.getInstance().initTask(false, meta);
            LocationReportMetricHolder.getInstance().startErrorTask();
        } else if (id == R.id.btn_start_report_task) {
            // Normal task: the same meta setup as the error task, but the task id comes from its
            // field and wid from AccountManager's current warehouse, and initTask gets true before
            // startTask.
            TaskMeta meta = new TaskMeta();
            // Any Throwable from reading or setting the task id is swallowed, and the remaining
            // steps still run with whatever the meta holds.
            try {
                meta.setTaskId(taskIdEdit.getText().toString());
            } catch (Throwable e) {
                // ignored
            }
            meta.setWid(AccountManager.getInstance().getCurWarehouseId());
            meta.setTrackScene(NumberUtils.parseInt(trackSceneEdit.getText().toString(), 1));
            LocationReportMetricHolder.getInstance().initTask(true, meta);
            LocationReportMetricHolder.getInstance().startTask();
        } else if (id == R.id.btnUploadImage) {
            // Decodes a bundled drawable, encodes it as PNG bytes and uploads them asynchronously.
            // The toast shows true only when the response body is non-null and hasUrl returns
            // true.
            Bitmap bp = BitmapFactory.decodeResource(getResources(), R.drawable.f_bg__disco_ball);
            byte[] bytes = BitmapUtil.toPngBytes(bp);
            UploadImageFileReq req = UploadManager.newRequestBuilder().setFileBytes(bytes).buildImageRequest();
            new UploadManager().uploadImageAsync(req, new UploadManager.UploadCallback() {
                @Override
                public void onResponse(QuickHttpResult<UploadImageFileResp> response) {
                    ToastUtil.showToast("uploadImage=" + (response.getBody() != null && response.getBody().hasUrl()));
                }
            });
        } else if (id == R.id.btnScanWifi) {
            // Converts the scan results held by WifiScanManager into a list of maps and shows it
            // as JSON in a long toast.
            List<Map<String, Object>> result = LocationUtil.getWifiList(WifiScanManager.getInstance().getScanResults());
            ToastUtil.showLongToast(new Gson().toJson(result));
        }
    }

    /**
     * Binds the views and makes this activity the click handler for the ten buttons that onClick
     * branches on.
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test_location);
        this.modeSpinner = findViewById(R.id.sp_mode);
        this.intervalEdit = findViewById(R.id.edt_interval);
        this.trackSceneEdit = findViewById(R.id.edt_track_scene);
        this.coord1Edit = findViewById(R.id.edt_coord_1);
        this.coord2Edit = findViewById(R.id.edt_coord_2);
        this.statusText = findViewById(R.id.tv_status);
        findViewById(R.id.btn_get_location_status).setOnClickListener(this);
        findViewById(R.id.btn_start_cal_distance).setOnClickListener(this);
        findViewById(R.id.btn_continue_location).setOnClickListener(this);
        findViewById(R.id.btn_once_location).setOnClickListener(this);
        findViewById(R.id.btnUploadImage).setOnClickListener(this);
        findViewById(R.id.btn_start_report_error_task).setOnClickListener(this);
        findViewById(R.id.btn_start_report_task).setOnClickListener(this);
        findViewById(R.id.btn_start_gps_orbit_location).setOnClickListener(this);
        findViewById(R.id.btnScanWifi).setOnClickListener(this);
        findViewById(R.id.btn_start_location_by_request).setOnClickListener(this);
        taskIdEdit = findViewById(R.id.edt_task_id);
        debugSwitch = findViewById(R.id.swt_location_api_return);
        // The switch mirrors the DebugHelper flag: it is set from the flag here, and every toggle
        // writes the new value back.
        debugSwitch.setChecked(DebugHelper.isLocationApiReturnEnabled());
        debugSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                DebugHelper.setLocationApiReturn(isChecked);
            }
        });
    }

    /**
     * Splits text such as "31.2,121.5" at commas into Pair(31.2, 121.5). Null input, or any count
     * of parts other than two such as "1" or "1,2,3", gives null. A part that is not a number
     * makes Double.parseDouble throw NumberFormatException.
     */
    Pair<Double, Double> parseLatLng(String coordStr) {
        if (coordStr == null) {
            return null;
        }

        String[] coordYX = coordStr.split(",");
        if (coordYX == null || coordYX.length != 2) {
            return null;
        }

        Pair<Double, Double> result = new Pair<>(Double.parseDouble(coordYX[0]),
                Double.parseDouble(coordYX[1]));
        return result;
    }

    /**
     * Stops every started client and unregisters every listener, clearing both lists, before
     * super.onDestroy runs.
     */
    @Override
    protected void onDestroy() {
        for (LocationClient c : startedClients) {
            c.stop();
        }
        startedClients.clear();
        for (LocationListener l : requestListeners) {
            NetworkLocationProvider.getInstance().removeLocationListener(l);
        }
        requestListeners.clear();
        super.onDestroy();
    }
}

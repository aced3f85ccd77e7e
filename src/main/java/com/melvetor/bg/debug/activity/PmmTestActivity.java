/*
 * A debug screen whose buttons run monitoring tests: the crash, error and ANR buttons call
 * PapmTestHelper, three buttons create or clear CrashPoint files, and the rest send bursts of
 * click, custom-error and API reports. onCreate registers the activity as the click listener for
 * every test button, and onClick picks the action by comparing the clicked view's id. The title
 * bar's back button has its own handler, which closes the screen.
 */
package com.melvetor.bg.debug.activity;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.melvetor.bg.R;
import com.melvetor.bg.helper.network.DomainUrlProvider;
import com.melvetor.bg.helper.report.CmtvReportUtils;
import com.melvetor.bg.mbasic.domain.DomainApi;
import com.melvetor.bg.mbasic.domain.DomainType;
import com.melvetor.bg.mbasic.logger.Log;
import com.melvetor.bg.mbasic.moduleapi.ModuleApi;
import com.melvetor.bg.mbasic.report.ReportApi;
import com.melvetor.bg.uikit.widget.PTitleBar;

import app.apm.PapmTestHelper;
import crash.CrashPoint;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

public class PmmTestActivity extends AppCompatActivity implements View.OnClickListener {
    PTitleBar titleBar;
    /**
     * Sends one API report for the given path and IP with method POST and status 200. A random
     * boolean picks 3 or 1 for the fourth argument, so a burst of calls mixes both values. The
     * five timing values are always 100, 100, 100, 80 and 20.
     */
    void reportApi(String path, String ip) {
        Random rand = new Random();
        boolean isSuccess = rand.nextBoolean();
        ModuleApi.get(ReportApi.class).reportApiV2(
                path,
                "POST", 200,
                isSuccess ? 3: 1
                , ip,
                100L, 100L, 100L, 80L, 20L);
        Log.info("PmmTestActivity", "reportApi url=%s ip=%s", path, ip);
    }

    /**
     * Builds separate extras and tags maps that both hold pageUrl=pmmTestPage. It then reports
     * code 100022 with 10000 and a fixed message, passing null for the last two arguments.
     */
    void reportTestCustomError() {
        Map<String, String> tags = new HashMap<>();
        Map<String, String> extras = new HashMap<>();
        extras.put("pageUrl", "pmmTestPage");
        tags.put("pageUrl", "pmmTestPage");
        ModuleApi.get(ReportApi.class).reportCustomError(100022,
                10000, "测试上报",
                extras, tags,
                null, null);
        Log.info("PmmTestActivity", "reportCustomError ");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_papm_test);
        // Every test button shares this activity as its listener. Each id set here must also be
        // checked in onClick, or a tap does nothing.
        findViewById(R.id.btn_test_crash).setOnClickListener(this);
        findViewById(R.id.btn_test_error).setOnClickListener(this);
        findViewById(R.id.btn_test_anr).setOnClickListener(this);
        findViewById(R.id.btn_generate_level1_crash_point).setOnClickListener(this);
        findViewById(R.id.btn_generate_level2_crash_point).setOnClickListener(this);
        findViewById(R.id.btn_clean_crash_point).setOnClickListener(this);
        findViewById(R.id.btn_test_custom).setOnClickListener(this);
        findViewById(R.id.btn_test_custom_error).setOnClickListener(this);
        findViewById(R.id.btn_test_api).setOnClickListener(this);

        titleBar = (PTitleBar) findViewById(R.id.titleBar);
        // The back button uses a method reference rather than onClick, so its id never reaches the
        // if-else chain below.
        titleBar.getBackButton().setOnClickListener(this::onBackClick);
    }

    @Override
    public void onClick(View v) {
        // The ids are compared in an if-else chain. An id that matches no branch is ignored.
        int id = v.getId();
        if (id == R.id.btn_test_crash) {
            PapmTestHelper.runTest();
        } else if (id == R.id.btn_test_error) {
            PapmTestHelper.runTestSafely();
        } else if (id == R.id.btn_test_anr) {
            PapmTestHelper.sleepQuietly();
        } else if (id == R.id.btn_generate_level1_crash_point) {
            // Each crash-point tap makes a fresh CrashPoint. The level buttons differ only in the
            // argument, 1 or 2.
            CrashPoint point = new CrashPoint();
            point.createCrashFile(1);
        } else if (id == R.id.btn_generate_level2_crash_point) {
            CrashPoint point = new CrashPoint();
            point.createCrashFile(2);
        } else if (id == R.id.btn_clean_crash_point) {
            CrashPoint point = new CrashPoint();
            point.clearCrashFiles();
        } else if (id == R.id.btn_test_custom) {
            // One tap sends five identical click reports.
            for (int i = 0; i<5; ++i) {
                CmtvReportUtils.reportClick("测试自定义埋点", "pmmTestPage");
            }
        } else if (id == R.id.btn_test_custom_error) {
            // One tap sends three custom-error reports.
            for (int i = 0; i<3; ++i) {
                reportTestCustomError();
            }
        } else if (id == R.id.btn_test_api) {
            // The URL is the API base URL with a fixed path appended. It and the HTTP DNS IP are
            // read once, then reused for all ten reports; each report still gets its own random
            // result value.
            String uri = DomainUrlProvider.getInstance().getApiUrl();
            String httpDNSIp = ModuleApi.get(DomainApi.class).getDomain(DomainType.HTTP_DNS_IP);
            String realUrl = uri + "/api/app/v2/experiment";
            for (int i = 0; i<10; ++i) {
                reportApi(realUrl, httpDNSIp);
            }
        }
    }

    private void onBackClick(View v) {
        finish();
    }
}

/*
 * Click handler for the second guide dialog's button: it reads the auto-start state at click time
 * and reports it together with the step marker.
 */
package com.melvetor.bg.activity;

import android.view.View;

import com.melvetor.bg.base.util.DeviceStateUtil;
import com.melvetor.bg.helper.report.ReportMarmotHelper;

import java.util.Map;

class AutoStartStep2Listener implements View.OnClickListener {

    final KeepAliveCheckActivity activity;

    final Map map;

    AutoStartStep2Listener(KeepAliveCheckActivity activity, Map map) {
        this.activity = activity;
        this.map = map;
    }
    @Override
    public void onClick(View v) {
        // The state is checked on each click, not when the dialog was built, so a setting changed
        // in between is captured.
        boolean ret = DeviceStateUtil.isAutoStartEnabled(this.activity);
        this.map.put("autoStartBt", ret ? "success" : "fail");
        this.map.put("huaweitipstep", "step2 clicked");
        ReportMarmotHelper.newMarmot2("keep_alive_check_status").setMessage("huaweitipstep step2 Button has clicked ").setParams(this.map).report();
    }
}

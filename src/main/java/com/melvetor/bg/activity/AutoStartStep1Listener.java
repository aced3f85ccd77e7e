/*
 * Click handler for the first guide dialog's button. It shows the step-2 dialog it was given,
 * records "step1 clicked" under "huaweitipstep" in the shared map, and reports that map under
 * "keep_alive_check_status".
 */
package com.melvetor.bg.activity;

import android.view.View;

import com.melvetor.bg.helper.report.ReportMarmotHelper;

import app.permission.dialogs.ImageMessageDialog;

import java.util.Map;

class AutoStartStep1Listener implements View.OnClickListener {

    final KeepAliveCheckActivity activity;

    final ImageMessageDialog dialog;

    /**
     * This is the same map instance the step-2 listener holds, so keys written here are carried
     * into that later report.
     */
    final Map map;

    AutoStartStep1Listener(KeepAliveCheckActivity activity, ImageMessageDialog dialog, Map map) {
        this.activity = activity;
        this.dialog = dialog;
        this.map = map;
    }
    @Override
    public void onClick(View v) {
        this.dialog.show();
        this.map.put("huaweitipstep", "step1 clicked");
        ReportMarmotHelper.newMarmot2("keep_alive_check_status").setMessage("huaweitipstep step1 Button has clicked ").setParams(this.map).report();
    }
}

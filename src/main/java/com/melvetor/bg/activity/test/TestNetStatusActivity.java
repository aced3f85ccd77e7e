/*
 * Test screen that shows the status flags from NetworkApi's NetStatusProvider in one text view,
 * either read all at once or spread over background tasks. asyncUpdateNetStatus hands eleven
 * queries to ThreadUtil2.runInBackground. Each query appends one line to a shared StringBuffer and
 * passes the whole buffer to runOnMain, where a display method shows it, so the text grows as
 * queries finish and line order follows completion. The activity listens for connectivity changes
 * between onCreate and onDestroy and starts an async refresh 500 ms after each change.
 */
package com.melvetor.bg.activity.test;

import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.melvetor.bg.mbasic.moduleapi.ModuleApi;
import com.melvetor.bg.mbasic.network.NetworkApi;
import com.melvetor.bg.uicontroller.activity.BaseActivity;

import app.netmonitor.NetworkChangeListener;

import net.dorraro.NetStatusProvider;

import app.thread.ThreadUtil2;

public class TestNetStatusActivity extends BaseActivity implements NetworkChangeListener {
    private TextView statusText;

    /**
     * Same pattern as every query method: read one value, append a labelled line, then post the
     * whole buffer for display.
     */
    private void displayConnected(StringBuffer sb) {
        boolean connected = ModuleApi.get(NetworkApi.class).netStatus().isConnected();
        sb.append("网络是否连接：" + connected + "\n");
        ThreadUtil2.runOnMain(() -> displayConnectedText(sb));
    }

    /**
     * Each query calls ModuleApi.get(NetworkApi.class).netStatus() anew rather than holding on to
     * one provider.
     */
    private void query2G(StringBuffer sb) {
        boolean is2G = ModuleApi.get(NetworkApi.class).netStatus().isNetwork2G();
        sb.append("是否连接2G：" + is2G + "\n");
        ThreadUtil2.runOnMain(() -> display2G(sb));
    }

    private void query3G(StringBuffer sb) {
        boolean is3G = ModuleApi.get(NetworkApi.class).netStatus().isNetwork3G();
        sb.append("是否连接3G：" + is3G + "\n");
        ThreadUtil2.runOnMain(() -> display3G(sb));
    }

    private void query4G(StringBuffer sb) {
        boolean is4G = ModuleApi.get(NetworkApi.class).netStatus().isNetwork4G();
        sb.append("是否连接4G：" + is4G + "\n");
        ThreadUtil2.runOnMain(() -> display4G(sb));
    }

    private void query5G(StringBuffer sb) {
        boolean is5G = ModuleApi.get(NetworkApi.class).netStatus().isNetwork5G();
        sb.append("是否连接5G：" + is5G + "\n");
        ThreadUtil2.runOnMain(() -> display5G(sb));
    }

    private void queryWap(StringBuffer sb) {
        boolean isWap = ModuleApi.get(NetworkApi.class).netStatus().isWapNetwork();
        sb.append("是否连接wap：" + isWap + "\n");
        ThreadUtil2.runOnMain(() -> displayWap(sb));
    }

    private void queryWeakNetwork(StringBuffer sb) {
        boolean isWeakNetwork = ModuleApi.get(NetworkApi.class).netStatus().isWeakNetwork();
        sb.append("isWeakNetwork：" + isWeakNetwork + "\n");
        ThreadUtil2.runOnMain(() -> displayWeakNetwork(sb));
    }

    /**
     * networkType and netType are shown as raw integers, with no mapping to names.
     */
    private void queryNetworkType(StringBuffer sb) {
        int networkType = ModuleApi.get(NetworkApi.class).netStatus().getNetworkType();
        sb.append("networkType：" + networkType + "\n");
        ThreadUtil2.runOnMain(() -> displayNetworkType(sb));
    }

    private void queryNetType(StringBuffer sb) {
        int netType = ModuleApi.get(NetworkApi.class).netStatus().getNetType();
        sb.append("netType：" + netType + "\n");
        ThreadUtil2.runOnMain(() -> displayNetType(sb));
    }

    /**
     * A null netTypeString is appended as the text null by string concatenation.
     */
    private void queryNetTypeString(StringBuffer sb) {
        String netTypeString = ModuleApi.get(NetworkApi.class).netStatus().getNetTypeString();
        sb.append("netTypeString：" + netTypeString + "\n");
        ThreadUtil2.runOnMain(() -> displayNetTypeString(sb));
    }

    private void queryWifi(StringBuffer sb) {
        boolean wifi = ModuleApi.get(NetworkApi.class).netStatus().isWifiNetwork();
        sb.append("是否连接wifi：" + wifi + "\n");
        ThreadUtil2.runOnMain(() -> displayWifi(sb));
    }

    /**
     * Reads all eleven values in one pass on the calling thread and replaces the text at once; the
     * View argument is not read.
     */
    public void syncUpdateNetStatus(View view) {
        NetStatusProvider netStatus = ModuleApi.get(NetworkApi.class).netStatus();
        String string = "网络是否连接：" + netStatus.isConnected() + "\n" +
                "networkType：" + netStatus.getNetworkType() + "\n" +
                "netType：" + netStatus.getNetType() + "\n" +
                "netTypeString：" + netStatus.getNetTypeString() + "\n" +
                "is2G：" + netStatus.isNetwork2G() + "\n" +
                "is3G：" + netStatus.isNetwork3G() + "\n" +
                "is4G：" + netStatus.isNetwork4G() + "\n" +
                "is5G：" + netStatus.isNetwork5G() + "\n" +
                "isWap：" + netStatus.isWapNetwork() + "\n" +
                "isWifi：" + netStatus.isWifiNetwork() + "\n" +
                "isWeakNetwork：" + netStatus.isWeakNetwork() + "\n";
        // An async refresh still in progress can overwrite this text when its next display step
        // runs.
        statusText.setText(string);
    }

    public void asyncUpdateNetStatus(View view) {
        // One StringBuffer per refresh is shared by all eleven tasks. StringBuffer synchronizes
        // append, so one line never mixes with another, but the order of lines is not fixed.
        final StringBuffer sb = new StringBuffer();
        ThreadUtil2.runInBackground(() -> displayConnected(sb));
        ThreadUtil2.runInBackground(() -> queryNetworkType(sb));
        ThreadUtil2.runInBackground(() -> queryNetType(sb));
        ThreadUtil2.runInBackground(() -> queryNetTypeString(sb));
        ThreadUtil2.runInBackground(() -> queryWifi(sb));
        ThreadUtil2.runInBackground(() -> query2G(sb));
        ThreadUtil2.runInBackground(() -> query3G(sb));
        ThreadUtil2.runInBackground(() -> query4G(sb));
        ThreadUtil2.runInBackground(() -> query5G(sb));
        ThreadUtil2.runInBackground(() -> queryWap(sb));
        ThreadUtil2.runInBackground(() -> queryWeakNetwork(sb));
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test_net_dorraro);
        statusText = findViewById(R.id.tv_net_dorraro);
        // Paired with removeListener in onDestroy.
        ModuleApi.get(NetworkApi.class).connectivityService().addListener(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ModuleApi.get(NetworkApi.class).connectivityService().removeListener(this);
    }

    /**
     * Called from onNetworkChanged; it passes null because asyncUpdateNetStatus ignores its View.
     */
    private void refreshNetStatus() {
        this.asyncUpdateNetStatus(null);
    }

    /**
     * Every display method does the same thing: it shows the full buffer, which may already hold
     * lines from queries that finished later.
     */
    private void displayConnectedText(StringBuffer sb) {
        statusText.setText(sb.toString());
    }

    private void display2G(StringBuffer sb) {
        statusText.setText(sb.toString());
    }

    private void display3G(StringBuffer sb) {
        statusText.setText(sb.toString());
    }

    private void display4G(StringBuffer sb) {
        statusText.setText(sb.toString());
    }

    private void display5G(StringBuffer sb) {
        statusText.setText(sb.toString());
    }

    private void displayWap(StringBuffer sb) {
        statusText.setText(sb.toString());
    }

    private void displayWeakNetwork(StringBuffer sb) {
        statusText.setText(sb.toString());
    }

    private void displayNetworkType(StringBuffer sb) {
        statusText.setText(sb.toString());
    }

    private void displayNetType(StringBuffer sb) {
        statusText.setText(sb.toString());
    }

    private void displayNetTypeString(StringBuffer sb) {
        statusText.setText(sb.toString());
    }

    private void displayWifi(StringBuffer sb) {
        statusText.setText(sb.toString());
    }

    @Override
    public void onNetworkChanged(boolean connected, NetworkInfo networkInfo) {
        // Waits 500 ms before refreshing. Each change starts a fresh buffer, so after several
        // quick changes the queries from different refreshes can overwrite the same text view in
        // turn.
        ThreadUtil2.postDelayed(() -> refreshNetStatus(), 500);
    }
}

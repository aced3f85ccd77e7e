/*
 * Wraps a hardware barcode scanner in one shared manager that is built once, set up in the
 * background, driven by physical scan keys and reports each decode as JSON. The constructor gets a
 * Scanner and then, on ThreadUtil's single thread, stops the system scan service, installs the
 * decode callback, registers keys 248, 249 and 250, opens the scanner and records success in
 * initState. A key press notifies listeners and starts a scan only when initState and mark are
 * both true. While mark is set, each decode saves the last frame as a BMP, vibrates, plays a
 * sound, builds a BarcodeBean and sends its JSON to a copy of the listener Vector.
 */
package com.brivavio.barcode;

import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.os.Environment;
import android.util.Log;

import com.brivavio.barcode.bean.BarcodeBean;
import com.brivavio.barcode.util.ConvertUtils;
import com.blankj.utilcode.util.FileIOUtils;
import com.blankj.utilcode.util.GsonUtils;
import com.brivavio.barcode.util.SPUtils;
import com.brivavio.barcode.util.SoundUtils;
import com.brivavio.barcode.util.ThreadUtil;
import com.blankj.utilcode.util.TimeUtils;
import com.brivavio.barcode.util.VibrateUtils;
import com.brivavio.scankey.IKeyEventCallback;
import com.brivavio.scankey.ScanKeyService;
import com.brivavio.scanner.DecodeInfo;
import com.brivavio.scanner.Scanner;
import com.brivavio.scanner.ScannerFactory;

import java.lang.reflect.Method;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 扫码控制类
 */
public class BrivavioBarcodeManager {
    /**
     * Set by getInstance and cleared by releaseScanner only after close() returns, so a later
     * getInstance then builds a new manager.
     */
    private static BrivavioBarcodeManager instance;
    private static final String TAG = "BrivavioBarcodeManager";
    /**
     * Static and holding the application context rather than the caller's, so the singleton does
     * not keep an Activity alive.
     */
    private static Context mContext;
    private Scanner mScanner;

    // 标记 true：调用开始扫码
    private AtomicBoolean mark = new AtomicBoolean(false);
    /**
     * Stays false until the background setup finishes, and then holds the result of open(). Right
     * after getInstance returns it can still be false, and key presses will not start a scan until
     * then.
     */
    private AtomicBoolean initState = new AtomicBoolean(false);
    // 按键按下时间
    public long onKeyDownTimestamp = 0;

    /**
     * 监听列表
     */
    private Vector listeners = new Vector();

    /**
     * 构造函数
     *
     * @param context 上下文
     */
    private BrivavioBarcodeManager(Context context) {
        // Only the first caller's context is used; getInstance ignores the argument once the
        // instance exists.
        mContext = context.getApplicationContext();
        // 创建扫描对象
        mScanner = getScanner(mContext);

        // The constructor returns before any of this runs. The key handlers and releaseScanner
        // post their scanner calls to the same runOnSingleThread.
        ThreadUtil.runOnSingleThread(() -> {
            // 关闭扫码服务，避免冲突
            stopScanService(mContext);
            mScanner.setDecodeInfoCallBack((DecodeInfo decodeInfo) -> {
                // 已经关闭扫码功能，就不进行识别处理了
                if (!mark.get()) {
                    // Decodes that arrive before openScanner or after stopScanner are dropped
                    // without notifying listeners.
                    return;
                }
                // Taken on the scanner's callback thread before the hop, so it marks when the
                // decode arrived rather than when the sub-thread starts.
                long requestTime = System.currentTimeMillis();
                // 立即切换到异步线程，释放扫码线程
                ThreadUtil.runOnSubThread(() -> {
                    // 获取最后一帧图像
                    byte[] lastImage = mScanner.getLastImage();

                    // 存储的名称 + 时间
                    String filePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/maicaimendianduan/"
                            + TimeUtils.getNowString(TimeUtils.getSafeDateFormat("yyyy-MM-dd HH:mm:ss_SSS")) + ".bmp";
                    // Success of the whole result depends on this write: if the image cannot be
                    // saved, the decoded barcode is not reported.
                    boolean flag = FileIOUtils.writeFileFromBytesByStream(
                            filePath,
                            lastImage
                    );

                    // Taken after the image is saved, so the timings span key press, decode
                    // arrival and save completion.
                    long endTime = System.currentTimeMillis();
                    // 扫码成功震动及声音提示
                    VibrateUtils.vibrate(mContext, 100);
                    SoundUtils.getInstance(mContext).playInt(1);

                    // 条码在图像中的边界点
                    Point[] boundsInLastImage = mScanner.getBarcodeBoundsInLastImage();

                    // 构造返回结果
                    BarcodeBean barcodeBean = new BarcodeBean();
                    if (flag) {
                        barcodeBean.errorMsg = "";
                        barcodeBean.errorCode = 0;
                        barcodeBean.success = true;
                        // 识别码，路径
                        BarcodeBean.BarcodeDetailsBean barcodeDetailsBean = new BarcodeBean.BarcodeDetailsBean();
                        barcodeDetailsBean.code = decodeInfo.barcode;
                        barcodeDetailsBean.imageUrl = filePath;

                        // 识别坐标
                        BarcodeBean.LocationBean location = new BarcodeBean.LocationBean();
                        // Four corner points are read in the order topLeft, topRight, bottomRight,
                        // bottomLeft, so the bounds array must have at least four entries.
                        location.topLeft = ConvertUtils.pointToArray(boundsInLastImage[0]);
                        location.topRight= ConvertUtils.pointToArray(boundsInLastImage[1]);
                        location.bottomRight = ConvertUtils.pointToArray(boundsInLastImage[2]);
                        location.bottomLeft = ConvertUtils.pointToArray(boundsInLastImage[3]);
                        barcodeDetailsBean.location = location;
                        // For example, a key press at 1000, a decode at 1150 and a save finished
                        // at 1230 give [1000, 1150, 1230]. The first value comes from the latest
                        // key press.
                        barcodeDetailsBean.duration = new long[]{onKeyDownTimestamp,requestTime,endTime};
                        barcodeBean.result = barcodeDetailsBean;
                    } else {
                        // On failure only the error fields are set; result stays unset.
                        barcodeBean.errorMsg = "获取图片失败";
                        barcodeBean.errorCode = 1;
                        barcodeBean.success = false;
                    }

                    // Iterating a copy means listeners added or removed during dispatch do not
                    // change this loop, and count is fixed from the copy.
                    Vector vector = new Vector(listeners);
                    int count = vector.size();
                    // Serialized once, so every listener gets the same string.
                    String resultJson = GsonUtils.toJson(barcodeBean);
                    for (int i = 0; i < count; i++) {
                        ((BrivavioBarCodeListener) vector.elementAt(i)).onResult(resultJson);
                    }
                });
            });
            // 注册物理按键（248,249,250）回调，按下时回调 onKeyDown()，释放时回调 onKeyUp()
            ScanKeyService.getInstance().registerCallback(listener, "248,249,250");
            // Parameters are applied only if open succeeds, and the same value becomes initState.
            boolean open = mScanner.open();
            if (open) {
                // 摄像头图像尺寸
                mScanner.setParams(311, 8);
                // 设置画面的大小
                mScanner.setParams(412, 320);

                // PICK-LIST is applied only when a value was saved earlier by enablePickListMode;
                // otherwise the scanner's own default stays in place.
                if (SPUtils.getInstance(mContext).contains("PickListMode")) {
                    // 设置 PICK-LIST 模式
                    int value=SPUtils.getInstance(mContext).getBoolean("PickListMode", false) ? 1 : 0;
                    mScanner.setParams(14, value);
                }
            }
            // 初始化完成事件，如果为false，将无法调用扫码功能
            initState.set(open);
            Log.i("BrivavioBarcodeManager", "初始化状态：" + initState.get());
        });
    }

    /**
     * 用于创建、获取扫码对象
     *
     * @param context 上下文
     * @return 单例
     */
    public static BrivavioBarcodeManager getInstance(Context context) {
        // Double-checked locking, so at most one manager is built even under concurrent first
        // calls.
        if (null == instance) {
            synchronized (BrivavioBarcodeManager.class) {
                if (null == instance) {
                    // 创建扫码管理对象
                    instance = new BrivavioBarcodeManager(context);
                    //创建播放声音管理对象
                    SoundUtils.getInstance(mContext);
                }
            }
        }
        return instance;
    }

    /**
     * 使用反射获取扫码的对象
     *
     * @param context 上下文
     * @return 扫码对象
     */
    private Scanner getScanner(Context context) {
        try {
            // Any failure in the lookup or the call is printed and null is returned, which leaves
            // mScanner null.
            Method mth = ScannerFactory.class.getDeclaredMethod("getScannerNoStopService", new Class[]{Context.class});
            mth.setAccessible(true);
            return (Scanner) mth.invoke(null, context);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 关闭系统扫码服务
     *
     * @param context 上下文
     */
    private void stopScanService(Context context) {
        // 发送广播关闭系统扫码服务
        Intent stopIntent = new Intent("com.android.scanner.TERMINATE");
        // The 200 ms sleep runs on the setup thread, so the callbacks and open() happen at least
        // that long after the terminate broadcast. If the sleep is interrupted, the wait is cut
        // short and the exception is only printed.
        context.sendBroadcast(stopIntent);
        try {
            Thread.sleep(200);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * 设置监听
     */
    private IKeyEventCallback listener = new IKeyEventCallback.Stub() {
        @Override
        public void onKeyDown(int keyCode) {
            Log.i(TAG, "onKeyDown：" + keyCode);
            // Recorded before listeners run; the decode callback later reads it as duration[0].
            onKeyDownTimestamp = System.currentTimeMillis();
            Vector vector = new Vector(listeners);
            int count = vector.size();
            // The second argument is 0 for a key press and 1 for a key release.
            for (int i = 0; i < count; i++) {
                ((BrivavioBarCodeListener) vector.elementAt(i)).onKeyEvent(keyCode, 0);
            }

            Log.i(TAG, "初始化状态：" + initState.get() + "标记状态：" + mark.get());

            // Listeners hear every key press, but a scan starts only after a successful setup and
            // openScanner.
            if (initState.get() && mark.get()) {
                ThreadUtil.runOnSingleThread(() -> {
                    try {
                        mScanner.startScan();
                    } catch (Exception e) {
                        Log.i(TAG, "startScan：错误");
                    }
                });
            }
        }

        @Override
        public void onKeyUp(int keyCode) {
            Log.i(TAG, "onKeyUp：" + keyCode);
            Vector vector = new Vector(listeners);
            int count = vector.size();
            for (int i = 0; i < count; i++) {
                ((BrivavioBarCodeListener) vector.elementAt(i)).onKeyEvent(keyCode, 1);
            }

            // Only initState is checked, not mark, so a scan started before stopScanner still
            // stops on key release.
            if (initState.get()) {
                ThreadUtil.runOnSingleThread(() -> {
                    try {
                        mScanner.stopScan();
                    } catch (Exception e) {
                        Log.i(TAG, "startScan：错误");
                    }
                });
            }
        }
    };

    /**
     * 添加扫描监听回调
     *
     * @param listener 监听
     */
    public Boolean addScanListener(BrivavioBarCodeListener listener) {
        // Vector.add always returns true and allows duplicates, so a listener added twice is
        // called twice for each event.
        return listeners.add(listener);
    }

    /**
     * 移除指定扫描回调
     *
     * @param listener 监听
     */
    public Boolean removeScanListener(BrivavioBarCodeListener listener) {
        // Removes only the first matching entry and returns false if the listener is absent.
        return listeners.remove(listener);
    }

    /**
     * 清空扫描回调
     */
    public Boolean clearScanListener() {
        // Always returns true, even when the list was already empty.
        listeners.removeAllElements();
        return true;
    }

    /**
     * 打开扫码
     */
    public void openScanner() {
        // Sends the terminate broadcast again, this time without the 200 ms wait, and then enables
        // decode delivery.
        mContext.sendBroadcast(new Intent ("com.android.scanner.TERMINATE"));
        mark.set(true);
        Log.i(TAG, "openScanner：");
    }

    /**
     * 关闭扫码
     */
    public void stopScanner() {
        // Only clears mark: the scanner stays open, key events still reach listeners and scans
        // still start and stop, but decodes are dropped.
        mark.set(false);
        Log.i(TAG, "stopScanner：");
    }

    /**
     * 释放解码
     */
    public void releaseScanner() {
        // Runs on the setup thread. If close() throws, the exception is ignored and instance is
        // not cleared.
        ThreadUtil.runOnSingleThread(() -> {
            // 停止扫描
            this.stopScanner();
            // 移除监听
            ScanKeyService.getInstance().unregisterCallback(listener);
            try {
                // 关闭扫描对象
                mScanner.close();
                instance = null;
            } catch (Exception e) {
            }

            Log.i(TAG, "releaseScanner：");
        });
    }

    /**
     * 开启或关闭 PICK-LIST 模式
     * @param open 是否开启
     */
    public void enablePickListMode(Boolean open){
        // 设置 PICK-LIST 模式
        mScanner.setParams(14, open ? 1 : 0);
        // 保存在本地
        SPUtils.getInstance(mContext).put("PickListMode", open);
    }

    /**
     * Clamps to 0..1279: 1500 becomes 1279 and -5 becomes 0.
     */
    private int processCoordinateX(int localX) {
        if (localX > 1279) {
            localX = 1279;
        }
        localX = Math.max(localX, 0);
        return localX;
    }

    /**
     * Clamps to 0..719: 900 becomes 719 and -3 becomes 0.
     */
    private int processCoordinateY(int localY) {
        if (localY > 719) {
            localY = 719;
        }
        localY = Math.max(localY, 0);
        return localY;
    }
}

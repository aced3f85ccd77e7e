/*
 * Collects timing and configuration for OCR scans and reports each scan event as a key-value
 * record to the host reporter. Callers set the type, tags and versions, call markStart when
 * scanning begins and recordEvent when an event arrives. recordEvent stamps the end time and calls
 * report, which measures the time since the last markStart, drops records over 60 s, maps the
 * event to a result code and sends string, long and float tag maps. Extras added through putExtra
 * accumulate and go out with every later report.
 */
package xmg.mobilebase.almighty.ai_biz.ocr;

import android.os.SystemClock;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.HashMap;
import java.util.Map;

import almighty.host.AlmightyHost;
import log.Logger;
import xmg.mobilebase.almighty.AlmightyInstance;
import xmg.mobilebase.almighty.ai.manager.AlmightyAiModelManager;
import xmg.mobilebase.ai.interfaces.ocr.bean.OcrType;

public class OcrReporter {
    private static final String TAG = "Almighty.AlmightyOcrReporter";
    /**
     * Threshold in milliseconds of elapsedRealtime; a cost strictly greater than this is dropped,
     * so 60000 is still reported and 60001 is not.
     */
    private static final long exceptionTime = 60*1000;//60s认定为异常上报数据
    private boolean enabled = false;
    private OcrReportListener listener;
    private int eventType;

    private int configureTag;
    private int modelVersion;
    private int frameworkVersion;
    private int secondConfigureTag;

    private OcrType ocrType=OcrType.GENERAL;

    private long startTime; // 开始扫描的时间
    private long endTime;
    private long firstStartTime; // 第一次开始扫描的时间
    private long firstResultTime;
    private int eventCount;


    private int sceneTagUnused = 0;

    private String sceneTag = "";
    private Map<String, String> extras = new HashMap<>();

    public OcrReporter() {

    }



    public interface OcrReportListener {

    }

    public void putExtra(String key, String value) {
        extras.put(key, value);
    }

    public void markStart(){
        startTime = SystemClock.elapsedRealtime();
    }

    public void setSceneTag(String sceneTag) {
        this.sceneTag = sceneTag;
    }

    public void setSecondConfigureTag(int secondConfigureTag) {
        this.secondConfigureTag = secondConfigureTag;
    }

    public void setConfigureTag(int configureTag) {
        this.configureTag = configureTag;
    }

    public void setFrameworkVersion(int frameworkVersion) {
        this.frameworkVersion = frameworkVersion;
    }

    public void setModelVersion(int modelVersion) {
        this.modelVersion = modelVersion;
    }

    public void setType(@NonNull OcrType ocrType) {
        this.ocrType = ocrType;
    }

    public void setListener(OcrReportListener ocrReportListener) {
        listener = ocrReportListener;
    }

    private String groupId(OcrType ocrType) {
        return AlmightyAiModelManager.getSubComponentNameByModelId(typeName(ocrType));
    }

    /**
     * Maps BANK_CARD to "bank_card" and IDENTITY to "identity_card"; every other type, including
     * the default GENERAL, gives an empty string.
     */
    private String typeName(OcrType ocrType) {
        if (ocrType == OcrType.BANK_CARD) {
            return "bank_card";
        }
        if (ocrType == OcrType.IDENTITY) {
            return "identity_card";
        }
        return "";
    }



    private void reportKv(@NonNull Map<String, String> tags, @Nullable Map<String, String> extraTags, @Nullable Map<String, Long> longTags, @Nullable Map<String, Float> floatTags) {
        AlmightyHost almightyHost = AlmightyInstance.getHost();
        // Without a host the record is skipped, with nothing logged.
        if (almightyHost == null) {
            return;
        }
        almightyHost.getReporter().reportKV(10680, tags, extraTags, longTags, floatTags);
    }

    /**
     * 记录扫描事件
     * @param event 扫描事件
     */
    public void recordEvent(int event){
        endTime = SystemClock.elapsedRealtime();
        // Event 5 is still reported, but it is not counted and does not set the first start time.
        if (event != 5) {
            // Only the first counted event copies startTime, so later markStart calls leave
            // firstStartTime unchanged.
            if (firstStartTime == 0) {
                firstStartTime = startTime;
            }
            eventCount ++;
            if (event == 1) {
                firstResultTime = SystemClock.elapsedRealtime();
            }
        }
        eventType = event;
        report(eventType);
    }

    private void report(int event){
        int result;
        // Example: markStart at 1000 ms and recordEvent at 4500 ms give a DetectCost of 3500. If
        // markStart was never called, startTime is 0 and the cost is the whole time since boot.
        long detectCost = endTime-startTime;

        if(isExceptionTime(detectCost)){
            Logger.w(TAG,"reportOnce isExceptionTime:%d",detectCost);//异常耗时大于1分钟直接抛弃
            return;
        }

        // Events 1, 4, 6, 7, 8, 9, 10, 11 and 13 keep their own value as Result; any other event,
        // such as 2 or 5, is reported as 5.
        switch (event){
            case 1:
                result = 1;
                break;
            case 4:
                result = 4;
                break;
            case 13:
                result = 13;
                break;
            case 6:
                result = 6;
                break;
            case 7:
                result = 7;
                break;
            case 8:
                result = 8;
                break;
            case 9:
                result = 9;
                break;
            case 10:
                result = 10;
                break;
            case 11:
                result = 11;
                break;
            default:
                result = 5;
        }

        Map<String, String> tags = new HashMap<>();

        tags.put("EventId",String.valueOf(2));
        tags.put("Type",String.valueOf(ocrType.value));
        tags.put("ConfigureTag",String.valueOf(configureTag));
        tags.put("SecondConfigureTag",String.valueOf(secondConfigureTag));
        tags.put("Result",String.valueOf(result));
        tags.put("GroupId",groupId(ocrType));

        Map<String, Long> longMap = new HashMap<>();
        longMap.put("FrameworkVersion",(long)frameworkVersion);
        longMap.put("ModelVersion",(long)modelVersion);
        Map<String, Float> floatMap = new HashMap<>();
        floatMap.put("DetectCost",(float) detectCost);

        Logger.i(TAG,"reportOnce, tags:%s, longMap:%s, floatMap:%s",tags,longMap,floatMap);
        // Extras are copied into a new map, so the reported map does not change with later
        // putExtra calls.
        reportKv(tags,new HashMap<>(extras),longMap,floatMap);
    }

    private boolean isExceptionTime(long time) {
        return time > exceptionTime;
    }

}

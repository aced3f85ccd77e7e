/*
 * Camera screen that shows the preview under a card mask with a moving scan line and runs ID card
 * OCR on each frame. The base onCreate sets the layout and starts the camera; this class then
 * initializes IdCardOcrManager with itself as callback and clears old cache files on a background
 * thread. IdCardOcrAnalyzer calls back onCardDetected, which sets hasCard, and onIdCardRecognized,
 * which returns name, number, picture path and hasCard as RESULT_OK and finishes. Both cancel
 * paths return "cancel" with hasCard, and onDestroy releases the OCR manager.
 */
package com.melvetor.bg.phoneimpl.idcardocr;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.view.PreviewView;

import com.melvetor.bg.R;
import com.melvetor.bg.widget.IdCardMaskView;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import app.idcard.IdCardOcrManager;
import app.ocr2.IdCardOcrCache;
import xmg.mobilebase.rom_utils.ScreenUtil;
import app.thread.ThreadUtil2;

import org.jetbrains.annotations.Nullable;

import xmg.mobilebase.almighty.bean.AlmightyAiCode;

/**
 * 相机界面
 */
public class IdCardOcrActivity extends BaseCameraXActivity implements IdCardOcrAnalyzer.IdCardScanCallback, IdCardOcrManager.InitCallback {

    /**
     * Becomes true once any frame gives an OCR status other than NO_RESULT and is never reset, so
     * it reports whether a card was seen during the session.
     */
    private boolean hasCard;
    private IdCardMaskView maskView;
    private ImageView scanLine;
    private void initViews() {
        maskView = findViewById(R.id.mask_view);
        // The mask starts 110dp below the top of the view.
        int topOffset = ScreenUtil.dpToPx(110.0f);
        scanLine = findViewById(R.id.scan_line);
        maskView.setTopOffset(topOffset);
    }

    @Override
    protected void initContentView() {

        setContentView(R.layout.activity_id_card_ocr);
        initViews();
    }

    public void stopScanAnimation() {
        scanLine.clearAnimation();
        scanLine.setVisibility(View.GONE);

    }

    public void startScanAnimation() {
        scanLine.setVisibility(View.VISIBLE);
        // The line slides 192dp down over 2.5 seconds, then jumps back and repeats forever;
        // onPause stops it and onResume restarts it.
        int lineHeight = ScreenUtil.dpToPx(192.0f);
        TranslateAnimation animation = new TranslateAnimation(0, 0, 0, lineHeight);
        animation.setDuration(2500);
        animation.setRepeatCount(Animation.INFINITE);
        animation.setRepeatMode(Animation.RESTART);
        scanLine.startAnimation(animation);
    }

    @Override
    public void onInitResult(AlmightyAiCode code) {
        // Any code other than SUCCESS closes the screen with an error.
        if (code != AlmightyAiCode.SUCCESS) {
            finishWithError("模型加载失败，请重试");
        }
    }

    @Override
    public void onIdCardRecognized(String name, String id, String picPath) {
        Intent intent = new Intent();
        intent.putExtra("idName", name);
        intent.putExtra("idNumber", id);
        intent.putExtra("picPath", picPath);
        intent.putExtra("hasCard", hasCard);
        setResultWithParams(RESULT_OK, intent, null);
        finish();
    }

    public void onBackClick(View view) {
        Map<String, Object> data = new HashMap<>();
        data.put("hasCard", hasCard);
        finishWithErrorPayload("cancel", data);
    }

    @Override
    public void onBackPressed() {
        toggleKeyboard(false);
        Map<String, Object> data = new HashMap<>();
        data.put("hasCard", hasCard);
        finishWithErrorPayload("cancel", data);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This activity receives the result through onInitResult.
        IdCardOcrManager.getInstance().initAndWait(this, true, this);
        ThreadUtil2.runOnBackground(IdCardOcrActivity::warmUpOcr);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        IdCardOcrManager.getInstance().release();
    }

    @Override
    protected void onPause() {
        super.onPause();
        stopScanAnimation();
    }

    @Override
    protected void onResume() {
        super.onResume();
        startScanAnimation();
    }

    private static void warmUpOcr() {
        IdCardOcrCache.clearOldFiles();
    }


 
    @Override
    protected void setAnalyzer(ImageAnalysis imageAnalysis, ExecutorService executor) {
        // keepScanning is false, so the analyzer stops running OCR after its first confirmed card.
        IdCardOcrAnalyzer analyzer = new IdCardOcrAnalyzer(this, false);
        imageAnalysis.setAnalyzer(executor, analyzer);
    }

    @Override
    public void onCardDetected() {
        hasCard = true;
    }

    @Override
    public boolean isImmersive() {
        // Returning false makes the base skip the transparent status bar and the immersive
        // navigation flags.
        return false;
    }

    @Override
    @NonNull
    protected PreviewView createPreviewView() {
        return findViewById(R.id.preview);
    }
}

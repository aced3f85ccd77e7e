/*
 * Runs a batch barcode test over a folder of images and shows how each decode compares with the
 * text expected for that image. A folder is picked with the system tree picker or taken from a
 * fixed default. scanDirectory starts decodeFiles on a background thread. decodeFiles decodes
 * every scan picture through LocalDecodeInstance, compares the text, and builds a summary.
 * showResults then fills the list on the main thread. Counts and average cost from the previous
 * run are kept in fields so each summary can set the last run beside the new one. Long-pressing
 * the header writes everything to a result.txt file.
 */
package com.melvetor.bg.scan.localScan;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.documentfile.provider.DocumentFile;

import com.melvetor.bg.base.util.DirUtil;
import com.melvetor.bg.base.util.PasteboardUtils;
import com.melvetor.bg.base.util.UriPathUtils;
import com.melvetor.bg.mbasic.logger.Log;
import com.melvetor.bg.ocr.OcrLog;
import com.melvetor.bg.pdascan.PdaScanManager;
import com.melvetor.bg.R;
import com.melvetor.bg.uicontroller.activity.BaseActivity;

import app.toast.ToastUtil;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.jetbrains.annotations.Nullable;

import v4.LocalScanItem;
import v4.LocalScanAdapter;
import app.thread.ThreadUtil2;

public class ScanTestActivity extends BaseActivity implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
    /**
     * Default folder for useDefaultDir, under the root of external storage.
     */
    private final static String SCAN_PICS_DIR = Environment.getExternalStorageDirectory().getAbsolutePath() + "/scanPics";

    private TextView summaryText;
    private EditText barcodeTypesEdit;
    private RadioButton barcodeTypesRadio;

    private ListView resultListView;
    private LocalScanAdapter resultAdapter;

    private ProgressDialog progressDialog;

    /**
     * The next fields hold the most recent run. They start as null or zero, and decodeFiles copies
     * them into locals before it overwrites them.
     */
    private String summary;
    private String usedAlgorithm;
    private float previousAvgCost;
    private long previousMatchCount = 0;
    private long previousMismatchCount = 0;

    /**
     * A null context does nothing.
     */
    public static void launch(Context context) {
        if (context != null) {
            Intent intent = new Intent(context, ScanTestActivity.class);
            context.startActivity(intent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.scan_test_activity);

        summaryText = findViewById(R.id.summary);
        barcodeTypesEdit = findViewById(R.id.barcode_types_edit);

        initListView();
        barcodeTypesRadio = findViewById(R.id.barcode_types_radio);
        // Must come after both views are looked up, because it reads the edit text and checks the
        // radio; this pushes the field's starting content into the decoder hints.
        setBarcodeTypes(null);
    }

    private void initListView() {
        resultListView = findViewById(R.id.result_list);
        // The header is inflated with attachToRoot false and added as a header view, so it takes
        // list position 0 and the item listeners subtract one.
        View header = LayoutInflater.from(this).inflate(R.layout.layout_list_scan_header, resultListView, false);

        ((TextView) header.findViewById(R.id.img_path)).setText(R.string.img_path);
        ((TextView) header.findViewById(R.id.summary)).setText(R.string.scan_result);
        ((TextView) header.findViewById(R.id.time)).setText(R.string.result);

        resultListView.addHeaderView(header);
        resultAdapter = new LocalScanAdapter(this);
        resultListView.setAdapter(resultAdapter);
        resultListView.setOnItemClickListener(this);
        resultListView.setOnItemLongClickListener(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick or a result with no data is ignored.
        if (data == null || resultCode != RESULT_OK) {
            return;
        }
        // Request code 1 is the one selectDir uses for the folder picker.
        if (requestCode == 1) {
            scanPickedTree(data);
        }
    }

    public void selectDir(View view) {
        // Opens the system folder picker; the chosen tree URI comes back through onActivityResult.
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        startActivityForResult(intent, 1);
    }

    public void useDefaultDir(View view) {
        scanDirectory(SCAN_PICS_DIR);
    }

    public void setBarcodeTypes(View view) {
        // The raw field text is handed over unparsed; LocalDecodeInstance interprets it.
        LocalDecodeInstance.getInstance().updateHints(barcodeTypesEdit.getText().toString());
        barcodeTypesRadio.setChecked(true);
    }

    public void setDecodePolicy(View view) {
    }

    @Override
    protected void onPause() {
        super.onPause();
        PdaScanManager.getInstance().onActivityPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        PdaScanManager.getInstance().onActivityResume(this);
    }

    /**
     * A failure converting the tree URI to a path is only logged, and no directory is scanned.
     */
    private void scanPickedTree(Intent data) {
        Uri uri = data.getData();
        // fromTreeUri can return null, in which case nothing happens.
        DocumentFile df = DocumentFile.fromTreeUri(this, uri);
        if (df != null) {
            String directoryPath = null;
            try {
                directoryPath = UriPathUtils.getPathFromUri(this, df.getUri());
            } catch (Throwable th) {
                OcrLog.error("get patch error:" + th.getLocalizedMessage());
            }
            if (directoryPath != null) {
                scanDirectory(directoryPath);
            }
        }
    }

    private void scanDirectory(String path) {
        final File parent = new File(path);
        // A missing folder, or a listing that is null or empty, does nothing and shows no dialog.
        if (parent.exists()) {
            final File[] files = parent.listFiles();
            if (files != null && files.length > 0) {
                showProgressDialog();
                // The maximum counts every entry, including directories and non-scan files that
                // are skipped later.
                progressDialog.setMax(files.length);
                // Captured before the background run, because decodeFiles overwrites
                // usedAlgorithm.
                final String previousAlgorithm = usedAlgorithm;
                ThreadUtil2.runInBackground(() -> {
                    decodeFiles(files, parent, previousAlgorithm);
                });
            }
        }
    }

    /**
     * Runs on a background thread. Each scan picture is decoded and its cost summed, then it is
     * sorted into the match or mismatch list by comparing with the text DirUtil derives from the
     * path. Afterwards the previous-run fields are rotated, the summary is built, and the results
     * are posted to the main thread.
     */
    private void decodeFiles(File[] files, File parent, String previousAlgorithm) {
        int count = files.length;
        float avgCost = 0;
        List<LocalScanItem> matchResults = new ArrayList<>();
        List<LocalScanItem> mismatchResults = new ArrayList<>();
        boolean first = true;
        for (int i = 0; i < count; i++) {
            File file = files[i];
            // Null entries, missing files and directories fall through to the progress update, but
            // non-scan files leave through continue and do not advance the bar.
            if (file != null && file.exists() && !file.isDirectory()) {
                String path = file.getAbsolutePath();
                if (!DirUtil.isScanPic(path)) {
                    continue;
                }
                OcrLog.error("LOCAL_SCAN:start scan:" + path);
                // The expected text comes from the image path itself.
                String originText = DirUtil.getExpectedText(path, false);
                LocalDecodeInstance.LocalDecodeResult result = LocalDecodeInstance.getInstance().decode(file.getAbsolutePath());
                // A running total at this point; it becomes an average only after the loop.
                avgCost += result.cost;
                // The algorithm name is taken from the first decoded image only.
                if (first) {
                    usedAlgorithm = result.algorithmName;
                    first = false;
                }
                // TextUtils.equals counts two nulls as equal, so an image with no expected text
                // and no decoded text counts as a match.
                if (TextUtils.equals(result.text, originText)) {
                    matchResults.add(new LocalScanItem(path, result.text, result.cost, true));
                } else {
                    mismatchResults.add(new LocalScanItem(path, result.text, result.cost, false));
                }
            }
            progressDialog.setProgress(i + 1);
        }

        // The old values are kept here so the summary can print last run against this run.
        float tempPreviousAvgCost = previousAvgCost;
        long tempPreviousMatchCount = previousMatchCount;
        long tempPreviousMisMatchCount = previousMismatchCount;

        // Only decoded images count toward the average. For example, costs of 10, 20 and 30 give
        // 60 / 3 = 20. With no scan pictures the float division is 0f/0 and gives NaN.
        previousAvgCost = avgCost / (mismatchResults.size() + matchResults.size());
        previousMatchCount = matchResults.size();
        previousMismatchCount = mismatchResults.size();

        summary = "扫描路径:" + parent.getAbsolutePath() + "\n" +
                "上次使用算法:" + previousAlgorithm + "\n" +
                "本次使用算法:" + usedAlgorithm + "\n" +
                "上次平均耗时" + tempPreviousAvgCost + "\n" +
                "本次平均耗时" + previousAvgCost + "\n" +
                "上次匹配成功:" + tempPreviousMatchCount + ",上次匹配失败:" + tempPreviousMisMatchCount + "\n" +
                "本次匹配成功" + previousMatchCount + ",本次匹配失败:" + previousMismatchCount + "\n" +
                "详情如下↷";
		// Each group is sorted by path so the rows do not depend on the order listFiles returns.
		Collections.sort(mismatchResults, (LocalScanItem o1, LocalScanItem o2) -> {
			return o1.filePath.compareTo(o2.filePath);
		});
		Collections.sort(matchResults, (LocalScanItem o1, LocalScanItem o2) -> {
			return o1.filePath.compareTo(o2.filePath);
		});

        // Views may only be touched on the main thread, so the results are posted there.
        ThreadUtil2.runOnMainThread(() -> {
            showResults(mismatchResults, matchResults);
        });
    }

    /**
     * Mismatches come first, followed by matches, in one list. The map links each file path to its
     * row index, and when two rows share a path the later index wins.
     */
    private void showResults(List<LocalScanItem> mismatchResults, List<LocalScanItem> matchResults) {
        dismissProgress();
        summaryText.setText(summary);
        mismatchResults.addAll(matchResults);
        HashMap<String, Integer> itemSelectIndexes = new HashMap<>();
        for (int i = 0; i < mismatchResults.size(); i++) {
            LocalScanItem item = mismatchResults.get(i);
            if (item != null) {
                itemSelectIndexes.put(item.filePath, i);
            }
        }
        resultAdapter.updateData(mismatchResults, itemSelectIndexes);
    }

    private void showProgressDialog() {
        // The dialog is created once and reused for later scans. It is not cancelable, so it
        // cannot be dismissed while decoding runs.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
        }
        if (!progressDialog.isShowing()) {
            progressDialog.show();
            // Resets the bar to zero, since a reused dialog keeps the progress from the previous
            // scan.
            progressDialog.setProgress(0);
        }
    }

    private void dismissProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Position 0 is the header, so adapter index = position - 1.
        if (position >= 1) {
            LocalScanItem item = resultAdapter.getItem(position - 1);
            if (item != null) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(item.imageUri, "image/*");
                startActivity(intent);
            }
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // Long-pressing a row copies its decoded text, and long-pressing the header exports every
        // row on a background thread.
        if (position >= 1) {
            LocalScanItem item = resultAdapter.getItem(position - 1);
            if (item != null) {
                PasteboardUtils.copyText(item.text);
                ToastUtil.showToast("扫码结果已经复制到剪贴板!");
            }
        } else {
            ThreadUtil2.runInBackground(() -> exportResults());
        }
        // Returning true consumes the long press, so no click follows it.
        return true;
    }

    private void exportResults() {
        writeResultFile();
    }

    /**
     * The output folder comes from the first item with a non-empty path, as the first entry
     * DirUtil returns for its image path.
     */
    private void writeResultFile() {
        List<LocalScanItem> data = resultAdapter.getResults();
        if (data != null && data.size() > 0) {
            String parentPath = null;
            for (LocalScanItem item : data) {
                if (item != null && !TextUtils.isEmpty(item.filePath)) {
                    String[] parents = DirUtil.getParentDirs(item.getImagePath());
                    parentPath = parents[0];
                    break;
                }
            }
            if (!TextUtils.isEmpty(parentPath)) {
                BufferedWriter bw = null;
                try {
                    File resultFile = new File(parentPath, "result.txt");
                    // FileWriter opens without append and truncates the file, so each export
                    // replaces the previous result.txt.
                    if (!resultFile.exists()) {
                        resultFile.createNewFile();
                    }
                    bw = new BufferedWriter(new FileWriter(resultFile));
                    bw.write("");
                    bw.write(summary + "\n");
                    bw.write("扫码图片路径      扫码结果      扫码耗时      是否匹配" + "\n");
                    for (LocalScanItem item : data) {
                        if (item != null) {
                            // Items with a non-null previousMatched carry a result from an earlier
                            // run and are written as old->new pairs for text, cost and match;
                            // other items show only the current values.
                            String info = item.filePath + "      " +
                                    (item.previousMatched != null ? item.previousText + "->" + item.text : item.text) + "      " +
                                    (item.previousMatched != null ? item.previousCost + "->" + item.cost : "" + item.cost) + "      " +
                                    (item.previousMatched != null ? item.previousMatched + "->" + item.matched : "" + item.matched) +
                                    "\n";
                            bw.write(info);
                        }
                    }
                    bw.flush();
                    // The saved-path toast is posted to the main thread only after every row has
                    // been written.
                    ThreadUtil2.runOnMainThread(() -> {
                        showSavedMessage(resultFile);
                    });
                } catch (Exception e) {
                    // Any failure is only logged, and no message is shown.
                    Log.debug("LOCAL_SCAN:", e.getMessage());
                } finally {
                    // Errors from flushing or closing are ignored so the writer is always closed.
                    if (bw != null) {
                        try {
                            bw.flush();
                        } catch (IOException e) {
                        }
                        try {
                            bw.close();
                        } catch (IOException e) {
                        }
                    }
                }
            }
        }
    }

    private static void showSavedMessage(File resultFile) {
        ToastUtil.showToast("扫码结果已经保存到:" + resultFile.getAbsolutePath());
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}

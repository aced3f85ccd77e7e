package xmg.mobilebase.common.upload.task;

import android.text.TextUtils;
import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.Gson;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import app.upload3.MultipartUploadState;
import log.Logger;
import xmg.mobilebase.common.upload.constants.UploadFileConstant;
import xmg.mobilebase.mmkv.MMKVCompat;
import xmg.mobilebase.mmkv.MMKVPreferences;
import xmg.mobilebase.mmkv.constants.MMKVModuleSource;

/**
 * Keeps the state of unfinished multipart uploads by part tag (the file's md5), so an upload of
 * the same unchanged file resumes where it stopped. A tag found by searchBreakPoint stays in use
 * in this process until onUploadFinished, so two uploads of one file never share a state.
 */
public class BreakPointStore {
    private static final String TAG = "Galerie.Upload.BreakPointStore";
    /**
     * A stored sign is taken for 24 hours after it was made.
     */
    private static final long SIGN_LIFETIME_MS = 24 * 60 * 60 * 1000L;

    private final Set<String> inUse = Collections.synchronizedSet(new HashSet<String>());
    private final Gson gson = new Gson();
    @Nullable
    private MMKVPreferences store;

    private static class Holder {
        private static final BreakPointStore INSTANCE = new BreakPointStore();
    }

    @NonNull
    public static BreakPointStore getInstance() {
        return Holder.INSTANCE;
    }

    @NonNull
    private synchronized MMKVPreferences store() {
        if (store == null) {
            store = MMKVCompat.moduleWithBusiness(MMKVModuleSource.BS, "galerie_break_point", false);
        }
        return store;
    }

    /**
     * Looks up the state stored for the tag and checks it against the file's length and time.
     * A state that does not match, or whose sign is too old, is dropped.
     */
    @NonNull
    public Pair<String, MultipartUploadState> searchBreakPoint(@Nullable String partTag, long length, long lastModified) {
        if (TextUtils.isEmpty(partTag)) {
            return new Pair<>(UploadFileConstant.SearchBreakPointStatus.NOT_FOUND.getStrValue(), null);
        }
        if (!inUse.add(partTag)) {
            return new Pair<>(UploadFileConstant.SearchBreakPointStatus.MD5_IN_USE.getStrValue(), null);
        }
        MultipartUploadState state = read(partTag);
        if (state == null) {
            return new Pair<>(UploadFileConstant.SearchBreakPointStatus.NOT_FOUND.getStrValue(), null);
        }
        if (state.getFileSize() != length || state.getLastModified() != lastModified) {
            remove(partTag);
            return new Pair<>(UploadFileConstant.SearchBreakPointStatus.FILE_CHANGED.getStrValue(), null);
        }
        if (System.currentTimeMillis() - state.getSignTime() > SIGN_LIFETIME_MS) {
            remove(partTag);
            return new Pair<>(UploadFileConstant.SearchBreakPointStatus.EXPIRED.getStrValue(), null);
        }
        return new Pair<>(UploadFileConstant.SearchBreakPointStatus.MATCHED.getStrValue(), state);
    }

    @Nullable
    private MultipartUploadState read(@NonNull String partTag) {
        String json = store().getString(partTag, null);
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        try {
            return gson.fromJson(json, MultipartUploadState.class);
        } catch (Exception e) {
            Logger.w(TAG, "bad break point of " + partTag + ": " + e.getMessage());
            remove(partTag);
            return null;
        }
    }

    public void save(@Nullable String partTag, @Nullable MultipartUploadState state) {
        if (TextUtils.isEmpty(partTag) || state == null) {
            return;
        }
        store().putString(partTag, gson.toJson(state));
    }

    public void remove(@Nullable String partTag) {
        if (TextUtils.isEmpty(partTag)) {
            return;
        }
        store().remove(partTag);
    }

    /**
     * The tag is free again for the next upload of the file.
     */
    public void onUploadFinished(@Nullable String partTag) {
        if (!TextUtils.isEmpty(partTag)) {
            inUse.remove(partTag);
        }
    }
}

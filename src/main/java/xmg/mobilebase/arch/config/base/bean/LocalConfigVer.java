/*
 * Holds a locally stored config version pair, cv and cvv, read by Gson, plus an optional md5. From
 * cv it lazily builds a CvParser supplier for validity checks, falling back to
 * CvParser.getDefault() when cv is empty. isValid requires a non-null parser whose checkValid
 * passes.
 */
package xmg.mobilebase.arch.config.base.bean;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

import xmg.mobilebase.arch.foundation.function.Supplier;
import xmg.mobilebase.arch.foundation.util.Functions;

import remoteconfig2.CvParser;

public class LocalConfigVer implements Serializable {
    /**
     * Transient, so it is null after deserialization and getParser rebuilds it on first use.
     */
    @Nullable
    private transient Supplier<CvParser> parser = null;

    @SerializedName("cv")
    @NonNull
    public String cv;

    @SerializedName("cvv")
    @NonNull
    public String cvv;

    @Nullable
    @SerializedName("md5")
    public String md5;

    public LocalConfigVer(String _cv, String _cvv) {
        cv = _cv;
        cvv = _cvv;
    }

    @NonNull
    public Supplier<CvParser> getParser() {
        if (parser == null) {
            parser = Functions.<CvParser>cache(new Supplier<CvParser>() {
                @Override
                public CvParser get() {
                    return TextUtils.isEmpty(cv) ? CvParser.getDefault() : new CvParser(cv);
                }
            });
        }
        return parser;
    }

    @NonNull
    public static LocalConfigVer empty() {
        // Both fields are empty, so the parser is the default one.
        return new LocalConfigVer("", "");
    }

    public boolean isValid() {
        return getParser() != null && getParser().get() != null && getParser().get().checkValid();
    }

    @Override
    @NonNull
    public String toString() {
        // md5 is left out of the text.
        return "LocalConfigVer{" +
                "cv='" + cv + '\'' +
                ", cvv=" + cvv +
                '}';
    }
}

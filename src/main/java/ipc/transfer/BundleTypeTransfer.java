/*
 * Carries BundleTransferable objects across a Parcel as the implementing class name followed by
 * the Bundle from toBundle. Reading rebuilds the object reflectively and fills it with
 * restoreFromBundle.
 */
package ipc.transfer;

import android.os.Bundle;
import android.os.Parcel;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import bundle.BundleTransferable;

import cc.suitalk.ipcinvoker.reflect.ReflectUtil;

public class BundleTypeTransfer implements TypeTransfer {

    @Override
    @Nullable
    public Object read(@NonNull Parcel in) {
        // Reads in the same order write wrote: class name first, then the Bundle.
        String className = in.readString();
        Bundle bundle = in.readBundle(getClass().getClassLoader());

        // When newInstance yields null, the Bundle has already been consumed and null is returned.
        BundleTransferable bundleTransferable = ReflectUtil.newInstance(className, BundleTransferable.class);
        if (null != bundleTransferable) {
            bundleTransferable.restoreFromBundle(bundle);
            return bundleTransferable;
        }

        return null;
    }

    @Override
    public void write(@NonNull Object o, @NonNull Parcel dest) {
        BundleTransferable bundleTransferable = (BundleTransferable) o;
        dest.writeString(bundleTransferable.getClass().getName());
        Bundle bundle = bundleTransferable.toBundle();
        dest.writeBundle(bundle);
    }

    @Override
    public boolean accepts(@NonNull Object o) {
        return o instanceof BundleTransferable;
    }
}

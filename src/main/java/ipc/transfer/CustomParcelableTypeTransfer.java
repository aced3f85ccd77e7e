/*
 * Handles CustomParcelable objects by writing their class name, then letting the object write its
 * own fields. Reading instantiates that class reflectively and lets it read the fields back.
 */
package ipc.transfer;

import android.os.Parcel;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cc.suitalk.ipcinvoker.reflect.ReflectUtil;

public class CustomParcelableTypeTransfer implements TypeTransfer {

    @Override
    @Nullable
    public Object read(@NonNull Parcel in) {
        Object ret = null;
        String clazz = in.readString();
        // If instantiation yields null, the object's fields stay unread in the parcel and null is
        // returned.
        CustomParcelable obj = ReflectUtil.newInstance(clazz, CustomParcelable.class);
        if (null != obj) {
            ret = obj;
            obj.readFromParcel(in);
        }
        return ret;
    }

    @Override
    public void write(@NonNull Object o, @NonNull Parcel dest) {
        CustomParcelable customParcelable = (CustomParcelable) o;
        dest.writeString(customParcelable.getClass().getName());
        customParcelable.writeToParcel(dest);
    }

    @Override
    public boolean accepts(@NonNull Object o) {
        return o instanceof CustomParcelable;
    }
}

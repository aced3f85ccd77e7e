package ipc.transfer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.os.Parcel;

import androidx.annotation.NonNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Objects crossing processes: written by the transfer that accepts them (custom layout before plain
 * Parcelable, as the IPC modules register them), read back by the transfer's name; an object no
 * transfer takes writes nothing and an unknown name reads nothing.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TypeTransferTest {

    public static class Point implements CustomParcelable {
        int x;
        String label;

        public Point() {
        }

        @Override
        public void writeToParcel(@NonNull Parcel parcel) {
            parcel.writeInt(x);
            parcel.writeString(label);
        }

        @Override
        public void readFromParcel(@NonNull Parcel parcel) {
            x = parcel.readInt();
            label = parcel.readString();
        }
    }

    @Test
    public void customParcelableRoundTrip() {
        TypeTransferRegistry.register(new CustomParcelableTypeTransfer(), new ParcelableTypeTransfer());
        Point point = new Point();
        point.x = 7;
        point.label = "seven";

        TypeTransfer transfer = TypeTransferRegistry.findTransfer(point);
        assertEquals(CustomParcelableTypeTransfer.class, transfer.getClass());
        Parcel parcel = Parcel.obtain();
        TypeTransferRegistry.write(point, parcel);
        parcel.setDataPosition(0);
        Point read = (Point) TypeTransferRegistry.read(transfer.getClass().getName(), parcel);
        assertEquals(7, read.x);
        assertEquals("seven", read.label);

        Parcel empty = Parcel.obtain();
        TypeTransferRegistry.write(new Object(), empty);
        assertEquals(0, empty.dataSize());
        assertNull(TypeTransferRegistry.read("no.such.Transfer", empty));
        parcel.recycle();
        empty.recycle();
    }
}

/*
 * Registers the three transfers and sends two test types through TypeTransferRegistry. Point uses
 * the custom layout and Session uses the Bundle transfer. Each object is written into a fresh
 * Parcel, the parcel is rewound, and the object is read back under its transfer's class name. A
 * plain Object and an unknown name check that nothing is written and that null is returned.
 */
package ipc.transfer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.os.Bundle;
import android.os.Parcel;

import androidx.annotation.NonNull;

import bundle.BundleTransferable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Objects crossing processes: written by the transfer that accepts them (in the order the IPC modules
 * register them: Parcelable, Bundle, custom layout), read back by the transfer's name; an object no
 * transfer takes writes nothing and an unknown name reads nothing.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TypeTransferTest {

    /**
     * Writes x and then label, and reads them in the same order. A Parcel keeps no field names, so
     * the two methods must stay in step.
     */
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

    public static class Session implements BundleTransferable {
        String token;

        public Session() {
        }

        @Override
        public Bundle toBundle() {
            // Only the token goes into the bundle, under the same key that restoreFromBundle
            // reads.
            Bundle bundle = new Bundle();
            bundle.putString("token", token);
            return bundle;
        }

        @Override
        public void restoreFromBundle(Bundle bundle) {
            token = bundle.getString("token");
        }
    }

    @Test
    public void customParcelableRoundTrip() {
        // Registered in the order the IPC modules use; Point is expected to match only the
        // custom-layout transfer.
        TypeTransferRegistry.register(new ParcelableTypeTransfer(), new BundleTypeTransfer(), new CustomParcelableTypeTransfer());
        Point point = new Point();
        point.x = 7;
        point.label = "seven";

        TypeTransfer transfer = TypeTransferRegistry.findTransfer(point);
        assertEquals(CustomParcelableTypeTransfer.class, transfer.getClass());
        Parcel parcel = Parcel.obtain();
        TypeTransferRegistry.write(point, parcel);
        // Rewinds to the start; otherwise reading would begin at the end of the written data.
        parcel.setDataPosition(0);
        // The transfer's class name is the key that read uses to choose the reader.
        Point read = (Point) TypeTransferRegistry.read(transfer.getClass().getName(), parcel);
        assertEquals(7, read.x);
        assertEquals("seven", read.label);

        Session session = new Session();
        session.token = "t-1";
        Parcel bundleParcel = Parcel.obtain();
        TypeTransferRegistry.write(session, bundleParcel);
        bundleParcel.setDataPosition(0);
        Session readSession = (Session) TypeTransferRegistry.read(BundleTypeTransfer.class.getName(), bundleParcel);
        assertEquals("t-1", readSession.token);
        bundleParcel.recycle();

        Parcel empty = Parcel.obtain();
        TypeTransferRegistry.write(new Object(), empty);
        // A size of zero shows nothing at all was written, not even a name.
        assertEquals(0, empty.dataSize());
        // Reading from the empty parcel under an unknown name returns null.
        assertNull(TypeTransferRegistry.read("no.such.Transfer", empty));
        parcel.recycle();
        empty.recycle();
    }
}

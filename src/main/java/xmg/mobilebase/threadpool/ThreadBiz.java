/*
 * Names the business areas that threads are grouped by, each with a short name, and lets a
 * constant cross Android Parcels as its ordinal.
 */
package xmg.mobilebase.threadpool;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

public enum ThreadBiz implements Parcelable {

    //业务传名用于精细化业务管控

    QUAVEFEN("AV"),
    Live("Live"),
    Moore("Moore"),
    Sagera("Sagera"),
    PXQ("PXQ"),

    CS("CS"),
    Chat("Chat"),

    Search("Search"),
    /**
     * Short names may differ from constant names: Network gives "NW", and QUAVEFEN gives "AV".
     */
    Network("NW"),

    Effect("Effect"),

    Goods("Goods"),
    BaseUI("BaseUI"),

    BS("BS"),

    Uno("Uno"),
    Lego("Lego"),

    SECURE("SECURE"),
    Mall("Mall"),
    Wallet("Wallet"),
    Home("Home"),
    Comment("Comment"),
    Checkout("Checkout"),
    Login("Login"),
    HX("HX"),
    BC("BC"),
    Almighty("Almighty"),

    ACT("ACT"),
    Popup("Popup"),

    Startup("Startup"),

    Subjects("Subjects"),

    Image("Image"),
    DNS("DNS"),

    Personal("Personal"),
    Papm("Papm"),
    Album("Album"),
    Tool("Tool"),
    Order("Order"),

    Map("Map"),

    Elfin("Elfin"),

    Router("Router"),

    STG("STG"),

    Tinker("Tinker"),

    FAS("FAS"),

    PDC("PDC"),

    Meco("Meco"),

    SA("SA"),

    Bridge("Bridge"),

    Test("Test"),

    IME("IME"),

    TEMU("TEMU"),

    Upgrade("Upgrade"),
    Cart("Cart"),
    Address("Address"),

    Reserved("RV");

    public static final Parcelable.Creator<ThreadBiz> CREATOR
            = new Parcelable.Creator<ThreadBiz>() {
        @Override
        @NonNull
        public ThreadBiz createFromParcel(@NonNull Parcel in) {
            // Reads back the ordinal that writeToParcel wrote, so both sides need the same
            // constant order: Live is written as 1 and read as values()[1]. Inserting or
            // reordering constants changes which value an index means, and an index past the end
            // throws ArrayIndexOutOfBoundsException.
            return values()[in.readInt()];
        }

        @Override
        @NonNull
        public ThreadBiz[] newArray(int size) {
            return new ThreadBiz[size];
        }
    };

    @NonNull
    private final String shortName;

    ThreadBiz(@NonNull String shortName) {
        this.shortName = shortName;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so the flags are 0.
        return 0;
    }

    @NonNull
    public String getShortName() {
        return shortName;
    }

    @Override
    public void writeToParcel(@NonNull Parcel dest, int flags) {
        dest.writeInt(ordinal());
    }
}

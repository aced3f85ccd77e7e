package cert;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The app's built-in certificate pins. The app ships none, so the list is empty: pins
 * then come from the system CAs (SystemCertPinProvider) and the remote white list
 * "network.white_cert_pin_list".
 */
public class DefaultCertPinProvider {

    private static class InstanceHolder {
        static final DefaultCertPinProvider instance = new DefaultCertPinProvider();
    }

    @NonNull
    public static DefaultCertPinProvider getInstance() {
        return InstanceHolder.instance;
    }

    @NonNull
    private final List<String> pinList = Collections.unmodifiableList(new ArrayList<String>());

    private DefaultCertPinProvider() {
    }

    @NonNull
    public List<String> getPinList() {
        return pinList;
    }
}

package app.scan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Binder;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;

import com.melvetor.bg.CommonApiImpl;
import com.melvetor.bg.api.common.CommonApi;
import com.melvetor.bg.mbasic.moduleapi.ModuleApi;
import com.melvetor.bg.pdascan.PdaScanManager;
import com.melvetor.bg.pdascan.ScanListener;
import com.melvetor.bg.pdascan.ScanResult;
import com.melvetor.bg.pdascan.device.BgScan;
import com.sunmi.scanner.ScannerManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import app.config6.AppContext;

/**
 * The PDA scan job on custom-ROM handhelds, whose scanner is a service of another app bound over
 * a binder: the service (here a binder that reads the calls as the device's service does) is
 * set up and switched on when a screen resumes, and a result it sends back through the app's
 * callback binder reaches the scan listeners with its code.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ScanServicesTest {
    private final List<ScanResult> scans = new ArrayList<>();
    private final List<String> calls = Collections.synchronizedList(new ArrayList<>());
    private final Map<Object, Object> settings = new ConcurrentHashMap<>();
    private IBinder callback;
    private Activity activity;

    @Before
    public void setUp() {
        forget();
        // The PDA flavour on a custom PDA ROM.
        ModuleApi.register(CommonApi.class, new CommonApiImpl() {
            @Override
            public boolean isPdaCode() {
                return true;
            }

            @Override
            public boolean isCustomPdaRom() {
                return true;
            }
        });
        ShadowSystemProperties.override("ro.product.pda", "true");
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        AppContext.setApplication(activity.getApplication());
    }

    /** The manager, the bound services and the PDA flavour are process-wide: leave none behind. */
    @After
    public void tearDown() {
        ModuleApi.register(CommonApi.class, new CommonApiImpl());
        ShadowSystemProperties.override("ro.product.pda", "");
        forget();
    }

    private static void forget() {
        ReflectionHelpers.setStaticField(PdaScanManager.class, "instance", null);
        ReflectionHelpers.setStaticField(BgScan.class, "servicePackage", "");
        ReflectionHelpers.setField(ScannerManager.getInstance(), "scanService", null);
        ReflectionHelpers.setField(ScannerManager.getInstance(), "appContext", null);
    }

    @Test
    public void bgScanServiceIsSetUpAndItsResultReachesListeners() throws Exception {
        ResolveInfo info = new ResolveInfo();
        info.serviceInfo = new ServiceInfo();
        info.serviceInfo.packageName = "com.example.scanservice";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent("com.melvetor.bg.action.SCAN_SERVICE"), info);
        shadowOf(activity.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName("com.example.scanservice", "com.melvetor.bg.scan.BgScanService"), new Binder() {
                    @Override
                    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
                        data.enforceInterface("com.melvetor.bg.scani.IScanInterface");
                        int call = code - FIRST_CALL_TRANSACTION;
                        calls.add(call == 2 ? "enabled " + data.readInt() : "call " + call);
                        reply.writeNoException();
                        if (call == 0) {
                            reply.writeInt(2); // version 2 of the service
                        } else if (call == 5) {
                            callback = data.readStrongBinder();
                        } else if (call == 8) {
                            settings.putAll(data.readHashMap(null));
                            reply.writeInt(1);
                            reply.writeMap(null);
                        } else if (call == 7) {
                            reply.writeMap(null);
                        }
                        return true;
                    }
                });
        PdaScanManager manager = startManager();
        for (int i = 0; i < 200 && !settings.containsKey("vibrateTime"); i++) {
            Thread.sleep(10);
        }
        assertEquals("100", settings.get("vibrateTime"));
        assertTrue(calls.toString(), calls.contains("enabled 1"));

        // The service sends a decoded code to the callback the app registered.
        com.melvetor.bg.scani.ScanResult sent = new com.melvetor.bg.scani.ScanResult();
        sent.code = "SF1234567890";
        sent.formatType = "CODE_128";
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        data.writeInterfaceToken("com.melvetor.bg.scani.IScanCallback");
        data.writeInt(1);
        sent.writeToParcel(data, 0);
        assertTrue(callback.transact(IBinder.FIRST_CALL_TRANSACTION, data, reply, 0));
        assertEquals(1, scans.size());
        assertEquals("SF1234567890", scans.get(0).code);
        assertEquals("CODE_128", scans.get(0).formatType);

        manager.onActivityPause(activity);
        assertEquals("enabled 0", calls.get(calls.size() - 1));
    }

    @Test
    public void customSunmiServiceResultReachesListeners() throws Exception {
        ShadowBuild.setBrand("SUNMI");
        shadowOf(activity.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.sunmi.scanner.IScanInterface").setPackage("com.sunmi.scanner"),
                new ComponentName("com.sunmi.scanner", "ScanService"), new Binder() {
                    @Override
                    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
                        data.enforceInterface("com.sunmi.scanner.IScanInterface");
                        calls.add(code + " " + data.readString());
                        if (code == 17) {
                            callback = data.readStrongBinder();
                        }
                        reply.writeNoException();
                        reply.writeInt(0);
                        return true;
                    }
                });
        PdaScanManager manager = startManager();
        assertTrue(calls.toString(), calls.get(0).startsWith("17 {\"key\":\"bg_callback\""));

        // The custom ROM hands each result over as JSON through the callback's error call.
        Parcel data = Parcel.obtain();
        data.writeInterfaceToken("com.sunmi.scanner.IDataCallback");
        data.writeString("{\"result\":{\"code\":\"6901234567892\",\"duration\":[10,20]}}");
        assertTrue(callback.transact(2, data, Parcel.obtain(), 0));
        assertEquals(1, scans.size());
        assertEquals("6901234567892", scans.get(0).code);
        assertEquals(10, scans.get(0).reportInfo.startScanTime);

        manager.onActivityPause(activity);
        assertTrue(calls.toString(), calls.get(calls.size() - 1).startsWith("18 {\"key\":\"bg_callback\""));
    }

    /** The app's start inits the manager; a screen resumes and the scan listeners are added. */
    private PdaScanManager startManager() {
        PdaScanManager manager = PdaScanManager.getInstance();
        manager.init(activity.getApplication());
        manager.addListener(new ScanListener() {
            @Override
            public void onScanWithImage(ScanResult res) {
                scans.add(res);
            }

            @Override
            public void onScanWithoutImage(ScanResult res) {
                scans.add(res);
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
        manager.onActivityResume(activity);
        shadowOf(Looper.getMainLooper()).idle();
        return manager;
    }
}

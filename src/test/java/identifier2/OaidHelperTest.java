package identifier2;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.atomic.AtomicBoolean;

import app.config6.AppContext;
import oaid.OaidProviderFactory;
import xmg.mobilebase.mmkv.Initializer;
import xmg.mobilebase.mmkv.MMKVCompat;
import xmg.mobilebase.putils.RomUtils;

/**
 * The OAID the secure service sends when it refreshes the device id (OaidHelper.getOaid): the
 * provider OaidProviderFactory picks for the device's ROM is set up once and asked; on a vivo ROM
 * that is the system's identifier content provider.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class OaidHelperTest {

    /** The vivo system identifier service. */
    public static class IdProvider extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(new String[]{"value"});
            if ("/IdentifierId/OAID".equals(uri.getPath())) {
                cursor.addRow(new Object[]{"vivo-oaid-51c2"});
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private static void forgetRom() {
        ReflectionHelpers.setStaticField(RomUtils.class, "romName", null);
        ReflectionHelpers.setStaticField(RomUtils.class, "romVersion", null);
    }

    @Before
    public void setUp() {
        Context context = RuntimeEnvironment.getApplication();
        AppContext.setApplication(RuntimeEnvironment.getApplication());
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100000, 100000, 100000);
        MMKVCompat.init(context, context.getPackageName(), true, false, false, new Initializer() {
            @Override
            public void loadSo(String name) {
            }

            @Override
            public boolean isReady() {
                return true;
            }
        });
        ShadowSystemProperties.override("ro.vivo.os.version", "13.0");
        // the ROM is read once per process, and the provider is made once per process on first use
        forgetRom();
        OaidProvider provider = OaidProvider.getInstance();
        ReflectionHelpers.setField(provider, "supplier", OaidProviderFactory.create());
        ReflectionHelpers.setField(provider, "initialized", new AtomicBoolean(false));
        ReflectionHelpers.setField(provider, "startTime", SystemClock.elapsedRealtime());
    }

    @After
    public void tearDown() {
        ShadowSystemProperties.reset();
        forgetRom();
        ReflectionHelpers.setField(OaidProvider.getInstance(), "supplier", null);
    }

    @Test
    public void vivoOaidComesFromTheSystemProvider() {
        ProviderInfo info = new ProviderInfo();
        info.authority = "com.vivo.vms.IdProvider";
        Robolectric.buildContentProvider(IdProvider.class).create(info);

        assertEquals("vivo-oaid-51c2", OaidHelper.getOaid());
    }
}

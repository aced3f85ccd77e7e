/*
 * Runs OaidProvider against a content provider registered under the vivo identifier authority, and
 * against a device where none is registered. setUp initializes MMKV and opens the "identifier"
 * store, then removes the OAID keys. This way each test starts with no kept value and the store
 * read after init shows what the provider wrote.
 */
package app.oaid4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowStatFs;

import app.config6.AppContext;
import xmg.mobilebase.mmkv.Initializer;
import xmg.mobilebase.mmkv.MMKVCompat;
import xmg.mobilebase.mmkv.MMKVPreferences;
import xmg.mobilebase.mmkv.constants.MMKVModuleSource;

/**
 * The OAID job on a vivo ROM (the provider OaidProviderFactory picks there): the OAID is read from
 * the system's identifier content provider and kept in the "identifier" store, where the other
 * processes read it; a device without that provider gives no OAID and keeps none.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class OaidProviderTest {
    /**
     * The store shared with OaidProvider; the tests read the OAID key from it after init.
     */
    private MMKVPreferences identifiers;

    /**
     * The vivo system identifier service as the code queries it.
     */
    public static class IdProvider extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // The cursor always has a single value column; only the OAID path gets a row, any
            // other path gets an empty cursor.
            MatrixCursor cursor = new MatrixCursor(new String[]{"value"});
            if ("/IdentifierId/OAID".equals(uri.getPath())) {
                cursor.addRow(new Object[]{"vivo-oaid-7f3a"});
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

    @Before
    public void setUp() {
        Context context = RuntimeEnvironment.getApplication();
        AppContext.setApplication(RuntimeEnvironment.getApplication());
        // Gives the data directory non-zero block counts, so a free-space query on it does not see
        // an empty disk.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100000, 100000, 100000);
        // loadSo does nothing and isReady reports true, so initialization goes on without this
        // hook loading a library.
        MMKVCompat.init(context, context.getPackageName(), true, false, false, new Initializer() {
            @Override
            public void loadSo(String name) {
            }

            @Override
            public boolean isReady() {
                return true;
            }
        });
        identifiers = MMKVCompat.moduleWithBusiness(MMKVModuleSource.CS, "identifier", true);
        // Both keys are removed so a value kept by an earlier test cannot pass as this test's
        // result.
        identifiers.remove("OAID");
        identifiers.remove("OAID_update");
    }

    @Test
    public void oaidIsReadFromSystemProviderAndKept() {
        ProviderInfo info = new ProviderInfo();
        info.authority = "com.vivo.vms.IdProvider";
        // Registers the provider under that authority for this test only; the other test registers
        // none, so its queries find no provider.
        Robolectric.buildContentProvider(IdProvider.class).create(info);

        OaidProvider provider = new OaidProvider();
        provider.init(RuntimeEnvironment.getApplication());

        // Reported as supported in both tests, so support does not depend on the provider being
        // installed.
        assertTrue(provider.isSupported());
        assertEquals("vivo-oaid-7f3a", provider.getOaid());
        // The value read from the provider's row is written to the store under the key OAID.
        assertEquals("vivo-oaid-7f3a", identifiers.getString("OAID"));
    }

    @Test
    public void deviceWithoutIdProviderKeepsNoOaid() {
        OaidProvider provider = new OaidProvider();
        provider.init(RuntimeEnvironment.getApplication());

        assertTrue(provider.isSupported());
        // With no provider to answer, the OAID is null rather than an empty string.
        assertNull(provider.getOaid());
        // isEmpty accepts null or an empty string, so either counts as nothing kept.
        assertTrue(TextUtils.isEmpty(identifiers.getString("OAID")));
    }
}

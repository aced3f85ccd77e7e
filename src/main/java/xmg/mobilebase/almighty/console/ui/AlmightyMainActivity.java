/*
 * On creation, stores the host in a static field shared by all instances and reads the launch type
 * from the "type" extra, defaulting to 0.
 */
package xmg.mobilebase.almighty.console.ui;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import almighty.host.AlmightyHost;
import xmg.mobilebase.almighty.AlmightyInstance;

public class AlmightyMainActivity extends AppCompatActivity {
    private static AlmightyHost almightyInstance;
    private int launchType;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        almightyInstance = AlmightyInstance.getHost();
        Intent intent = getIntent();
        if (intent != null && almightyInstance != null) {
            launchType = intent.getIntExtra("type",0);
        } else {
            // Without an intent or a host, the activity closes at once and launchType stays 0.
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Only type-0 launches clear the shared host reference.
        if (launchType == 0) {
            almightyInstance = null;
        }
    }
}

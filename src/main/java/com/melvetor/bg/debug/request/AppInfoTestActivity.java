package com.melvetor.bg.debug.request;

import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.navigation.fragment.NavHostFragment;

import com.melvetor.bg.R;

/**
 * Debug screen of the recorded API calls: hosts the nav_test_info graph (the call list, a call's
 * details) in its nav_test_info container.
 */
public class AppInfoTestActivity extends AppCompatActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.debug_activity_test_app_info);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.nav_test_info, NavHostFragment.create(R.xml.nav_test_info))
                    .commitNow();
        }
    }
}

package com.torlenex.android.ezgps.Activities;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The launcher. It asks once for the location permission and then opens Main, whatever the
 * answer: without it the GPS screens show no fix.
 */
public class PermissionsActivity extends AppCompatActivity {

    private static final int LOCATION_REQUEST = 1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Below API 23 the permission is granted at install, so Main opens at once.
        if (Build.VERSION.SDK_INT < 23 || checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            openMain();
        } else if (savedInstanceState == null) {
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, LOCATION_REQUEST);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Main opens whatever the answer and whatever the request code.
        openMain();
    }

    private void openMain() {
        startActivity(new Intent(this, Main.class));
        finish();
    }
}

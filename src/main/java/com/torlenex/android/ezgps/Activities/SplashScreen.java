/*
 * Shows the splash layout with the installed version name, prefixed by V., in the version
 * TextView.
 */
package com.torlenex.android.ezgps.Activities;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.torlenex.android.ezgps.R;

public class SplashScreen extends AppCompatActivity {

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash);
        TextView text = findViewById(R.id.version);
        // The app looks up its own package, so the catch only satisfies the checked exception; if
        // it fires, the label keeps its layout text.
        try {
			text.setText("V." + 
				getPackageManager().getPackageInfo(
					getPackageName(), 0).versionName);
		} catch (PackageManager.NameNotFoundException e) {}
		
    }

    /**
     * Only calls the superclass.
     */
    public void onResume() {
        super.onResume();

    }


}

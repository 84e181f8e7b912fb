/*
 * Shows the legal text layout and sets result code 3 with an empty intent for the activity that
 * started it.
 */
package com.torlenex.android.ezgps.Activities;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.torlenex.android.ezgps.R;

public class Legal extends AppCompatActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setResult(3, new Intent());
		setContentView(R.layout.legal);
	}
}

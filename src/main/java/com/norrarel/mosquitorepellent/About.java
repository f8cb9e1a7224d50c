/*
 * Shows a full-screen About page. onCreate drops the title bar and sets the layout. onResume fills
 * the title, version and content text views from string resources. The options menu opens market
 * links through ACTION_VIEW intents or shows an imprint dialog that closes with a single button.
 */
package com.norrarel.mosquitorepellent;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

/**
 * About Class
 * 
 * - Sets content layout of About Screen
 * 
 * 
 */
public class About extends Activity {

	private static final String APP_TAG = "com.norrarel.mosquitorepellent";

	private DisplayMetrics displayMetrics = new DisplayMetrics();
	// current app display specs
	private int displayWidth;
	private int displayHeight;
	private float displayScale;

	// layout elements
	private TextView tvTitle;
	private TextView tvVersion;
	private TextView tvContent;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {

		// Window features have to be requested before setContentView adds content, so this step
		// comes first in onCreate.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		super.onCreate(savedInstanceState);

		setContentView(R.layout.about);

	}

	@Override
	public void onResume() {
		super.onResume();
		Log.i(APP_TAG, "onResume about");
		
		getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		displayWidth = displayMetrics.widthPixels;
		displayHeight = displayMetrics.heightPixels;
		// target display scale - based on a display width of 640
		displayScale = (float) displayWidth / 640;

		// The views are looked up again on every resume rather than once in onCreate.
		tvTitle = (TextView) findViewById(R.id.tvTitle);
		tvVersion = (TextView) findViewById(R.id.tvVersion);
		tvContent = (TextView) findViewById(R.id.tvContent);

		tvTitle.setText(getResources().getString(R.string.app_name, "name"));
		// Builds one line from the version label, a ": " separator and the version string.
		tvVersion.setText(getResources().getString(R.string.about_version,
				"name")
				+ ": "
				+ getResources().getString(R.string.app_version, "name"));
		tvContent.setText(getResources().getString(R.string.about_content,
				"name"));

	}

	@Override
	public void onStop() {
		super.onStop();
		Log.i(APP_TAG, "onStop about");
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.about, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		case R.id.about_menu_moreapps: {
			// The target URL comes from a string resource, so whatever app handles ACTION_VIEW for
			// that URI opens it.
			Intent in=new Intent(Intent.ACTION_VIEW,Uri.parse(getResources().getString(R.string.app_marketdeveloperlink, "name")));
			startActivity(in);
			break;
		}

		case R.id.about_menu_imprint: {
			AlertDialog.Builder dlgImpressum = new AlertDialog.Builder(this);
			dlgImpressum.setTitle(getResources().getString(
					R.string.about_dialog_imprint_title, "name"));
			dlgImpressum.setMessage(getResources().getString(
					R.string.about_dialog_imprint_summary, "name"));
			dlgImpressum.setPositiveButton(
					getResources().getString(R.string.dialog_button_close,
							"name"), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							// Dismissing is all the button does; the dialog is rebuilt on every
							// menu selection.
							dialog.dismiss();
						}
					});
			AlertDialog dialogImpressum = dlgImpressum.create();
			dialogImpressum.show();
			break;

		}

		case R.id.about_menu_rateapp: {
			Intent in=new Intent(Intent.ACTION_VIEW,Uri.parse(getResources().getString(R.string.app_marketlink, "name")));
			startActivity(in);
			break;
		}

		}
		// Returns true for every item, including ids that match no case.
		return true;
	}

}

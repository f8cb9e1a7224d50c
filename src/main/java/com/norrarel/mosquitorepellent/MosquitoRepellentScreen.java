/*
 * Runs a full-screen screen that loops one of six raw audio clips, chosen from a touch strip and
 * switched on and off by a start/stop button. A large mosquito image shows the on/off state
 * through the colour of its ring. Shared state ties the parts together: pitch holds on/off,
 * pitchCurrent holds the selected segment (1–6), and mp holds the single player that startPitch,
 * stopPitch, onKeyDown, onDestroy and quitApp stop or replace. onCreate loads an ad and counts app
 * starts in preferences. onResume measures the display and draws every bitmap, and onStop recycles
 * those bitmaps, so drawing relies on onResume having run since the last stop.
 */
package com.norrarel.mosquitorepellent;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.google.ads.AdRequest;
import com.google.ads.AdView;

/**
 * MosquitoRepellentScreen Class
 * 
 * - Sets main content layout and implements mosquito repellent technology
 * 
 */
public class MosquitoRepellentScreen extends Activity implements
		OnTouchListener {

	private static final String APP_TAG = "com.norrarel.mosquitorepellent";

	private DisplayMetrics displayMetrics = new DisplayMetrics();
	// current app display specs
	private int displayWidth;
	private int displayHeight;
	/**
	 * Ratio of display width to 640, for example 720 / 640 = 1.125; every pixel size on this
	 * screen is multiplied by it.
	 */
	private float displayScale;
	/**
	 * Integer division happens before the value is stored as a float, so 1000 / 6 gives 166, not
	 * 166.67.
	 */
	private float pitchWidth;
	private int pitchHeight;
	private Typeface layoutFontFace;

	// states
	private int pitchCurrent = 1;
	private boolean pitch; // Sound
	/**
	 * Set during ACTION_MOVE to record whether the finger is inside any segment.
	 */
	private boolean pitchMove;

	// layout elements
	private ImageView ivTitle;
	private ImageView ivPitch;
	private ImageView ivMosquito;
	private ImageView ivStartPitch;
	/**
	 * Scaled in onResume and drawn into each bitmap that drawMosquito produces.
	 */
	private Bitmap imgMosquito = null;
	/**
	 * Stays null until sound is first started.
	 */
	private MediaPlayer mp = null;

	// advertising elements
	private AdView adAdView;
    private LinearLayout llAdMob;

    
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.i(APP_TAG, "onCreate MosquitoRepellentScreen");

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		super.onCreate(savedInstanceState);

		setContentView(R.layout.mosquitorepellentscreen);

		// admob
        adAdView = (AdView) findViewById(R.id.adView);
        llAdMob = (LinearLayout) findViewById(R.id.llAdMob);
        adAdView.loadAd(new AdRequest());
        
		// count starts of app
		int prefsStartCounter = 0;
		int prefsStartFirst = 0;
		SharedPreferences prefs = this.getSharedPreferences("app_prefs", Context.MODE_PRIVATE);
		prefsStartCounter = prefs.getInt("appStartCounter", 0);
		prefsStartFirst = prefs.getInt("appStartFirst", 0);
		// The counter goes up before it is saved, so the first launch stores 1.
		prefsStartCounter++;
		SharedPreferences.Editor prefEditor = prefs.edit();
		prefEditor.putInt("appStartCounter", prefsStartCounter);
		// Written once, as Unix seconds cast to int; later launches keep the first value.
		if (prefsStartFirst <= 0) {
			prefsStartFirst = (int) (System.currentTimeMillis() / 1000);
			prefEditor.putInt("appStartFirst", prefsStartFirst);
		}
		// commit writes synchronously, so the new count is stored before the dialog check below.
		prefEditor.commit();

		// ask for a rating on the 10th and 25th start
		if ((prefsStartCounter == 10) || (prefsStartCounter == 25)) {
			// Open Go to Market
			AlertDialog.Builder dlgRateMarket = new AlertDialog.Builder(this);
			dlgRateMarket.setIcon(android.R.drawable.ic_dialog_alert);
			dlgRateMarket.setTitle(getResources().getString(R.string.app_name,
					"name"));
			dlgRateMarket.setMessage(getResources().getString(
					R.string.dialog_ratemarket_question, "name"));
			dlgRateMarket.setPositiveButton(
					getResources().getString(R.string.dialog_button_yes,
							"name"), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							// Opens the market link and then closes the dialog.
							Intent in = new Intent(
									Intent.ACTION_VIEW,
									Uri.parse(getResources().getString(
											R.string.app_marketlink, "name")));
							startActivity(in);
							dialog.dismiss();
						}
					});
			dlgRateMarket.setNegativeButton(
					getResources().getString(R.string.dialog_button_no,
							"name"), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();
						}
					});
			AlertDialog dialog = dlgRateMarket.create();
			dialog.show();

		}

	}

	@Override
	public void onResume() {
		super.onResume();
		Log.i(APP_TAG, "onResume MosquitoRepellentScreen");
		// Metrics are read again on every resume, so the sizes follow the current display.
		getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		displayWidth = displayMetrics.widthPixels;
		displayHeight = displayMetrics.heightPixels;
		// target display scale - based on a display width of 640
		displayScale = (float) displayWidth / 640;

		pitchWidth = displayWidth / 6;
		// For example, a scale of 1.5 gives a 108-pixel strip.
		pitchHeight = (int) (72 * displayScale);
		// The typeface has to be loaded before drawPitch and drawButton, which both set it on
		// their paint.
		layoutFontFace = Typeface.createFromAsset(getAssets(),
				"Roboto-Regular.ttf");

		ivPitch = (ImageView) findViewById(R.id.ivPitch);
		// The saved segment is highlighted, so the selection survives a stop and resume.
		ivPitch.setImageBitmap(drawPitch(pitchCurrent));
		ivPitch.setOnTouchListener(this);

		ivTitle = (ImageView) findViewById(R.id.ivTitle);
		ivTitle.setImageBitmap(Bitmap.createScaledBitmap(BitmapFactory
				.decodeResource(getResources(), R.drawable.title),
				(int) (520 * displayScale), (int) (84 * displayScale), true));

		// Must be set before drawMosquito is called on the next lines.
		imgMosquito = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(
				getResources(), R.drawable.mosquito),
				(int) (380 * displayScale), (int) (420 * displayScale), true);
		ivMosquito = (ImageView) findViewById(R.id.ivMosquito);
		ivMosquito.setImageBitmap(drawMosquito());
		ivMosquito.setOnTouchListener(this);

		ivStartPitch = (ImageView) findViewById(R.id.ivStartPitch);
		// The label shows start or stop depending on pitch.
		ivStartPitch.setImageBitmap(drawButton(false));
		ivStartPitch.setOnTouchListener(this);

	}

	@Override
	public void onStop() {
		Log.i(APP_TAG, "onStop MosquitoRepellentScreen");
		super.onStop();
		// Each view's bitmap is detached from the view before it is recycled, so the view never
		// draws a recycled bitmap. The field is then nulled, and onResume looks it up again.
		BitmapDrawable tmpBitmapDrawable;
		Bitmap tmpBitmap;
		if (ivTitle != null) {
			tmpBitmapDrawable = (BitmapDrawable) ivTitle.getDrawable();
			ivTitle.setImageBitmap(null);
			ivTitle.setImageDrawable(null);
			ivTitle = null;
			if (tmpBitmapDrawable != null) {
				tmpBitmap = tmpBitmapDrawable.getBitmap();
				// The isRecycled check keeps a bitmap from being recycled twice.
				if ((tmpBitmap != null) && (tmpBitmap.isRecycled() == false)) {
					tmpBitmap.recycle();
				}
			}
		}
		if (ivPitch != null) {
			tmpBitmapDrawable = (BitmapDrawable) ivPitch.getDrawable();
			ivPitch.setImageBitmap(null);
			ivPitch.setImageDrawable(null);
			ivPitch = null;
			if (tmpBitmapDrawable != null) {
				tmpBitmap = tmpBitmapDrawable.getBitmap();
				if ((tmpBitmap != null) && (tmpBitmap.isRecycled() == false)) {
					tmpBitmap.recycle();
				}
			}
		}
		if (ivMosquito != null) {
			tmpBitmapDrawable = (BitmapDrawable) ivMosquito.getDrawable();
			ivMosquito.setImageBitmap(null);
			ivMosquito.setImageDrawable(null);
			ivMosquito = null;
			if (tmpBitmapDrawable != null) {
				tmpBitmap = tmpBitmapDrawable.getBitmap();
				if ((tmpBitmap != null) && (tmpBitmap.isRecycled() == false)) {
					tmpBitmap.recycle();
				}
			}
		}
		if (ivStartPitch != null) {
			tmpBitmapDrawable = (BitmapDrawable) ivStartPitch.getDrawable();
			ivStartPitch.setImageBitmap(null);
			ivStartPitch.setImageDrawable(null);
			ivStartPitch = null;
			if (tmpBitmapDrawable != null) {
				tmpBitmap = tmpBitmapDrawable.getBitmap();
				if ((tmpBitmap != null) && (tmpBitmap.isRecycled() == false)) {
					tmpBitmap.recycle();
				}
			}
		}

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The screen that a rotation creates starts silent, so this one's player must not outlive it.
		if (mp != null) {
			mp.release();
			mp = null;
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		int action = event.getAction();

		if (v == ivPitch) {
			// hit test of the touch against the six pitch segments
			switch (action) {

			case MotionEvent.ACTION_DOWN: {
				// Segment i covers x from pitchWidth*(i-1) to pitchWidth*i. With pitchWidth 180,
				// x=400 falls in segment 3 (360–540). Both edges count, so x=360 matches segments
				// 2 and 3, and the later draw, segment 3, wins. On ACTION_DOWN the segment is only
				// previewed; the sound does not change.
				for (int i = 1; i <= 6; i++) {
					if ((event.getX() >= (pitchWidth * (i - 1)))
							&& (event.getX() <= pitchWidth * i)
							&& (event.getY() >= 0) && (event.getY() <= pitchHeight)) {
						ivPitch.setImageBitmap(drawPitch(i));
					}
				}
				break;

			}

			case MotionEvent.ACTION_UP: {
				for (int i = 1; i <= 6; i++) {
					if ((event.getX() >= (pitchWidth * (i - 1)))
							&& (event.getX() <= pitchWidth * i)
							&& (event.getY() >= 0) && (event.getY() <= pitchHeight)) {
						// A change is made only when the segment differs. startPitch does nothing
						// while pitch is false, so a choice made while sound is off is used at the
						// next start.
						if (pitchCurrent != i) {
							pitchCurrent = i;
							startPitch();
						}
					}
				}

				// Redraws with the committed segment, which clears the preview if the finger was
				// lifted outside the strip.
				ivPitch.setImageBitmap(drawPitch(pitchCurrent));

				break;

			}

			case MotionEvent.ACTION_MOVE: {
				// If the finger leaves every segment, the highlight goes back to pitchCurrent.
				pitchMove = false;
				for (int i = 1; i <= 6; i++) {
					if ((event.getX() >= (pitchWidth * (i - 1)))
							&& (event.getX() <= pitchWidth * i)
							&& (event.getY() >= 0) && (event.getY() <= pitchHeight)) {
						ivPitch.setImageBitmap(drawPitch(i));
						pitchMove = true;
					}
				}
				if (pitchMove == false)
					ivPitch.setImageBitmap(drawPitch(pitchCurrent));

				break;

			}

			default:
				break;
			}
		} else if (v == ivStartPitch) {
			switch (action) {

			case MotionEvent.ACTION_DOWN: {
				ivStartPitch.setImageBitmap(drawButton(true));
				break;
			}

			case MotionEvent.ACTION_UP: {
				// Toggles only when the finger is lifted inside the button, so dragging off the
				// button cancels the press.
				if ((event.getX() >= 0) && (event.getY() >= 0)
						&& (event.getX() <= v.getWidth())
						&& (event.getY() <= v.getHeight())) {
					togglePitch();
				}

				// Redrawn after togglePitch, so the label already matches the new pitch state.
				ivStartPitch.setImageBitmap(drawButton(false));
				break;
			}

			default:
				break;
			}

		}
		// Returning true consumes the event, which keeps the views receiving MOVE and UP after
		// DOWN.
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back stops and releases the player before the default handling. Other keys return false
		// without calling super and are left unhandled.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (mp != null) {
				if ((mp.isPlaying() == true) || (mp.isLooping() == true)) {
					mp.setLooping(false);
					mp.stop();
				}
				mp.release();
				mp = null;
			}
			return super.onKeyDown(keyCode, event);
		}
		return false;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.mosquitorepellent, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		case R.id.mosquitorepellent_menu_moreapps: {
			Intent in = new Intent(Intent.ACTION_VIEW, Uri.parse(getResources()
					.getString(R.string.app_marketdeveloperlink, "name")));
			startActivity(in);
			break;
		}

		case R.id.mosquitorepellent_menu_about: {
			// An explicit intent opens the About activity inside this app.
			Intent in = new Intent(this, About.class);
			startActivity(in);
			break;
		}

		case R.id.mosquitorepellent_menu_rateapp: {
			Intent in = new Intent(Intent.ACTION_VIEW, Uri.parse(getResources()
					.getString(R.string.app_marketlink, "name")));
			startActivity(in);
			break;
		}
		case R.id.mosquitorepellent_menu_quit: {
			quitApp();
			break;

		}
		}
		return true;
	}

	/**
	 * Asks for confirmation before quitting. Yes stops looping playback, finishes the activity and
	 * then ends the process with System.exit(0); No only closes the dialog.
	 */
	public void quitApp() {
		AlertDialog.Builder dlgExit = new AlertDialog.Builder(this);
		dlgExit.setIcon(android.R.drawable.ic_dialog_alert);
		dlgExit.setTitle(getResources().getString(R.string.app_name, "name"));
		dlgExit.setMessage(getResources().getString(
				R.string.dialog_quitapp_question, "name"));
		dlgExit.setPositiveButton(
				getResources().getString(R.string.dialog_button_yes, "name"),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();

						// Force exit
						Log.i(APP_TAG, "quit app");
						if (mp != null) {
							if ((mp.isPlaying() == true)
									|| (mp.isLooping() == true)) {
								mp.setLooping(false);
								mp.stop();
							}
							mp = null;
						}
						finish();
						System.exit(0);

					}
				});
		dlgExit.setNegativeButton(
				getResources().getString(R.string.dialog_button_no, "name"),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();

					}
				});
		AlertDialog dialog = dlgExit.create();
		dialog.show();
	}

	/**
	 * Does nothing while pitch is false. Any running player is stopped and released before a new
	 * one is created for the selected segment, 1 mapping to p10k up to 6 for p20k.
	 */
	public void startPitch() {
		if (pitch == true) {
			if (mp != null) {
					if ((mp.isPlaying() == true) || (mp.isLooping() == true)) {
						mp.setLooping(false);
						mp.stop();
					}
					mp.release();
			}
			// For example, pitchCurrent 3 loads p14k.
			switch (pitchCurrent) {
			case 1: {
				mp = MediaPlayer.create(getApplicationContext(), R.raw.p10k);
				break;
			}
			case 2: {
				mp = MediaPlayer.create(getApplicationContext(), R.raw.p12k);
				break;
			}
			case 3: {
				mp = MediaPlayer.create(getApplicationContext(), R.raw.p14k);
				break;
			}
			case 4: {
				mp = MediaPlayer.create(getApplicationContext(), R.raw.p16k);
				break;
			}
			case 5: {
				mp = MediaPlayer.create(getApplicationContext(), R.raw.p18k);
				break;
			}
			case 6: {
				mp = MediaPlayer.create(getApplicationContext(), R.raw.p20k);
				break;
			}
			}
			// Looping is set before start, so the clip repeats until it is stopped.
			mp.setLooping(true);
			mp.start();
		}
	}

	/**
	 * Stops playback but keeps the player reference; startPitch releases and replaces it on the next
	 * start.
	 */
	public void stopPitch() {
		if (mp != null) {
				if ((mp.isPlaying() == true) || (mp.isLooping() == true)) {
					mp.setLooping(false);
					mp.stop();
				}
		}
	}

	/**
	 * The flag is flipped before startPitch runs because startPitch checks pitch. The mosquito is
	 * then redrawn so its ring colour matches the new state.
	 */
	public void togglePitch() {
		if (pitch == true) {
			pitch = false;
			stopPitch();
		} else {
			pitch = true;
			startPitch();
		}
		ivMosquito.setImageBitmap(drawMosquito());
	}

	/**
	 * Draws the strip, full display width by pitchHeight, with segment pressed shaded.
	 */
	public Bitmap drawPitch(int pressed) {

		Bitmap bitmap = Bitmap.createBitmap(displayWidth, pitchHeight,
				Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		Paint paint = new Paint();

		// Each label is centred in its segment: with pitchWidth 180, segment 1's text sits at
		// x=90.
		float pitchHalfWidth = pitchWidth / 2;

		paint.setTypeface(layoutFontFace);
		paint.setAntiAlias(true);
		paint.setStrokeWidth(0);
		paint.setColor(Color.parseColor("#000000"));
		canvas.drawRect(new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()),
				paint); // x1,y1,x2,y2

		paint.setTextAlign(Paint.Align.CENTER);
		paint.setTextSize(22 * displayScale);
		paint.setFakeBoldText(true); // true for bold
		String sPitch;
		for (int i = 1; i <= 6; i++) {
			if (i == pressed) {
				paint.setColor(Color.parseColor("#333333"));
				canvas.drawRect(new RectF(pitchWidth * (i - 1), 0, pitchWidth
						* i, bitmap.getHeight()), paint); // x1,y1,x2,y2
			}
			paint.setColor(Color.parseColor("#FFFFFF"));

			// The label is (i*2)+8, giving 10 for segment 1 up to 20 for segment 6.
			sPitch = Integer.toString((i * 2) + 8) + " "
					+ getResources().getString(R.string.main_khz, "name");
			// The baseline sits at 44*scale, inside the 72*scale-high strip.
			canvas.drawText(sPitch, (pitchWidth * i) - pitchHalfWidth,
					44 * displayScale, paint);
		}

		return bitmap;
	}

	public Bitmap drawMosquito() {
		// The bitmap is square, display width on each side.
		Bitmap bitmap = Bitmap.createBitmap(displayWidth, displayWidth,
				Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		Paint paint = new Paint();

		paint.setAntiAlias(true);

		if (pitch) {
			paint.setColor(Color.parseColor("#FF0000"));
			paint.setAlpha(125);
		} else {
			paint.setColor(Color.parseColor("#7B7B7B"));
			paint.setAlpha(75);
		}
		paint.setStyle(Paint.Style.FILL);
		// The radius is half the width minus 30*scale; on a 640-wide display that is 320 - 30 =
		// 290.
		canvas.drawCircle(displayWidth / 2, displayWidth / 2, (displayWidth / 2)
				- (30f * displayScale), paint);

		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(4 * displayScale);
		if (pitch) {
			paint.setColor(Color.parseColor("#BC2B2B"));
			paint.setAlpha(255);
		} else {
			paint.setColor(Color.parseColor("#FFFFFF"));
			paint.setAlpha(50);
		}
		canvas.drawCircle(displayWidth / 2, displayWidth / 2, (displayWidth / 2)
				- (30f * displayScale), paint);

		// The image is centred and drawn with the ring's paint, so its alpha carries over: fully
		// opaque when sound is on and faint (50) when off.
		canvas.drawBitmap(imgMosquito,
				(displayWidth - imgMosquito.getWidth()) / 2,
				(displayWidth - imgMosquito.getHeight()) / 2, paint);

		return bitmap;
	}

	public Bitmap drawButton(boolean buttonDown) {
		// The button is the display width minus 70*scale wide and 70*scale high.
		Bitmap bitmap = Bitmap.createBitmap(displayWidth
				- (int) (70 * displayScale),
				(int) (70 * displayScale), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		Paint paint = new Paint();

		paint.setTypeface(layoutFontFace);
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setAntiAlias(true);
		paint.setAlpha(255);

		// background
		if (buttonDown) {
			paint.setColor(Color.parseColor("#FFFFFF"));
		} else {
			paint.setColor(Color.parseColor("#C0C0C0"));
		}
		canvas.drawRoundRect(new RectF(0, 0, bitmap.getWidth(),
				bitmap.getHeight()), 12, 12, paint); // x1,y1,x2,y2

		// inner background
		if (buttonDown) {
			paint.setColor(Color.parseColor("#777777"));
		} else {
			paint.setColor(Color.parseColor("#000000"));
		}
		// The inner rectangle is inset 2 pixels, which leaves the outer colour visible as a
		// border.
		canvas.drawRoundRect(new RectF(2, 2, bitmap.getWidth() - 2,
				bitmap.getHeight() - 2), 12, 12, paint); // x1,y1,x2,y2

		// button text
		if (buttonDown) {
			paint.setColor(Color.parseColor("#FFFFFF"));
		} else {
			paint.setColor(Color.parseColor("#C0C0C0"));
		}
		paint.setAlpha(200);
		paint.setTextSize(32 * displayScale);
		// Stretches the glyphs horizontally by 1.95 times.
		paint.setTextScaleX(1.95f);
		paint.setFakeBoldText(true); // true for bold
		String buttonString;
		if (pitch) {
			buttonString = getResources().getString(
					R.string.main_stoprepelent, "name");
		} else {
			buttonString = getResources().getString(
					R.string.main_startrepelent, "name");
		}
		// The text is drawn in upper case and centred horizontally in the button.
		canvas.drawText(buttonString.toUpperCase(), bitmap.getWidth() / 2,
				46 * displayScale, paint);

		return bitmap;

	}

}

/*
 * Drives the main screen under Robolectric with native graphics, so assertions can read real
 * pixels of the drawn images: which pitch segment is shaded, whether the circle is red and how the
 * start button looks. Each test launches the activity through launch(), then feeds it raw touch
 * events, key events, menu selections and dialog button clicks. It checks the results in shared
 * preferences, started intents and the media players. Every MediaPlayer the screen creates is
 * collected in players in creation order, so tone() and assertReleased() can inspect the newest or
 * an earlier one. The static select, click and assertMarket helpers are also used by AboutTest.
 */
package com.norrarel.mosquitorepellent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MosquitoRepellentScreenTest {

	/**
	 * Image views whose size must equal their bitmap's and which must end inside the window.
	 */
	private static final int[] IMAGES = { R.id.ivTitle, R.id.ivPitch, R.id.ivMosquito, R.id.ivStartPitch };

	private final List<MediaPlayer> players = new ArrayList<>();
	private ActivityController<MosquitoRepellentScreen> controller;
	private MosquitoRepellentScreen activity;

	@Before
	public void tellTheHostAboutTheTones() {
		// Robolectric's media player needs info for each data source; this gives every source a
		// 1000 ms duration and no preparation delay.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(1000, 0));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
	}

	@Test
	public void launchShowsTheMainScreen() {
		launch();
		View root = activity.getWindow().getDecorView();
		for (int id : IMAGES) {
			ImageView view = activity.findViewById(id);
			Bitmap bitmap = bitmap(id);
			// Each view must be exactly as big as its bitmap, and its bottom edge, at[1] plus its
			// height, must not pass the bottom of the decor view.
			assertEquals(bitmap.getWidth(), view.getWidth());
			assertEquals(bitmap.getHeight(), view.getHeight());
			int[] at = new int[2];
			view.getLocationInWindow(at);
			assertTrue(at[1] + view.getHeight() <= root.getHeight());
		}
		// On launch only the first segment is shaded and the circle is not red.
		assertTrue(shaded(1));
		assertFalse(shaded(2));
		assertFalse(circleIsRed());
		assertSame(activity.findViewById(R.id.llAdMob), activity.findViewById(R.id.adView).getParent());
	}

	@Test
	public void startsAreCountedAndTheTenthAsksForARating() {
		launch();
		SharedPreferences prefs = prefs();
		assertEquals(1, prefs.getInt("appStartCounter", 0));
		int first = prefs.getInt("appStartFirst", 0);
		assertTrue(first > 0);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		// A counter of 9 before launch becomes 10, the start that shows the rating prompt, while
		// appStartFirst must keep the value from the first start.
		prefs.edit().putInt("appStartCounter", 9).commit();
		launch();
		assertEquals(10, prefs.getInt("appStartCounter", 0));
		assertEquals(first, prefs.getInt("appStartFirst", 0));
		click(AlertDialog.BUTTON_POSITIVE);
		assertMarket(activity, R.string.app_marketlink);
	}

	@Test
	public void ratingPromptOnlyOnTheTenthAndTwentyFifthStart() {
		// A counter of 10 becomes 11 with no prompt; a counter of 24 becomes 25, which shows it
		// again, and its negative button closes it without starting any activity.
		prefs().edit().putInt("appStartCounter", 10).commit();
		launch();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		prefs().edit().putInt("appStartCounter", 24).commit();
		launch();
		AlertDialog dialog = click(AlertDialog.BUTTON_NEGATIVE);
		assertFalse(dialog.isShowing());
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void buttonStartsTheSelectedToneAndStopsIt() {
		launch();
		Bitmap startLabel = bitmap(R.id.ivStartPitch);
		ImageView button = activity.findViewById(R.id.ivStartPitch);
		touch(button, MotionEvent.ACTION_DOWN, 5, button.getHeight() / 2);
		// While held down, the button's pixel at (5, half its height) turns #777777.
		assertEquals(Color.parseColor("#777777"), bitmap(R.id.ivStartPitch).getPixel(5, button.getHeight() / 2));

		touch(button, MotionEvent.ACTION_UP, 5, button.getHeight() / 2);
		MediaPlayer player = tone(R.raw.p10k);
		// Lifting the finger inside the button starts the first segment's tone, p10k, as a looping
		// player.
		assertTrue(player.isPlaying() && player.isLooping());
		assertTrue(circleIsRed());
		assertFalse(startLabel.sameAs(bitmap(R.id.ivStartPitch)));

		tap(R.id.ivStartPitch);
		assertFalse(player.isPlaying());
		assertFalse(circleIsRed());
		assertTrue(startLabel.sameAs(bitmap(R.id.ivStartPitch)));
	}

	@Test
	public void segmentTappedWhilePlayingSwitchesTheTone() {
		launch();
		tap(R.id.ivStartPitch);
		MediaPlayer first = tone(R.raw.p10k);
		// Segment 6 tapped while playing releases the p10k player and starts p20k, moving the
		// shading from segment 1 to 6.
		tapSegment(6);
		assertReleased(first);
		assertTrue(tone(R.raw.p20k).isPlaying());
		assertTrue(shaded(6));
		assertFalse(shaded(1));
	}

	@Test
	public void pitchChosenWhileSilentPlaysAtTheNextStart() {
		launch();
		// Choosing segment 3 while silent creates no player; the next start plays p14k. Stopping
		// and starting again releases the first player and makes a second, so each start gets a
		// fresh player.
		tapSegment(3);
		assertTrue(players.isEmpty());
		tap(R.id.ivStartPitch);
		assertTrue(tone(R.raw.p14k).isPlaying());
		tap(R.id.ivStartPitch);
		tap(R.id.ivStartPitch);
		assertReleased(players.get(0));
		assertEquals(2, players.size());
	}

	@Test
	public void releaseOutsideTheButtonOrOffTheStripChangesNothing() {
		launch();
		Bitmap unpressed = bitmap(R.id.ivStartPitch);
		View button = activity.findViewById(R.id.ivStartPitch);
		touch(button, MotionEvent.ACTION_DOWN, 5, 5);
		// The release point (-5,-5) lies outside the button, so no tone starts and the label stays
		// unpressed.
		touch(button, MotionEvent.ACTION_UP, -5, -5);
		assertTrue(players.isEmpty());
		assertTrue(unpressed.sameAs(bitmap(R.id.ivStartPitch)));

		View strip = activity.findViewById(R.id.ivPitch);
		touch(strip, MotionEvent.ACTION_DOWN, segmentCentre(3), 2);
		// Lifting 10 px below the strip drops the choice: segment 1 stays shaded and the next
		// start still plays p10k.
		touch(strip, MotionEvent.ACTION_UP, segmentCentre(3), strip.getHeight() + 10);
		assertTrue(shaded(1));
		assertFalse(shaded(3));
		tap(R.id.ivStartPitch);
		tone(R.raw.p10k);
	}

	@Test
	public void dragShadesTheSegmentUnderTheFinger() {
		launch();
		View strip = activity.findViewById(R.id.ivPitch);
		touch(strip, MotionEvent.ACTION_DOWN, segmentCentre(1), 2);
		touch(strip, MotionEvent.ACTION_MOVE, segmentCentre(4), 2);
		assertTrue(shaded(4));
		assertFalse(shaded(1));
		// Moving above the strip, to y = -10, puts the shading back on the selected segment 1.
		touch(strip, MotionEvent.ACTION_MOVE, segmentCentre(4), -10);
		assertTrue(shaded(1));
		assertFalse(shaded(4));
	}

	@Test
	public void backStopsTheToneAndCloses() {
		launch();
		tap(R.id.ivStartPitch);
		// Both the down and the up event are sent, as in a real back press; the tone must then be
		// released and the activity finishing.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertReleased(tone(R.raw.p10k));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void recreatingTheScreenReleasesTheTone() {
		launch();
		tap(R.id.ivStartPitch);
		// recreate() destroys the old activity, so its player must reach END.
		controller.recreate();
		assertReleased(tone(R.raw.p10k));
	}

	@Test
	public void quitAsksFirstAndYesExitsWithStatusZero() {
		launch();
		tap(R.id.ivStartPitch);
		select(activity, R.id.mosquitorepellent_menu_quit);
		// The negative answer leaves the activity running and the tone playing.
		click(AlertDialog.BUTTON_NEGATIVE);
		assertFalse(activity.isFinishing());
		assertTrue(tone(R.raw.p10k).isPlaying());

		select(activity, R.id.mosquitorepellent_menu_quit);
		// ExitTrap turns System.exit into a SecurityException; the finally block puts back the
		// previous manager even if the click throws something else.
		SecurityManager before = System.getSecurityManager();
		ExitTrap trap = new ExitTrap();
		System.setSecurityManager(trap);
		try {
			click(AlertDialog.BUTTON_POSITIVE);
		} catch (SecurityException expected) {
		} finally {
			System.setSecurityManager(before);
		}
		// status stays null if exit was never called, so this also proves that exit ran, and with
		// 0.
		assertEquals(Integer.valueOf(0), trap.status);
		assertTrue(activity.isFinishing());
		assertFalse(tone(R.raw.p10k).isPlaying());
	}

	@Test
	public void menuOpensTheStoreAndAbout() {
		launch();
		select(activity, R.id.mosquitorepellent_menu_moreapps);
		assertMarket(activity, R.string.app_marketdeveloperlink);
		select(activity, R.id.mosquitorepellent_menu_rateapp);
		assertMarket(activity, R.string.app_marketlink);
		select(activity, R.id.mosquitorepellent_menu_about);
		assertEquals(About.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void leavingAndReturningRedrawsTheScreenAndKeepsTheTone() {
		launch();
		tap(R.id.ivStartPitch);
		Bitmap title = bitmap(R.id.ivTitle);
		// Stopping must recycle the title bitmap and clear the view's drawable.
		controller.pause().stop();
		assertTrue(title.isRecycled());
		assertNull(((ImageView) activity.findViewById(R.id.ivTitle)).getDrawable());

		// Coming back must draw fresh bitmaps and keep the same single player playing, with the
		// circle still red.
		controller.restart().start().resume();
		for (int id : IMAGES) {
			assertFalse(bitmap(id).isRecycled());
		}
		assertTrue(circleIsRed());
		assertEquals(1, players.size());
		assertTrue(tone(R.raw.p10k).isPlaying());
	}

	/** Inflates the activity's own options menu and selects the item with the given id. */
	static void select(Activity activity, int id) {
		Menu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		activity.onOptionsItemSelected(menu.findItem(id));
	}

	static AlertDialog click(int which) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		dialog.getButton(which).performClick();
		// Runs work posted by the click, such as the dismiss, before the caller checks the result.
		shadowOf(Looper.getMainLooper()).idle();
		return dialog;
	}

	static void assertMarket(Activity activity, int link) {
		// getNextStartedActivity removes the intent it returns, so each call checks the next
		// activity started.
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals(activity.getString(link), intent.getDataString());
	}

	private void launch() {
		controller = Robolectric.buildActivity(MosquitoRepellentScreen.class).setup();
		activity = controller.get();
		// Runs anything posted to the main looper during setup before the test checks.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private SharedPreferences prefs() {
		// The counters persist in this file between launches within one test, so a second launch
		// sees what the first one wrote.
		return RuntimeEnvironment.getApplication().getSharedPreferences("app_prefs", Context.MODE_PRIVATE);
	}

	private Bitmap bitmap(int id) {
		return ((BitmapDrawable) ((ImageView) activity.findViewById(id)).getDrawable()).getBitmap();
	}

	/** The newest player, which must play the given tone. */
	private MediaPlayer tone(int raw) {
		// Fails with an index error if no player has been created yet.
		MediaPlayer player = players.get(players.size() - 1);
		assertEquals(raw, shadowOf(player).getSourceResId());
		return player;
	}

	private static void assertReleased(MediaPlayer player) {
		// END is the state a Robolectric player reaches after release().
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
	}

	private static void touch(View view, int action, float x, float y) {
		// Down time, event time and meta state are all 0; the event is recycled once the view has
		// handled it.
		MotionEvent event = MotionEvent.obtain(0, 0, action, x, y, 0);
		view.dispatchTouchEvent(event);
		event.recycle();
	}

	private void tap(int id) {
		View view = activity.findViewById(id);
		// Down and up at the same point (5,5), so the release counts as inside the view.
		touch(view, MotionEvent.ACTION_DOWN, 5, 5);
		touch(view, MotionEvent.ACTION_UP, 5, 5);
	}

	private float segmentCentre(int segment) {
		// Integer width / 6 gives one sixth of the strip; with a width of 600, segment 3 gives 2.5
		// * 100 = 250.
		return (segment - 0.5f) * (bitmap(R.id.ivPitch).getWidth() / 6);
	}

	private void tapSegment(int segment) {
		View strip = activity.findViewById(R.id.ivPitch);
		// y = 2 keeps the touch just inside the strip's top edge.
		touch(strip, MotionEvent.ACTION_DOWN, segmentCentre(segment), 2);
		touch(strip, MotionEvent.ACTION_UP, segmentCentre(segment), 2);
	}

	private boolean shaded(int segment) {
		Bitmap strip = bitmap(R.id.ivPitch);
		// Reads a point 2 px into the segment from its left edge, at y = 2; with a width of 600,
		// segment 6 reads x = 502. #333333 marks the shaded segment.
		return strip.getPixel((segment - 1) * (strip.getWidth() / 6) + 2, 2) == Color.parseColor("#333333");
	}

	/** A point inside the circle, above the mosquito: red while the tone is on. */
	private boolean circleIsRed() {
		Bitmap mosquito = bitmap(R.id.ivMosquito);
		// y is taken from the width too: width / 10 down from the top, on the centre column. Red
		// above 200 with green below 50 counts as red.
		int pixel = mosquito.getPixel(mosquito.getWidth() / 2, mosquito.getWidth() / 10);
		return Color.red(pixel) > 200 && Color.green(pixel) < 50;
	}

	/** Turns System.exit into a SecurityException and keeps its status. */
	private static class ExitTrap extends SecurityManager {
		Integer status;

		@Override
		public void checkExit(int status) {
			// Records the status first, then throws, so the exit never happens.
			this.status = status;
			throw new SecurityException("exit " + status);
		}

		/**
		 * Allowing every other permission lets the test put the previous manager back and the
		 * runtime keep working.
		 */
		@Override
		public void checkPermission(java.security.Permission permission) {
		}
	}
}

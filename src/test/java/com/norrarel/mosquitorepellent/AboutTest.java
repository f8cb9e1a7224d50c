/*
 * Drives the About activity under Robolectric and checks its texts, the imprint dialog and the two
 * store links in its menu. It reuses the menu, dialog and intent helpers of the main screen test.
 */
package com.norrarel.mosquitorepellent;

import static com.norrarel.mosquitorepellent.MosquitoRepellentScreenTest.assertMarket;
import static com.norrarel.mosquitorepellent.MosquitoRepellentScreenTest.click;
import static com.norrarel.mosquitorepellent.MosquitoRepellentScreenTest.select;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class AboutTest {

	private About about;

	@Before
	public void launch() {
		// setup() takes the activity through create, start and resume and makes it visible, so
		// findViewById works in every test.
		about = Robolectric.buildActivity(About.class).setup().get();
	}

	@Test
	public void showsNameVersionAndText() {
		assertEquals("Mosquito Repellent", text(R.id.tvTitle));
		assertEquals("Version: " + about.getString(R.string.app_version), text(R.id.tvVersion));
		assertEquals(about.getString(R.string.about_content), text(R.id.tvContent));
	}

	@Test
	public void imprintShowsItsDialogAndCloseDismissesIt() {
		select(about, R.id.about_menu_imprint);
		ShadowAlertDialog imprint = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(about.getString(R.string.about_dialog_imprint_title), imprint.getTitle().toString());
		assertEquals(about.getString(R.string.about_dialog_imprint_summary), imprint.getMessage().toString());
		// click returns the dialog it pressed, so this checks that the positive button dismissed
		// it.
		assertFalse(click(AlertDialog.BUTTON_POSITIVE).isShowing());
	}

	@Test
	public void menuOpensTheStore() {
		select(about, R.id.about_menu_moreapps);
		// Each select must be checked before the next one, because assertMarket takes the oldest
		// started intent off the shadow's queue.
		assertMarket(about, R.string.app_marketdeveloperlink);
		select(about, R.id.about_menu_rateapp);
		assertMarket(about, R.string.app_marketlink);
	}

	private String text(int id) {
		return ((TextView) about.findViewById(id)).getText().toString();
	}
}

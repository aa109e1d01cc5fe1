/*
 * Checks the dialogs the page asks for (alerts, confirms, the native confirm), toasts, the loading
 * indicator, the back button and the offline menu. The page's own JavaScript does not run here, so
 * each test calls the app's WebChromeClient itself and then taps the latest dialog's buttons. A
 * command that carries a title makes the next page alert or confirm show that title.
 */
package com.brasavia.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import com.brasavia.android.translate.Translator;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class DialogsTest extends AppTestBase {

	/**
	 * The dialog shown last, since each step opens a new one.
	 */
	private static AlertDialog dialog() {
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	/**
	 * Idling after the tap lets the work that the button's handler posted to the main looper run
	 * before the next assertion.
	 */
	private static void click(AlertDialog d, int button) {
		d.getButton(button).performClick();
		idle();
	}

	private static String message(AlertDialog d) {
		return shadowOf(d).getMessage().toString();
	}

	@Test
	public void pageDialogsToastAndLoading() throws Exception {
		launch();
		WebChromeClient chrome = shadowOf(BrasaVia.myWebView).getWebChromeClient();
		local("local://alert?message='Saved'&title='Note'&lun=1");
		assertNotNull(loadedUrl("javascript: alert('Saved');"));
		// the page runs the alert, which the app's chrome client shows with the title given
		chrome.onJsAlert(BrasaVia.myWebView, "", "Saved", null);
		assertEquals("Note", shadowOf(dialog()).getTitle().toString());
		assertEquals("Saved", message(dialog()));
		// An alert that no alert command came before shows an empty title.
		chrome.onJsAlert(BrasaVia.myWebView, "", "Own", null);
		assertEquals("", shadowOf(dialog()).getTitle().toString());

		local("local://confirm?message='Delete?'&title='Q'&callback=done()&lun=2");
		assertNotNull(loadedUrl("javascript: confirm('Delete?');"));
		// The JsResult's receiver ignores the answer, so the test checks only what the app does
		// when OK is tapped.
		chrome.onJsConfirm(BrasaVia.myWebView, "", "Delete?", new JsResult(r -> { }) { });
		assertEquals("Q", shadowOf(dialog()).getTitle().toString());
		click(dialog(), DialogInterface.BUTTON_POSITIVE);
		// OK on the confirm runs the callback that the command named.
		assertNotNull(awaitUrl("done()"));

		local("local://nativeLocalConfirm?message=Offline%20mode&title=Off&cancelLabel=Show%20again&lun=3");
		assertEquals("Offline mode", message(dialog()));
		// The negative button, labelled by cancelLabel, asks the page to show the offline tip
		// again.
		click(dialog(), DialogInterface.BUTTON_NEGATIVE);
		assertNotNull(loadedUrl("xc_showUserTipOfflineModeAgain()"));
		assertNotNull(awaitUrl("xc_msg_process_finished(3,false)"));

		local("local://displayToast?message=Hello%20world&lun=4");
		assertEquals("Hello world", ShadowToast.getTextOfLatestToast());
		local("local://showLoading?lun=5");
		assertTrue(app._progressDialog.isShowing());
		local("local://hideLoading?lun=6");
		assertFalse(app._progressDialog.isShowing());
		assertNotNull(awaitUrl("xc_msg_process_finished(6,false)"));
	}

	@Test
	public void backClosesTheShareDialogThenAsksToExit() throws Exception {
		launch();
		// The page reports its share dialog open, so the next back press closes that dialog and
		// does not ask to exit.
		local("local://shareDialogOpened?lun=1");
		assertNotNull(awaitUrl("xc_msg_process_finished(1,false)"));
		app.onBackPressed();
		assertNotNull(loadedUrl("javascript: closeShareWin();"));
		assertFalse(app.shareDialogOpen);
		local("local://shareDialogOpened?lun=2");
		// Opening and then closing the dialog clears the flag, so this time back brings the exit
		// question.
		local("local://shareDialogClosed?lun=3");
		assertNotNull(awaitUrl("xc_msg_process_finished(3,false)"));
		app.onBackPressed();
		AlertDialog exit = dialog();
		assertEquals(Translator.getInstance().exit, message(exit));
		click(exit, DialogInterface.BUTTON_POSITIVE);
		// Confirming the exit records in the preferences that back closed the app.
		assertTrue(app.brasaViaSharedPreferences.getBoolean("closedFromBackButton", false));
		assertTrue(app.isFinishing());
	}

	@Test
	public void offlineMenuWithoutSavedIssuesOffersOnlyExit() throws Exception {
		launch();
		// The content folder holds no saved issues, so the menu offers only the exit.
		local("local://showOfflineMenu?lun=1");
		AlertDialog menu = dialog();
		assertEquals(Translator.getInstance().offlineNoIssues, message(menu));
		click(menu, DialogInterface.BUTTON_POSITIVE);
		assertTrue(app.isFinishing());
	}
}

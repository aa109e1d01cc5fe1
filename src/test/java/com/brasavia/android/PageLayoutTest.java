/*
 * Checks that the pages are fitted into the window and laid out in slots, that an image command
 * draws into its slot, and that slots are reused when far pages are shown.
 */
package com.brasavia.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.RelativeLayout;
import com.telsavio.gridview.app.R;
import org.junit.Test;

public class PageLayoutTest extends PageTestBase {

	@Test
	public void pagesAreLaidOutFittedDrawnAndTheirSlotsReused() throws Exception {
		pages();
		// Page 12 is a double truck, so -1 holds its second slot.
		assertArrayEquals(new String[] {"11", "12", "-1", "13", "14", "15", "16", "17"}, app.pages);
		assertNotNull(loadedUrl("xc_msg_process_finished(1,false)"));
		assertNotNull(loadedUrl("xc_msg_process_finished(2,false)"));
		// fitted: min(320 / 80, 240 / 120)
		assertEquals(2.0f, app.actualScale, 0);
		RelativeLayout.LayoutParams window = (RelativeLayout.LayoutParams) app.findViewById(R.id.scene_layout).getLayoutParams();
		// Left and top margins 10 and 20, size 320 by 240.
		assertArrayEquals(new int[] {10, 20, 320, 240}, new int[] {window.leftMargin, window.topMargin, window.width, window.height});
		// the double truck is two slots wide
		assertEquals(160, slot(0).getWidth());
		assertEquals(320, slot(1).getWidth());
		assertEquals(160, slot(1).getLeft());

		String low = image("1/low.png");
		local("local://xc_getImage_draw?pageId=12&type=LL&base64image=" + low + "&sizeX=2&sizeY=3&lun=3");
		// The low image fills the 320 by 240 double slot.
		assertTrue(waitFor(() -> drawn(slot(1)).contains("newsmemvol/p/1/low.png at (0,0) with height=240 and width=320")));
		assertNotNull(loadedUrl("xc_msg_process_finished(3,false)"));
		local("local://xcj_loadFullpage?pageId=12&type=HR&base64image=" + image("1/hr.png") + "&lun=4");
		assertNotNull(loadedUrl("xc_msg_process_finished(4,false)"));

		// six slots: page 17's neighbours take the slots of pages 11 and 12
		local("local://xc_scrollToPage?pageId=17&lun=5");
		assertEquals(6, app.midResView.getChildCount());
		assertEquals(6, slot(0).pageId);
		assertEquals(7, slot(1).pageId);
		// Slot 1 now holds index 7 at 7 * 160 = 1120, and the reused slot has dropped page 12's
		// low image.
		assertEquals(1120, slot(1).getLeft());
		assertFalse(drawn(slot(1)).contains("low.png"));
	}
}

package de.elravex.myd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;

import org.junit.Test;

public class MainTest extends AppTest {

	@Test
	public void emptyDatabaseShowsMainScreenAndWelcome() {
		ActMain main = start(ActMain.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
		LinearLayout chart = (LinearLayout) main.findViewById(R.id.main_placeholder);
		assertTrue(chart.getChildAt(0) instanceof ViewAutoDilts);
		assertEquals(View.GONE, main.findViewById(R.id.main_blessings).getVisibility());
		assertEquals(View.VISIBLE, main.findViewById(R.id.main_adview).getVisibility());
		startNext(main, ActHello.class);
	}
}

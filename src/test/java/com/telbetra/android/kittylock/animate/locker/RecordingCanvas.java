package com.telbetra.android.kittylock.animate.locker;

import android.graphics.Canvas;
import android.graphics.Paint;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLegacyCanvas;

import java.util.ArrayList;
import java.util.List;

/**
 * Test helper: the host's canvas keeps drawn text per canvas, and the lock screen's canvases are
 * its own, so this one also lists every text drawn with its paint colour and typeface.
 */
@Implements(Canvas.class)
public class RecordingCanvas extends ShadowLegacyCanvas {
	public static final List<String> texts = new ArrayList<String>();
	public static final List<Paint> paints = new ArrayList<Paint>();

	@Implementation
	@Override
	protected void drawText(String text, float x, float y, Paint paint) {
		texts.add(text);
		paints.add(paint);
		super.drawText(text, x, y, paint);
	}
}

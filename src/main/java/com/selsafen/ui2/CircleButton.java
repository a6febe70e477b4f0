/*
 * Draws a button as a call-green circle behind its text, with the view's own background cleared so
 * only the circle shows.
 */
package com.selsafen.ui2;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.Button;

import com.jeoprime.dialer.app.R;

/* A round button: a filled circle behind its text. */
public class CircleButton extends Button
{
	final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public CircleButton(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		this.paint.setColor(context.getResources().getColor(R.color.callGreen));
		setBackgroundColor(0);
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		// The radius is half the shorter side, so a 120×80 view gets a 40-pixel circle centred at
		// (60, 40) that stays inside the bounds.
		canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, Math.min(getWidth(), getHeight()) / 2f, this.paint);
		// The circle is painted before super.onDraw so that the text lands on top of it.
		super.onDraw(canvas);
	}
}

/*
 * A seek bar that draws four colored vertical marker lines over itself. Each marker position is a
 * percentage of the track width held in levels; setMarkLevel changes one and triggers a redraw.
 * onDraw turns each percentage into an x coordinate inside the padding.
 */
package android.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;

public class SeekBarMarked extends SeekBar {

	/**
	 * Marker positions as percentages of the padded track width, defaulting to 10, 25, 75 and 90.
	 */
	int[] levels = new int[4];
	int measuredWidth = 40; 
	int measuredHeight = 20;

	public SeekBarMarked(Context context) {
		super(context);
		initme();
	}

	public SeekBarMarked(Context context, AttributeSet attrs) {
		super(context, attrs);
		initme();
	}

	public SeekBarMarked(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initme();
	}
	
	private void initme()
	{
		levels[0] = 10;
		levels[1] = 25;
		levels[2] = 75;
		levels[3] = 90;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Records the size part of each spec before the superclass does its own measuring.
		measuredWidth  = SeekBarMarked.MeasureSpec.getSize(widthMeasureSpec);
		measuredHeight = SeekBarMarked.MeasureSpec.getSize(heightMeasureSpec);
	    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
	
	public void setMarkLevel(int level, int pos)
	{
		// Indices at or beyond the four markers are ignored, and an unchanged value skips the
		// redraw.
		if (level < levels.length)
		{
			if (levels[level] != pos)
			{
				levels[level] = pos;
				invalidate();
			}
		}
	}
	
	int getX(int level, int eff_w){
		// Multiplies before dividing so integer division keeps precision, e.g. 25 * 200 / 100
		// gives 50.
		return levels[level]*eff_w/100;
	}
	
    @Override
    protected void onDraw(Canvas canvas) {
		// Drawn after the superclass so the markers appear on top of the bar.
		super.onDraw(canvas);
		int h = getMeasuredHeight();
		int w = getMeasuredWidth();
		
        Paint p = new  Paint();
        p.setStrokeWidth(3);        
        int paddingLeft = getPaddingLeft();
        // Track width without padding; for example, 240 wide with 20 padding each side gives 200.
        int eff_w = w-getPaddingRight()-paddingLeft;

        
        p.setColor(Color.BLUE);
        int x0 = paddingLeft + getX(0, eff_w);
        // A negative x is not drawn.
        if (x0 >= 0)
        	canvas.drawLine(x0, 0, x0, h, p);
        
        p.setColor(Color.YELLOW);
        int x1 = paddingLeft + getX(1, eff_w);
        if (x1 >= 0) 
        	canvas.drawLine(x1, 0, x1, h, p);
        
        p.setColor(Color.RED);
        int x2 = paddingLeft + getX(2, eff_w);
        if (x2 >= 0) 
        	canvas.drawLine(x2, 0, x2, h, p);
        
        p.setColor(Color.GREEN);
        int x3 = paddingLeft + getX(3, eff_w);
        if (x3 >= 0) 
        	canvas.drawLine(x3, 0, x3, h, p);
    }
}

/*
 * A text view that draws its own text in a single size chosen to fill the view. onDraw steps the
 * size by whole units until the text's width and line height just fit the measured size, then
 * centres it horizontally on the bottom edge.
 */
package android.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.FontMetrics;
import android.util.AttributeSet;

public class TextViewAuto extends TextView {

	public TextViewAuto(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public TextViewAuto(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TextViewAuto(Context context) {
		super(context);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		int h = getMeasuredHeight();
		int w = getMeasuredWidth();
		
        Paint p = new  Paint();
        
        p.setColor(getCurrentTextColor());
        // The search starts from size 0 and moves one unit per step.
        float textSize = 0;
        p.setTextSize(textSize);
        String sdata = String.valueOf(getText());
		Float sWidth = p.measureText(sdata);
        FontMetrics fm = p.getFontMetrics();
        // Line height, from the top of the ascent to the bottom of the descent.
        float s = fm.descent - fm.ascent;
        // Shrink until the text fits, then grow to the largest size that still fits.
        if (sWidth > w || s > h)
        {
        	while (sWidth > w || s > h)
        	{
        		textSize -= 1;
        		p.setTextSize(textSize);
        		sWidth = p.measureText(sdata);
        	    fm = p.getFontMetrics();
        	    s = fm.descent - fm.ascent;
            }
        }
        
        if (sWidth < w && s < h)
        {
        	while (sWidth < w && s < h)
        	{
        		textSize += 1;
        		p.setTextSize(textSize);
        		sWidth = p.measureText(sdata);
        	    fm = p.getFontMetrics();
        	    s = fm.descent - fm.ascent;
        	}
      		// The grow loop stops at the first size that no longer fits, so one step back is the
      		// largest fitting size.
      		p.setTextSize(textSize - 1);
    		sWidth = p.measureText(sdata);
        }
		int x = w/2;
		// Baseline is raised by the descent so descenders stay inside the view.
		int y = h - (int)(p.getFontMetrics().descent);
		canvas.drawText(sdata, x - sWidth/2, y, p);
    }

}

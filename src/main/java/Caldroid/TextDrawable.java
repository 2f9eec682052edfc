/*
 * Draws a small text badge. The whole canvas is filled with one of two background colors, chosen
 * by whether diff_cell_color is "today". A filled rounded rectangle, sized by the text length, is
 * drawn near the top-left, and the text goes over it in bold black at 24 px.
 */
package Caldroid;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

public class TextDrawable extends Drawable {

    private final String text;
    private final Paint paint;
    private final Paint mPaint = new Paint();
    private final int textSize = 24;
    public final String diff_cell_color;

    public TextDrawable(String text, String diff_cell_color) {

        this.text = text;
        this.diff_cell_color = diff_cell_color;
        this.paint = new Paint();
        paint.setColor(Color.BLACK);
        paint.setTextSize(textSize );
        paint.setAntiAlias(true);
        paint.setFakeBoldText(true);
        paint.setStyle(Paint.Style.FILL);

    }

    @Override
    public void draw(Canvas canvas) {
        mPaint.setARGB(0xff, 255, 163, 71);
        mPaint.setStrokeWidth(2);
        mPaint.setStyle(Paint.Style.FILL);
        RectF mRect = new RectF();
        // The rectangle runs from x 6 to a right edge of 23 for one character, 37 for two (e.g.
        // "12"), or 51 for three or more. Its height is fixed, from y 6 to 32.
        mRect.left = 6;
        mRect.top = 6;
        // Background width grows with the number of characters
        if (text.length() > 2){
            mRect.right = 27+  textSize ;
        }
        else if (text.length() > 1){
            mRect.right = 13 +  textSize ;
        }
        else {
            mRect.right = -1+  textSize ;
        }
        mRect.bottom = 32;
        // diff_cell_color must be non-null, since equals is called on it.
        if (diff_cell_color.equals("today")){
            canvas.drawARGB(0xff, 255, 255, 0);
        }else {
            canvas.drawARGB(0xff, 255, 255, 255);
        }

        canvas.drawRoundRect(mRect, 1, 1, mPaint);
        canvas.drawText(text, 7, 28, paint);

    }

    /**
     * Only the text paint takes the alpha and the color filter; the background fill and the
     * rectangle ignore both.
     */
    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        paint.setColorFilter(cf);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }



 }

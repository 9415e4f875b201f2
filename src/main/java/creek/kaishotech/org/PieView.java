/*
 * Draws the pie for the positive values in valueArray, clockwise from the top. Each drawn slice
 * gets a colour square and a label in a legend column to the right. setData swaps in the arrays
 * and requests a redraw. startTime and endTime are stored but not used in drawing.
 */
package creek.kaishotech.org;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Draws one slice per positive value, each with its label beside the pie.
 */
public class PieView extends View {
    /**
     * Colours are picked by drawn-slice count, so the eleventh drawn slice reuses the first
     * colour.
     */
    private static final int[] COLORS = {0xFFE53935, 0xFF1E88E5, 0xFF43A047, 0xFFFB8C00, 0xFF8E24AA,
            0xFF00ACC1, 0xFFFDD835, 0xFF6D4C41, 0xFF546E7A, 0xFFD81B60};
    /**
     * Empty arrays make the total 0, so nothing is drawn before setData is called.
     */
    String[] nameArray = new String[0];
    double[] valueArray = new double[0];
    long startTime;
    long endTime;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();

    public PieView(Context context) {
        super(context);
    }

    public PieView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The arrays are kept as given, and nameArray may be shorter than valueArray.
     */
    public void setData(String[] nameArray, double[] valueArray, long startTime, long endTime) {
        this.nameArray = nameArray;
        this.valueArray = valueArray;
        this.startTime = startTime;
        this.endTime = endTime;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        double total = 0;
        for (double value : valueArray) {
            total += Math.max(value, 0);
        }
        // Skips drawing when no value is positive, which also avoids dividing by a zero total.
        if (total <= 0) {
            return;
        }
        // The pie fits the left half of the width and the full height, less an 8 px margin; for
        // example, a 600x400 view gives min(300, 400) - 8 = 292.
        float size = Math.min(getWidth() / 2f, getHeight()) - 8;
        oval.set(8, 8, 8 + size, 8 + size);
        // Text is 1/12 of the pie size but at least 20 px; a 292 px pie gives about 24.3.
        float textSize = Math.max(size / 12f, 20f);
        paint.setTextSize(textSize);
        float angle = -90;
        // i walks the arrays while slice counts only drawn slices, so skipped values leave no gap
        // in colours or legend rows.
        for (int i = 0, slice = 0; i < valueArray.length; i++) {
            if (valueArray[i] <= 0) {
                continue;
            }
            // Values 1 and 3 give sweeps of 90 and 270 degrees.
            float sweep = (float) (valueArray[i] / total * 360);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(COLORS[slice % COLORS.length]);
            canvas.drawArc(oval, angle, sweep, true, paint);
            // y is the text baseline; legend rows sit 1.3 text heights apart.
            float y = 8 + textSize * (slice + 1) * 1.3f;
            canvas.drawRect(size + 24, y - textSize, size + 24 + textSize, y, paint);
            paint.setColor(Color.BLACK);
            // A value without a label gets an empty label.
            canvas.drawText(i < nameArray.length ? nameArray[i] : "", size + 32 + textSize, y, paint);
            angle += sweep;
            slice++;
        }
    }
}

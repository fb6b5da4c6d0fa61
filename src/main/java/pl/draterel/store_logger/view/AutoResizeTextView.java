/*
 * A TextView that shrinks its text to the largest whole pixel size fitting its measured content
 * area. Changes to text, size, line limit, caps, typeface or view size call resizeText, which
 * stores the area in availableWidth and textBounds and binary-searches between minTextSize and
 * originalTextSize. Each candidate is judged by the anonymous TextSizeTester, which lays the text
 * out on workingPaint and answers -1 for fits or 1 for too big. The winner goes through the
 * superclass setter, so originalTextSize keeps the requested maximum.
 */
package pl.draterel.store_logger.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.method.TransformationMethod;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import androidx.appcompat.widget.AppCompatTextView;

public class AutoResizeTextView extends AppCompatTextView {
    /**
     * Content width in pixels from the last resizeText; the tester's StaticLayout wraps at this
     * width.
     */
    public int availableWidth;
    /**
     * Stays false until the constructor ends, because the superclass constructor may call the
     * overridden setters before sizeTester and textBounds exist; resizeText returns at once while
     * it is false.
     */
    public boolean enableSizing;
    public final AutoResizeTextView.TextSizeTester sizeTester;
    public final RectF textBounds;
    /**
     * A copy of the view's paint, re-copied in each resizeText so typeface changes are seen; the
     * tester sets sizes on it and leaves the real paint alone.
     */
    public TextPaint workingPaint;
    /**
     * Upper bound of the search, in pixels; only the constructor and the setTextSize overrides
     * change it.
     */
    public float originalTextSize;
    public float minTextSize;
    public float lineSpacingMult;
    public float lineSpacingAdd;
    /**
     * Own copy of the line limit, returned by getMaxLines: -1 means no limit and 1 selects the
     * single-line measurement.
     */
    public int maxLines;

    public AutoResizeTextView(Context context) {
        this(context, (AttributeSet)null, 16842884);
    }

    public AutoResizeTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 16842884);
    }

    public AutoResizeTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.textBounds = new RectF();
        this.lineSpacingMult = 1.0F;
        this.lineSpacingAdd = 0.0F;
        this.enableSizing = false;
        // The minimum of 12 is converted to pixels by TypedValue.applyDimension with unit code 2
        // and the display metrics.
        byte unit = 2;
        float minTextSize = 12.0F;
        DisplayMetrics displayMetrics = this.getResources().getDisplayMetrics();
        this.minTextSize = TypedValue.applyDimension(unit, minTextSize, displayMetrics);
        this.originalTextSize = getTextSize();
        this.workingPaint = new TextPaint(this.getPaint());
        // A limit of 0 would make fitsSize reject every multi-line layout, since any line count
        // exceeds it; -1 switches that check off.
        if (this.maxLines == 0) {
            this.maxLines = -1;
        }

        this.sizeTester = new AutoResizeTextView.TextSizeTester() {
            public final RectF measured = new RectF();

            @Override
            public int fitsSize(int size, RectF bounds) {
                String text;
                TextPaint textPaint = AutoResizeTextView.this.workingPaint;
                textPaint.setTextSize((float)size);
                TransformationMethod transformationMethod = AutoResizeTextView.this.getTransformationMethod();
                if(transformationMethod != null){
                    CharSequence textToCheck = transformationMethod.getTransformation(AutoResizeTextView.this.getText(), AutoResizeTextView.this);
                    text = textToCheck.toString();
                } else {
                    text = AutoResizeTextView.this.getText().toString();
                }

                // Single line: height is one line's font spacing and width the unwrapped text
                // width, so long text is only shrunk, never wrapped.
                if (AutoResizeTextView.this.getMaxLines() == 1) {
                    this.measured.bottom = AutoResizeTextView.this.workingPaint.getFontSpacing();
                    this.measured.right = AutoResizeTextView.this.workingPaint.measureText(text);
                } else {
                    // The layout wraps at availableWidth; more lines than the limit means this
                    // size is too big.
                    StaticLayout layout = new StaticLayout(text, AutoResizeTextView.this.workingPaint, AutoResizeTextView.this.availableWidth, Layout.Alignment.ALIGN_NORMAL, AutoResizeTextView.this.lineSpacingMult, AutoResizeTextView.this.lineSpacingAdd, true);
                    if (AutoResizeTextView.this.getMaxLines() != -1 && layout.getLineCount() > AutoResizeTextView.this.getMaxLines()) {
                        return 1;
                    }

                    this.measured.bottom = (float)layout.getHeight();
                    int i = -1;
                    int count = layout.getLineCount();
                    for(int index = 0; index < count; ++index) {
                        int end = layout.getLineEnd(index);
                        // A line broken in the middle of a word means the size is too large.
                        if (index < count - 1 && end > 0 && !AutoResizeTextView.this.isWordBreak(text.charAt(end - 1), text.charAt(end))) {
                            return 1;
                        }
                        // i starts at -1 so the first line always replaces it, and ends as the
                        // widest line's width with each edge truncated to int.
                        if (i < layout.getLineRight(index) - layout.getLineLeft(index)) {
                            i = (int)layout.getLineRight(index) - (int)layout.getLineLeft(index);
                        }
                    }

                    this.measured.right = (float)i;
                }

                // bounds also starts at 0,0, and RectF.contains counts an equal rectangle as
                // inside but is false when bounds is empty, so a zero or negative height makes
                // every size too big.
                this.measured.offsetTo(0.0F, 0.0F);
                return bounds.contains(this.measured)? -1 : 1;
            }
        };
        this.enableSizing = true;
    }

    @Override
    public int getMaxLines() {
        return this.maxLines;
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Only a real change of size re-runs the search.
        if (w != oldw || h != oldh) {
            this.resizeText();
        }

    }

    @Override
    public void onTextChanged(CharSequence text, int start, int before, int after) {
        super.onTextChanged(text, start, before, after);
        this.resizeText();
    }

    @Override
    public void setAllCaps(boolean allCaps) {
        super.setAllCaps(allCaps);
        this.resizeText();
    }

    /**
     * Stores the spacing for the tester's StaticLayout without calling resizeText; the next
     * trigger picks it up.
     */
    @Override
    public void setLineSpacing(float add, float mult) {
        super.setLineSpacing(add, mult);
        this.lineSpacingMult = mult;
        this.lineSpacingAdd = add;
    }

    /**
     * setLines(1) sets maxLines to 1, putting fitsSize on its single-line path.
     */
    @Override
    public void setLines(int lines) {
        super.setLines(lines);
        this.maxLines = lines;
        this.resizeText();
    }

    @Override
    public void setMaxLines(int maxlines) {
        super.setMaxLines(maxlines);
        this.maxLines = maxlines;
        this.resizeText();
    }

    /**
     * Takes pixels directly, with no unit conversion.
     */
    public void setMinTextSize(float minTextSize) {
        this.minTextSize = minTextSize;
        this.resizeText();
    }

    @Override
    public void setSingleLine() {
        super.setSingleLine();
        this.maxLines = 1;
        this.resizeText();
    }

    /**
     * false maps to -1, no limit.
     */
    @Override
    public void setSingleLine(boolean singleLine) {
        super.setSingleLine(singleLine);
        if (singleLine) {
            this.maxLines = 1;
        } else {
            this.maxLines = -1;
        }

        this.resizeText();
    }

    /**
     * The value becomes the pixel upper bound unconverted and is not passed to the superclass;
     * resizeText applies the fitted size.
     */
    @Override
    public void setTextSize(float size) {
        this.originalTextSize = size;
        this.resizeText();
    }

    /**
     * Converts with the context's display metrics, or the system's when there is no context, and
     * keeps the result as the upper bound.
     */
    @Override
    public void setTextSize(int unit, float size) {
        Context context = this.getContext();
        Resources resources = context == null ? Resources.getSystem() : context.getResources();
        DisplayMetrics displayMetrics = resources.getDisplayMetrics();
        this.originalTextSize = TypedValue.applyDimension(unit, size, displayMetrics);
        this.resizeText();
    }

    @Override
    public void setTypeface(Typeface tf) {
        super.setTypeface(tf);
        this.resizeText();
    }

    /**
     * Needs a measured layout: before the first measure the width is 0 and it returns, leaving
     * onSizeChanged to run it later. The minimum is truncated to int, so 31.5 pixels searches from
     * 31.
     */
    public final void resizeText() {
        if(!this.enableSizing){
            return;
        }

        int specifiedTextSize = (int)this.minTextSize;
        int maxHeight = this.getMeasuredHeight() - this.getCompoundPaddingBottom() - this.getCompoundPaddingTop();
        this.availableWidth = this.getMeasuredWidth() - this.getCompoundPaddingLeft() - this.getCompoundPaddingRight();
        if(this.availableWidth <= 0){
            return;
        }

        this.workingPaint = new TextPaint(this.getPaint());
        this.textBounds.right = (float)this.availableWidth;
        this.textBounds.bottom = (float)maxHeight;
        this.applyTextSize(specifiedTextSize);
    }

    // Binary search for the largest size in [min, max) that fits the available space.
    public final int findBestTextSize(int min, int max, AutoResizeTextView.TextSizeTester sizeTester, RectF availableSpace) {
        // A fit raises the lower end; too big lowers the upper end and records it as best, never
        // below min. Example with min 12, max 20, text fitting up to 15: 15 fits, 17 fails (best
        // 16), 16 fails (best 15), the loop ends and 15 is returned. When nothing fits, or max <=
        // min, min is returned.
        int high = max - 1;
        int best = min;
        final int lowest = min;
        while (min <= high) {
            // Shifting right by one without sign halves the sum correctly even if min + high
            // overflows int.
            int size = min + high >>> 1;
            int comparison = sizeTester.fitsSize(size, availableSpace);
            if (comparison < 0) {
                best = min;
                min = size + 1;
            } else if (comparison > 0) {
                high = size - 1;
                best = Math.max(high, lowest);
            } else {
                return size;
            }
        }
        return best;
    }

    /**
     * Calls the superclass setter with unit code 0, so the fitted size neither overwrites
     * originalTextSize nor re-enters resizeText through this class's override.
     */
    public final void applyTextSize(int minSize) {
        int optimalTextSize = this.findBestTextSize(minSize, (int)this.originalTextSize, this.sizeTester, this.textBounds);
        super.setTextSize(0, (float)optimalTextSize);
    }

    /**
     * A break counts as a word boundary only when the character before it is a space or a hyphen.
     */
    public boolean isWordBreak(char first, char second) {
       return first == ' ' || first == '-';
    }

    public interface TextSizeTester {
        int fitsSize(int size, RectF bounds);
    }
}

/*
 * Captures the layout-relevant parts of a PrecomputedText.Params as a value object: the paint,
 * text direction, break strategy and hyphenation frequency. equals and hashCode compare the paint
 * by its individual text attributes, not by identity, so params built from separate paints with
 * the same settings are equal. toString lists the same attributes plus font variation settings.
 */
package text;

import android.graphics.Paint;
import android.os.LocaleList;
import android.text.PrecomputedText;
import android.text.TextDirectionHeuristic;
import android.text.TextPaint;
import android.text.TextUtils;

import java.util.Objects;

public final class TextLayoutParams {
    public final TextDirectionHeuristic textDirection;
    public final int breakStrategy;
    public final int hyphenationFrequency;
    public final TextPaint paint;

    public TextLayoutParams(PrecomputedText.Params params) {
        this.paint = params.getTextPaint();
        this.textDirection = params.getTextDirection();
        this.breakStrategy = params.getBreakStrategy();
        this.hyphenationFrequency = params.getHyphenationFrequency();
    }

    @Override
    public final boolean equals(Object object) {
        if (object == this) {
            return true;
        }
        if (!(object instanceof TextLayoutParams)) {
            return false;
        }
        TextLayoutParams textLayoutParams = (TextLayoutParams) object;
        // The cheap int comparisons run first, before any paint attribute is read.
        if (this.breakStrategy != textLayoutParams.breakStrategy || this.hyphenationFrequency != textLayoutParams.hyphenationFrequency) {
            return false;
        }
        Paint textPaint = this.paint;
        float textSize = textPaint.getTextSize();
        Paint textPaint2 = textLayoutParams.paint;
        // Font feature settings go through TextUtils.equals, which treats two nulls as equal.
        if (textSize != textPaint2.getTextSize() || textPaint.getTextScaleX() != textPaint2.getTextScaleX() || textPaint.getTextSkewX() != textPaint2.getTextSkewX() || textPaint.getLetterSpacing() != textPaint2.getLetterSpacing() || !TextUtils.equals(textPaint.getFontFeatureSettings(), textPaint2.getFontFeatureSettings()) || textPaint.getFlags() != textPaint2.getFlags() || textPaint.isElegantTextHeight() != textPaint2.isElegantTextHeight()) {
            return false;
        }
        LocaleList textLocales = textPaint.getTextLocales();
        LocaleList textLocales2 = textPaint2.getTextLocales();
        if (!textLocales.equals(textLocales2)) {
            return false;
        }
        // A null typeface matches only another null; otherwise Typeface.equals decides.
        if (textPaint.getTypeface() == null) {
            if (textPaint2.getTypeface() != null) {
                return false;
            }
        } else if (!textPaint.getTypeface().equals(textPaint2.getTypeface())) {
            return false;
        }
        // Compared by reference, so only the very same heuristic instance matches.
        return this.textDirection == textLayoutParams.textDirection;
    }

    @Override
    public final int hashCode() {
        Paint textPaint = this.paint;
        Object valueOf = Float.valueOf(textPaint.getTextSize());
        Object valueOf2 = Float.valueOf(textPaint.getTextScaleX());
        Object valueOf3 = Float.valueOf(textPaint.getTextSkewX());
        Object valueOf4 = Float.valueOf(textPaint.getLetterSpacing());
        Object valueOf5 = Integer.valueOf(textPaint.getFlags());
        Object textLocales = textPaint.getTextLocales();
        Object typeface = textPaint.getTypeface();
        Object valueOf6 = Boolean.valueOf(textPaint.isElegantTextHeight());
        Object valueOf7 = Integer.valueOf(this.breakStrategy);
        Object valueOf8 = Integer.valueOf(this.hyphenationFrequency);
        // Hashes a subset of what equals checks; font feature settings are left out, which still
        // gives equal objects equal hashes.
        return Objects.hash(valueOf, valueOf2, valueOf3, valueOf4, valueOf5, textLocales, typeface, valueOf6, this.textDirection, valueOf7, valueOf8);
    }

    @Override
    public final String toString() {
        // Output reads like {textSize=14.0, textScaleX=1.0, ...} in the order appended below.
        StringBuilder sb = new StringBuilder("{");
        Paint textPaint = this.paint;
        sb.append("textSize=" + textPaint.getTextSize());
        sb.append(", textScaleX=" + textPaint.getTextScaleX());
        sb.append(", textSkewX=" + textPaint.getTextSkewX());
        sb.append(", letterSpacing=" + textPaint.getLetterSpacing());
        sb.append(", elegantTextHeight=" + textPaint.isElegantTextHeight());
        sb.append(", textLocale=" + textPaint.getTextLocales());
        sb.append(", typeface=" + textPaint.getTypeface());
        // Variation settings appear only in this text; equals and hashCode ignore them.
        sb.append(", variationSettings=" + textPaint.getFontVariationSettings());
        sb.append(", textDir=" + this.textDirection);
        sb.append(", breakStrategy=" + this.breakStrategy);
        sb.append(", hyphenationFrequency=" + this.hyphenationFrequency);
        sb.append("}");
        return sb.toString();
    }
}

/*
 * Extends TextView with the regular FontManager font, colored highlighting of matches, and
 * shrinking of the text size until the text fits a given width. The setScalableText methods call
 * scaleToFitView, which only ever lowers the size, and then set the text. pattern, matcher and
 * stringToSpan are reused across setColoredText calls and keep the latest call's objects.
 */
package com.brivofen.android.ottplayer.views;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

import com.brivofen.android.ottplayer.managers.FontManager;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ModifiedTextView extends TextView {

    public final static String NEW_LINE = "\n";
    public final static String SPACE = " ";

    private Spannable stringToSpan;

    private Pattern pattern;
    private Matcher matcher;

    public ModifiedTextView(Context context) {
        super(context);
        initTypeface(context);
    }

    public ModifiedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initTypeface(context);
    }

    public ModifiedTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initTypeface(context);
    }

    protected void initTypeface(Context context) {
        Typeface typeface = FontManager.getInstance(context).getFont(FontManager.FontType.REGULAR);
        setTypeface(typeface);
    }

    public void setColoredText(String text, String specialText, int textColor, int specialTextColor) {

        // specialText is compiled as a case-insensitive regular expression, so characters such as
        // '.' or '(' act as regex syntax.
        pattern = Pattern.compile(specialText, Pattern.CASE_INSENSITIVE);
        matcher = pattern.matcher(text);

        stringToSpan = new SpannableString(text);

        // The base color covers the whole text, and highlight spans added below sit on top of it.
        // For example, text "Live now" with specialText "NOW" gets the base color on 0–8 and the
        // highlight on 5–8.
        stringToSpan.setSpan(new ForegroundColorSpan(textColor), 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        while (matcher.find()) {
            // Each span covers specialText.length() characters from the match start, which equals
            // the match length when specialText is plain text.
            stringToSpan.setSpan(new ForegroundColorSpan(specialTextColor), matcher.start(), matcher.start() + specialText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        setText(stringToSpan);
    }

    public void setColoredText(String text, int textColor) {
        Spannable stringToSpan = new SpannableString(text);
        stringToSpan.setSpan(new ForegroundColorSpan(textColor), 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        setText(stringToSpan);
    }

    public void setScalableText(CharSequence text, int maxWidth) {
        if (maxWidth > 0) {
            scaleToFitView(text, maxWidth);
        }
        setText(text);
    }

    public void setScalableText(CharSequence text, int maxWidth, String delimiter) {
        if (maxWidth > 0) {
            scaleToFitView(text, maxWidth, delimiter);
        }
        setText(text);
    }

    public void setScalableText(CharSequence text, int maxWidth, String delimiter, float textSize) {
        // Setting the pixel size first makes scaling start from that size, not from a size shrunk
        // by an earlier call.
        setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        if (maxWidth > 0) {
            scaleToFitView(text, maxWidth, delimiter);
        }
        setText(text);
    }

    /**
     * Lowers the text size in 0.5px steps until the longest line, by character count, is no wider
     * than maxWidth minus left and right padding; it does not set the text. For example, maxWidth
     * 200 with padding of 10 on each side leaves 180, so a line measuring 190 at 24px shrinks to
     * 23.5, then 23, and so on until it fits.
     */
    public void scaleToFitView(CharSequence charSequence, int maxWidth) {
        if (getMeasuredWidth() <= 0) {
            measure(0, 0);
        }
        StringBuilder builder = new StringBuilder(charSequence.length());
        builder.append(charSequence);
        String text = builder.toString();

        if (text.contains(NEW_LINE)) {
            String textArray[] = text.split(NEW_LINE);
            int length = 0;
            for (int i = 0; i < textArray.length; i++) {
                // Strict > keeps the first of several lines of equal length.
                if (textArray[i].length() > length) {
                    length = textArray[i].length();

                    text = textArray[i];
                }
            }
        }
        float textWidth = getPaint().measureText(text);
        float viewWidth = maxWidth - (getPaddingLeft() + getPaddingRight());
        if (textWidth > viewWidth) {
            while (textWidth > viewWidth) {
                setTextSize(TypedValue.COMPLEX_UNIT_PX, getTextSize() - 0.5f);
                textWidth = getPaint().measureText(text);
            }
        }
        invalidate();
    }

    /**
     * Works like the two-argument version but splits on delimiter, which String.split reads as a
     * regular expression. It sets the text itself when maxWidth is not positive.
     */
    public void scaleToFitView(CharSequence charSequence, int maxWidth, String delimiter) {

        if (maxWidth <= 0) {
            setText(charSequence);
            return;
        }

        if (getMeasuredWidth() <= 0) {
            measure(0, 0);
        }
        StringBuilder builder = new StringBuilder(charSequence.length());
        builder.append(charSequence);
        String text = builder.toString();

        if (text.contains(delimiter)) {
            String textArray[] = text.split(delimiter);
            int length = 0;
            for (int i = 0; i < textArray.length; i++) {
                if (textArray[i].length() > length) {
                    length = textArray[i].length();

                    text = textArray[i];
                }
            }
        }
        float textWidth = getPaint().measureText(text);
        float viewWidth = maxWidth - (getPaddingLeft() + getPaddingRight());
        if (textWidth > viewWidth) {
            while (textWidth > viewWidth) {
                setTextSize(TypedValue.COMPLEX_UNIT_PX, getTextSize() - 0.5f);
                textWidth = getPaint().measureText(text);
            }
            // Unlike the two-argument version, this one invalidates the view only when the size
            // was lowered.
            invalidate();
        }
    }

    /**
     * Returns true only when a non-null text that differs from the current text's string form was
     * set.
     */
    public boolean setTextIfNotSame(CharSequence text) {
        if (text != null && !text.equals(getText().toString())) {
            setText(text);
            return true;
        }
        return false;
    }

    public void setBoldText(boolean isBold) {
        Typeface typeface = FontManager.getInstance(getContext()).getFont(isBold ? FontManager.FontType.BOLD : FontManager.FontType.REGULAR);
        setTypeface(typeface);
    }

    public int getAutomaticFontPadding(){
        // Gives the space below the baseline; for example, height 40 and baseline 30 yield 10.
        return getHeight() - getBaseline();
    }
}

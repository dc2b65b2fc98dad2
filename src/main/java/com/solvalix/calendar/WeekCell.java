/*
 * Shows one calendar day cell, inflated from a layout resource into this container: a day label, a
 * framed square layout and two bars whose background colour marks them. Callers style each part
 * through the setters, and both bars start transparent.
 */
package com.solvalix.calendar;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatTextView;

public class WeekCell extends LinearLayout {
    AppCompatTextView dayText;
    LinearLayout squareLayout;
    LinearLayout underlineView1;
    LinearLayout underlineView2;

    int cellDay, cellMonth, cellYear;

    public WeekCell(Context context) {
        super(context);

        // Inflates into this view itself, so the lookups below search the inflated children; the
        // casts require those ids to have those view types.
        inflate(context, R.layout.wcell, this);

        dayText = (AppCompatTextView) findViewById(R.id.tw);
        squareLayout = (LinearLayout) findViewById(R.id.r1);
        underlineView1 = (LinearLayout) findViewById(R.id.u1);
        underlineView2 = (LinearLayout) findViewById(R.id.u2);

        dayText.setText("");
        // Both underline bars start hidden.
        setUnderline1(Color.TRANSPARENT);
        setUnderline2(Color.TRANSPARENT);
    }

    public void makeBold() {
        // Keeps the current typeface and adds the bold style.
        dayText.setTypeface(dayText.getTypeface(), Typeface.BOLD);
    }

    public void underline() {
        // ORs in the underline flag, so the other paint flags are kept.
        dayText.setPaintFlags(dayText.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public void setBackground(int c) {
        // Colours only the day label, not the cell. The setBackground call in setBorder passes a
        // Drawable, so it reaches View's method, not this one.
        dayText.setBackgroundColor(c);
    }

    public void setBorder(int c) {
        GradientDrawable drawable = new GradientDrawable();
        // Draws a 1 px outline around the whole cell, while setSquare draws a 2 px outline around
        // the inner square only.
        drawable.setStroke(1, c);
        setBackground(drawable);
    }

    public void setSquare(int c) {
        GradientDrawable border = new GradientDrawable();
        border.setStroke(2, c);
        squareLayout.setBackground(border);
    }

    public void setText(String text) {
        // Null becomes empty and text longer than three characters is cut, so "Monday" shows as
        // "Mon".
        if (text == null) text = "";
        if (text.length() > 3) text = text.substring(0, 3);
        dayText.setText(text);
    }

    public void setTextColor(int color) {
        dayText.setTextColor(color);
    }

    public void setUnderline1(int color) {
        underlineView1.setBackgroundColor(color);
    }

    public void setUnderline2(int color) {
        underlineView2.setBackgroundColor(color);
    }
}

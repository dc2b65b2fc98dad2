/*
 * Builds a colour picker from an alpha slider, a saturation/value panel, a hue slider, two preview
 * swatches and a hex text field. All of them read and write one shared state: alpha plus hue,
 * saturation and value, held in the outer class. A touch on a panel or a valid hex entry changes
 * that state and then calls updateViews. updateViews composes the ARGB colour, redraws every panel
 * and updates the new-colour swatch, rewriting the hex text unless the change came from it.
 * setColor seeds both swatches, and saveColor writes the result to preferences and to any attached
 * views.
 */
package com.solvalix.calendar;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ComposeShader;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Shader.TileMode;
import android.graphics.drawable.GradientDrawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

public class ColorPickerView extends LinearLayout {

    /**
     * Optional; saveColor writes to preferences only when both prefs and prefKey are non-null.
     */
    SharedPreferences prefs = null;
    String prefKey = null;
    TextView colorTextView = null;
    View colorView = null;
    View borderView = null;
    /**
     * Last composed ARGB colour. updateViews, getColorString and saveColor refresh it, while
     * getColor recomputes the colour without storing it.
     */
    int color;

    LinearLayout svContainer;
    LinearLayout hueContainer;
    LinearLayout alphaContainer;

    /** size of panel */
    int pickerSize = 0;

    /** preview row */
    LinearLayout previewRow;
    /**
     * oldColorView keeps the colour passed to setColor, while newColorView follows every edit made
     * through updateViews.
     */
    LinearLayout newColorView;
    LinearLayout oldColorView;
    TextView arrowLabel;
    TextView hashLabel;

    /** density */
    float density = 1;

    /** frame color */
    int frameColor = Color.GRAY;

    /** inset size */
    float inset = 2;

    /** panels */
    AlphaSlider alphaView;
    SvPanel svView;
    HueSlider hueView;
    /**
     * Holds eight hex digits in AARRGGBB order with no leading '#'.
     */
    EditText hexEdit;

    /** paints */
    Paint fillPaint;
    /**
     * The hue and alpha sliders share this white marker paint. They also share fillPaint, and each
     * slider's onDraw resets its colour before drawing a frame.
     */
    Paint strokePaint;

    // current color
    private int alpha = 0xff;

    /**
     * Until setColor is called, the colour is opaque black, with the hue marker at the top of the
     * slider.
     */
    private float hue = 360f;
    /**
     * Hue is in degrees from 0 to 360, saturation and value are fractions from 0 to 1, and alpha
     * runs from 0 to 255; together they are the single source of the current colour.
     */
    private float saturation = 0f;
    private float value = 0f;

    /**
     * Builds the whole view tree at once, so every child field is set by the time construction
     * returns.
     */
    public ColorPickerView(Context context, SharedPreferences preferences) {
        super(context);
        prefs = preferences;
        initLayout(context);
    }

    /**
     * updateHexText chooses whether the hex text is rewritten.
     */
    private void setColorFromArgb(int argb, final boolean updateHexText) {

        final int a = Color.alpha(argb);
        final int r = Color.red(argb);
        final int b = Color.blue(argb);
        final int g = Color.green(argb);

        float[] hsv = {0, 0, 0};
        // Greys lose their hue here: 0xFF808080 gives hue 0, saturation 0 and value about 0.5, so
        // the hue marker drops to the bottom of its slider.
        Color.RGBToHSV(r, g, b, hsv);

        alpha = a;
        hue = hsv[0];
        saturation = hsv[1];
        value = hsv[2];

        // The hex watcher passes false so the text being typed is not replaced; calling setText
        // here would fire the watcher again.
        updateViews(updateHexText);
    }


    void updateViews(boolean editText) {
        // For example, alpha 255, hue 0, saturation 1 and value 1 give 0xFFFF0000, which the hex
        // field shows as FFFF0000.
        int c = Color.HSVToColor(alpha, new float[]{hue, saturation, value});
        color = c;

        if (editText)
            hexEdit.setText(String.format("%02X%02X%02X%02X", Color.alpha(c), Color.red(c), Color.green(c), Color.blue(c)));

        // All three panels depend on the shared state: the SV gradient follows hue, and the alpha
        // gradient follows hue, saturation and value, so each is redrawn.
        if (hueView != null)
            hueView.invalidate();
        if (svView != null)
            svView.invalidate();
        if (alphaView != null)
            alphaView.invalidate();

        newColorView.setBackgroundColor(c);
    }


    /**
     * Only this method changes the old swatch, so it keeps the starting colour for comparison
     * while the new swatch tracks edits.
     */
    public void setColor(int newColor) {
        setColorFromArgb(newColor, true);
        oldColorView.setBackgroundColor(newColor);
    }

    public int getColor() {
        return Color.HSVToColor(alpha, new float[]{hue, saturation, value});
    }

    public String getColorString() {
        // Unlike getColor, this also stores the result in color; the string has a leading '#', so
        // alpha 0x80 on pure red gives "#80FF0000".
        int c = color = Color.HSVToColor(alpha, new float[]{hue, saturation, value});
        return String.format("#%02X%02X%02X%02X", Color.alpha(c), Color.red(c), Color.green(c), Color.blue(c));
    }

    void initLayout(Context context) {
        // Two weighted rows go in this vertical layout. The top row (0.8) holds the alpha slider,
        // SV panel and hue slider with weights 0.2, 0.6 and 0.2. The bottom row (0.2) holds the
        // swatches and the hex field.
        density = getContext().getResources().getDisplayMetrics().density;

        //get scrren width and height
        int width = getContext().getResources().getDisplayMetrics().widthPixels;
        int height = getContext().getResources().getDisplayMetrics().heightPixels;

        // Set to 85% of the shorter screen side, so 1080x1920 gives 918 px; onMeasure recomputes
        // it on every pass.
        if (pickerSize == 0) {
            pickerSize = (int) ((width < height ? width : height) * .85f);
        }

        // Density truncated to whole pixels for the paddings, so a density of 2.75 gives 2.
        int ps = (int) density;


        // Focusable so that panel touches can pull focus from hexEdit. The hex watcher parses only
        // while hexEdit has focus, so updateViews rewriting the text afterwards is ignored.
        setFocusable(true);
        setFocusableInTouchMode(true);

        setWeightSum(1.0f);
        setOrientation(LinearLayout.VERTICAL);

        LinearLayout sLayout = new LinearLayout(context);
        sLayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 0.8f));
        sLayout.setPadding(2 * ps, 2 * ps, 2 * ps, 2 * ps);

        addView(sLayout);

        LinearLayout alphaLayout = new LinearLayout(context);
        alphaLayout.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 0.2f));
        alphaLayout.setPadding(5 * ps, 5 * ps, 5 * ps, 5 * ps);
        sLayout.addView(alphaLayout);

        alphaContainer = new LinearLayout(context);
        LinearLayout.LayoutParams alphaContainerLp = new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 0.2f);
        alphaContainer.setLayoutParams(alphaContainerLp);
        alphaLayout.addView(alphaContainer);

        alphaView = new AlphaSlider(context);
        alphaContainer.addView(alphaView);


        LinearLayout svLayout = new LinearLayout(context);
        svLayout.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 0.6f));
        svLayout.setPadding(5 * ps, 5 * ps, 5 * ps, 5 * ps);
        sLayout.addView(svLayout);

        svContainer = new LinearLayout(context);
        LinearLayout.LayoutParams svContainerLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        svContainer.setLayoutParams(svContainerLp);
        svLayout.addView(svContainer);

        svView = new SvPanel(context);
        svContainer.addView(svView);


        LinearLayout hLayout = new LinearLayout(context);
        hLayout.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 0.2f));
        hLayout.setPadding(5 * ps, 5 * ps, 5 * ps, 5 * ps);
        sLayout.addView(hLayout);

        hueContainer = new LinearLayout(context);
        LinearLayout.LayoutParams hueContainerLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        hueContainer.setLayoutParams(hueContainerLp);
        hLayout.addView(hueContainer);

        hueView = new HueSlider(context);
        hueContainer.addView(hueView);


        LinearLayout mLayout = new LinearLayout(context);
        mLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 0.2f));
        mLayout.setPadding(3 * ps, 3 * ps, 3 * ps, 3 * ps);
        addView(mLayout);

        // preview row
        previewRow = new LinearLayout(context);
        LinearLayout.LayoutParams previewRowLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        previewRow.setLayoutParams(previewRowLp);
        previewRow.setPadding(3 * ps, 3 * ps, 3 * ps, 3 * ps);
        previewRow.setGravity(Gravity.CENTER_VERTICAL);
        mLayout.addView(previewRow);

        oldColorView = new LinearLayout(context);
        previewRow.addView(oldColorView);

        arrowLabel = new TextView(context);
        arrowLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11);
        arrowLabel.setTextColor(Color.WHITE);
        arrowLabel.setText("->");
        arrowLabel.setGravity(Gravity.CENTER);
        previewRow.addView(arrowLabel);

        newColorView = new LinearLayout(context);
        previewRow.addView(newColorView);

        hashLabel = new TextView(context);
        hashLabel.setText("#");
        hashLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11);
        hashLabel.setGravity(Gravity.RIGHT);
        previewRow.addView(hashLabel);


        /** hex edit */
        hexEdit = new EditText(context);
        hexEdit.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11);
        previewRow.addView(hexEdit);

        hexEdit.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            // Parses only a complete eight-character entry while hexEdit has focus.
            // Color.parseColor reads '#' plus eight digits as AARRGGBB, so "80FF0000" gives red
            // with alpha 0x80. A rejected string throws and is ignored, leaving the colour
            // unchanged.
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                boolean isHex = false;

                int n = 0;
                if (hexEdit.hasFocus() && s.length() == 8) {
                    try {
                        n = Color.parseColor("#" + s);
                        isHex = true;
                    } catch (Exception e) {
                        // not a valid color
                    }
                }

                if (isHex)
                    setColorFromArgb(n, false);
            }
        });

        /** paint */
        fillPaint = new Paint();
        fillPaint.setColor(frameColor);
        fillPaint.setStrokeWidth(density);

        strokePaint = new Paint();
        strokePaint.setColor(Color.WHITE);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(2 * density);
        strokePaint.setAntiAlias(true);

        setLayerType(View.LAYER_TYPE_SOFTWARE, null);

    }


    /**
     * Hue Slider
     */
    private class HueSlider extends View {
        /** paints */
        Paint paint;

        /** slider rect area */
        RectF rect;

        /** inner rect area */
        RectF innerRect;

        float padding = 0;

        /**
         * Created on the first draw from innerRect's coordinates and reused on later draws.
         */
        Shader hueShader;

        public HueSlider(Context context) {
            this(context, null);
        }

        public HueSlider(Context context, AttributeSet attrs) {
            this(context, attrs, 0);
        }

        public HueSlider(Context context, AttributeSet attrs, int defStyle) {
            super(context, attrs, defStyle);
            initPaint();
        }

        /**
         * Holds 361 fully saturated colours, from hue 360 at index 0 down to hue 0 at index 360.
         * The gradient therefore runs top to bottom in the same direction that hueFromY maps
         * positions.
         */
        private int[] buildHueColorArray() {
            int[] hue = new int[361];

            int count = 0;
            for (int i = hue.length - 1; i >= 0; i--, count++) {
                hue[count] = Color.HSVToColor(new float[]{i, 1f, 1f});
            }

            return hue;
        }

        /**
         * get point from hue
         */
        private Point toPoint(float hue) {
            RectF r = innerRect;
            float height = r.height();

            Point p = new Point();
            // Hue 360 sits at the top and 0 at the bottom. With top 10 and height 200, hue 270
            // gives y = 200 - 150 + 10 = 60.
            p.y = (int) (height - hue * height / 360f + r.top);
            p.x = (int) r.left;

            return p;
        }

        /**
         * get hue from vertical position
         */
        private float hueFromY(float y) {
            RectF r = innerRect;
            float height = r.height();

            // Positions outside the rect are clamped to its edges. With top 10 and height 200, y =
            // 60 gives yPos 50 and hue 360 - 50 * 360 / 200 = 270.
            float yPos = y - r.top;
            if (y < r.top)
                yPos = 0f;
            else if (y > r.bottom)
                yPos = height;

            float hue = 360f - yPos * 360f / height;
            return hue;
        }

        private boolean updateHue(MotionEvent event) {

            // No recorded touch-down means no update; this is the case on ACTION_UP, which clears
            // touchPoint first.
            if (touchPoint == null)
                return false;

            boolean update = false;

            int pointX = touchPoint.x;
            int pointY = touchPoint.y;

            // The drag's starting point decides whether it counts, so a drag begun inside may move
            // outside, where hueFromY clamps the hue to 0..360.
            if (innerRect.contains(pointX, pointY)) {
                hue = hueFromY(event.getY());
                update = true;
            }

            return update;
        }

        private Point touchPoint = null;

        @Override
        protected void onDraw(Canvas canvas) {
            RectF r = innerRect;
            ColorPickerView picker = ColorPickerView.this;

            // Draws the grey frame over rect, then the gradient over innerRect, which leaves an
            // inset-wide border showing.
            picker.fillPaint.setColor(picker.frameColor);
            canvas.drawRect(rect, picker.fillPaint);

            if (hueShader == null) {
                hueShader = new LinearGradient(r.left, r.top, r.left, r.bottom, buildHueColorArray(),
                        null, TileMode.CLAMP);
                paint.setShader(hueShader);
            }

            canvas.drawRect(r, paint);

            Point p = toPoint(picker.hue);

            // The marker is 8dp tall and extends 4dp past each side of the inner rect, centred on
            // the current hue.
            float hh = 4 * picker.density;

            RectF rect = new RectF();
            rect.left = r.left - hh;
            rect.right = r.right + hh;
            rect.top = p.y - hh;
            rect.bottom = p.y + hh;

            canvas.drawRoundRect(rect, 2 * picker.density, 2 * picker.density, picker.strokePaint);
        }


        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            super.onSizeChanged(w, h, oldw, oldh);

            View borderView = this;
            float density = ColorPickerView.this.density;

            rect = new RectF();

            // The frame is narrowed by 4dp on the left and right so the wider marker stays inside
            // the view; innerRect then shrinks by inset on every side.
            rect.left = padding + borderView.getPaddingLeft() + 4 * density;
            rect.right = w - padding - borderView.getPaddingRight() - 4 * density;
            rect.top = padding + borderView.getPaddingTop();
            rect.bottom = h - padding - borderView.getPaddingBottom();

            innerRect = new RectF(rect.left + inset, rect.top + inset,
                    rect.right - inset, rect.bottom - inset);
        }

        void initPaint() {
            paint = new Paint();
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            boolean update = false;

            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // Records where the drag began; updateHue tests this point, not the current
                    // one.
                    touchPoint = new Point((int) event.getX(), (int) event.getY());
                    update = updateHue(event);
                    break;
                case MotionEvent.ACTION_MOVE:
                    update = updateHue(event);
                    break;
                case MotionEvent.ACTION_UP:
                    // Because touchPoint is cleared first, updateHue returns false, so the up
                    // event changes nothing and falls through to View's handling.
                    touchPoint = null;
                    update = updateHue(event);
                    break;
            }

            if (update) {
                // Focus leaves hexEdit before updateViews rewrites its text, so the watcher does
                // not parse that change back.
                ColorPickerView.this.takeFocus();
                updateViews(true);
                return true;
            }
            return super.onTouchEvent(event);
        }
    }

    /**
     * Saturation/Value Panel
     */
    private class SvPanel extends View {

        /** paints */
        Paint fillPaint;
        Paint strokePaint;

        /** slider rect area */
        RectF rect;

        /** inner rect area */
        RectF innerRect;

        float padding = 0;

        public SvPanel(Context context) {
            this(context, null);
        }

        public SvPanel(Context context, AttributeSet attrs) {
            this(context, attrs, 0);
        }

        public SvPanel(Context context, AttributeSet attrs, int defStyle) {
            super(context, attrs, defStyle);
            initPaints();
        }

        /**
         * The panel's own frame colour, applied to the picker's shared fillPaint before the frame
         * is drawn.
         */
        int frameColor = Color.GRAY;

        private Point toPoint(float saturation, float value) {
            RectF r = innerRect;
            float height = r.height();
            float width = r.width();

            Point p = new Point();
            // Saturation runs left to right and value bottom to top. In a 100x200 inner rect,
            // saturation 0.25 and value 0.75 land 25 px right of the left edge and 50 px below the
            // top.
            p.x = (int) (saturation * width + r.left);
            p.y = (int) ((1f - value) * height + r.top);

            return p;
        }

        /**
         * saturation and value from a position in the panel
         */
        private float[] computeSv(float x, float y) {
            RectF r = innerRect;
            float[] result = new float[2];
            float height = r.height();
            float width = r.width();

            // This is the inverse of toPoint, with clamping to the edges so both results stay
            // within 0..1.
            float xPos = x - r.left;
            float yPos = y - r.top;

            if (x < r.left)
                xPos = 0f;
            else if (x > r.right)
                xPos = width;

            if (y < r.top)
                yPos = 0f;
            else if (y > r.bottom)
                yPos = height;

            result[0] = 1.f / width * xPos;
            result[1] = 1.f - (1.f / height * yPos);

            return result;
        }

        private boolean updateFromTouch(MotionEvent event) {
            if (touchPoint == null) {
                return false;
            }

            int pointX = touchPoint.x;
            int pointY = touchPoint.y;

            boolean update = false;

            // As with the hue slider, only a drag that starts inside counts; later positions are
            // clamped by computeSv.
            if (innerRect.contains(pointX, pointY)) {
                float[] result = computeSv(event.getX(), event.getY());

                saturation = result[0];
                value = result[1];

                update = true;
            }

            return update;
        }

        private Point touchPoint = null;

        @Override
        protected void onDraw(Canvas canvas) {
            RectF r = innerRect;

            ColorPickerView.this.fillPaint.setColor(frameColor);

            canvas.drawRect(rect, ColorPickerView.this.fillPaint);

            // A vertical white-to-black gradient is multiplied by a horizontal white-to-hue one.
            // The top-left corner is white, the top-right is the pure hue, and the bottom edge is
            // black.
            LinearGradient vGradient = new LinearGradient(r.left, r.top, r.left, r.bottom, Color.WHITE,
                    Color.BLACK, TileMode.CLAMP);
            int rgb = Color.HSVToColor(new float[]{hue, 1f, 1f});
            LinearGradient hGradient = new LinearGradient(r.left, r.top, r.right, r.top,
                    Color.WHITE, rgb, TileMode.CLAMP);

            ComposeShader shader = new ComposeShader(vGradient, hGradient, PorterDuff.Mode.MULTIPLY);
            // This is the panel's own fillPaint, separate from the picker's frame paint drawn just
            // above.
            fillPaint.setShader(shader);

            canvas.drawRect(r, fillPaint);

            Point p = toPoint(saturation, value);

            // Three concentric rings, black, white and black, keep the marker distinguishable on
            // both light and dark parts of the panel.
            strokePaint.setColor(Color.BLACK);
            canvas.drawCircle(p.x, p.y, density * 10, strokePaint);

            strokePaint.setColor(Color.WHITE);
            canvas.drawCircle(p.x, p.y, density * 9, strokePaint);

            strokePaint.setColor(Color.BLACK);
            canvas.drawCircle(p.x, p.y, density * 8, strokePaint);

        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            super.onSizeChanged(w, h, oldw, oldh);

            View borderView = this;

            rect = new RectF();

            rect.left = padding + borderView.getPaddingLeft();
            rect.right = w - padding - borderView.getPaddingRight();
            rect.top = padding + borderView.getPaddingTop();
            rect.bottom = h - padding - borderView.getPaddingBottom();

            innerRect = new RectF(rect.left + inset, rect.top + inset,
                    rect.right - inset, rect.bottom - inset);
        }

        void initPaints() {
            fillPaint = new Paint();

            strokePaint = new Paint();
            strokePaint.setStyle(Paint.Style.STROKE);
            // Uses the picker's density, which initLayout sets before it constructs this panel.
            strokePaint.setStrokeWidth(2 * density);
            strokePaint.setAntiAlias(true);

        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            boolean update = false;
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    touchPoint = new Point((int) event.getX(), (int) event.getY());

                    update = updateFromTouch(event);
                    break;
                case MotionEvent.ACTION_MOVE:
                    update = updateFromTouch(event);
                    break;
                case MotionEvent.ACTION_UP:
                    // Clearing touchPoint first makes updateFromTouch return false for the up
                    // event.
                    touchPoint = null;

                    update = updateFromTouch(event);
                    break;
            }

            if (update) {
                ColorPickerView.this.takeFocus();
                updateViews(true);

                return true;
            }

            return super.onTouchEvent(event);
        }
    }

    /**
     * Alpha Slider
     */
    private class AlphaSlider extends View {

        /** paints */
        Paint gradientPaint;
        Paint textPaint;

        /** slider rect area */
        RectF rect;

        /** inner rect area */
        RectF innerRect;

        float padding = 0;

        /**
         * Rebuilt on every draw because its colours follow hue, saturation and value.
         */
        Shader alphaShader;

        public AlphaSlider(Context context) {
            this(context, null);
        }

        public AlphaSlider(Context context, AttributeSet attrs) {
            this(context, attrs, 0);
        }

        public AlphaSlider(Context context, AttributeSet attrs, int defStyle) {
            super(context, attrs, defStyle);
            initPaints();
        }

        /**
         * get point from alpha
         */
        private Point toPoint(int v) {
            RectF r = innerRect;
            float height = r.height();
            Point p = new Point();
            // Alpha 255 maps to the top and 0 to the bottom; with height 200 and top 0, alpha 128
            // gives y = 200 - 100.4, about 99.
            p.y = (int) (height - v * height / 255 + r.top);
            p.x = (int) r.left;

            return p;
        }

        /**
         * get alpha from vertical position
         */
        private int alphaFromY(float y) {
            RectF r = innerRect;
            float height = r.height();

            float yPos = y - r.top;
            if (y < r.top)
                yPos = 0f;
            else if (y > r.bottom)
                yPos = height;

            // With height 200 and yPos 100, the result is 255 - (int) 127.5 = 128; clamping keeps
            // alpha within 0..255.
            int a = 255 - (int) (yPos * 255 / height);
            return a;
        }

        private boolean updateAlpha(MotionEvent event) {
            boolean update = false;

            if (touchPoint == null) {
                return false;
            }

            int pointX = touchPoint.x;
            int pointY = touchPoint.y;

            // The drag's start point decides, as in the other panels; later positions are clamped
            // by alphaFromY.
            if (innerRect.contains(pointX, pointY)) {
                alpha = alphaFromY(event.getY());
                update = true;
            }

            return update;
        }

        private Point touchPoint = null;

        /**
         * Checker tile colours: checkerPaint1 is white and checkerPaint2 is light grey.
         */
        private Paint checkerPaint2;
        private Paint checkerPaint1;

        @Override
        protected void onDraw(Canvas canvas) {
            ColorPickerView picker = ColorPickerView.this;

            // image checker
            int imageSize = (int) (10 * picker.density);

            RectF r = innerRect;

            picker.fillPaint.setColor(picker.frameColor);
            canvas.drawRect(rect, picker.fillPaint);

            float width = r.width();
            // The counts round up and the loops run up to and including them, so the partial tiles
            // at the right and bottom edges are covered; anything drawn past the bitmap is
            // clipped.
            int hCount = (int) Math.ceil(width / imageSize);
            int vCount = (int) Math.ceil(r.height() / imageSize);

            // create image for checker
            Bitmap image = Bitmap.createBitmap((int) r.width(), (int) r.height(),
                    Bitmap.Config.ARGB_8888);
            Canvas imageCanvas = new Canvas(image);
            Rect imageRect = new Rect();

            // Each row starts with the opposite colour of the row above, which produces the
            // checkerboard.
            boolean rowWhite = true;
            for (int i = 0; i <= vCount; i++) {

                boolean isWhite = rowWhite;

                for (int j = 0; j <= hCount; j++) {
                    imageRect.top = i * imageSize;
                    imageRect.left = j * imageSize;
                    imageRect.bottom = imageRect.top + imageSize;
                    imageRect.right = imageRect.left + imageSize;

                    imageCanvas.drawRect(imageRect, isWhite ? checkerPaint1 : checkerPaint2);

                    isWhite = !isWhite;
                }

                rowWhite = !rowWhite;
            }

            // draw checker
            canvas.drawBitmap(image, null, r, new Paint());

            // draw shader
            int[] gradientColors = new int[]{Color.HSVToColor(new float[]{hue, saturation, value}),
                    Color.HSVToColor(0, new float[]{hue, saturation, value})};

            // Fades from the current colour fully opaque at the top to fully transparent at the
            // bottom, drawn over the checker so the transparency shows.
            alphaShader = new LinearGradient(r.left, r.top, r.left, r.bottom, gradientColors[0], gradientColors[1],
                    TileMode.CLAMP);

            gradientPaint.setShader(alphaShader);
            canvas.drawRect(r, gradientPaint);

            float hh = 4 * picker.density;

            Point p = toPoint(picker.alpha);

            RectF rect = new RectF();
            rect.left = r.left - hh;
            rect.right = r.right + hh;
            rect.top = p.y - hh;
            rect.bottom = p.y + hh;

            canvas.drawRoundRect(rect, 2 * picker.density, 2 * picker.density, picker.strokePaint);

        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            super.onSizeChanged(w, h, oldw, oldh);

            View borderView = this;

            rect = new RectF();

            // Narrowed by 4dp on each side for the marker, the same as in the hue slider.
            rect.left = padding + borderView.getPaddingLeft() + 4 * density;
            rect.right = w - padding - borderView.getPaddingRight() - 4 * density;
            rect.top = padding + borderView.getPaddingTop();
            rect.bottom = h - padding - borderView.getPaddingBottom();

            innerRect = new RectF(rect.left + inset, rect.top + inset,
                    rect.right - inset, rect.bottom - inset);
        }

        void initPaints() {
            gradientPaint = new Paint();

            textPaint = new Paint();
            textPaint.setColor(0xFF1C1C1C);
            textPaint.setTextSize(14 * density);
            textPaint.setAntiAlias(true);
            textPaint.setTextAlign(Align.CENTER);
            textPaint.setFakeBoldText(true);

            checkerPaint2 = new Paint();
            checkerPaint1 = new Paint();
            checkerPaint1.setColor(Color.WHITE);
            checkerPaint2.setColor(0xFFc0c0c0);

        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            boolean update = false;

            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    touchPoint = new Point((int) event.getX(), (int) event.getY());

                    update = updateAlpha(event);
                    break;
                case MotionEvent.ACTION_MOVE:
                    update = updateAlpha(event);
                    break;
                case MotionEvent.ACTION_UP:
                    // Clearing touchPoint first makes updateAlpha return false for the up event.
                    touchPoint = null;

                    update = updateAlpha(event);
                    break;
            }

            if (update) {
                ColorPickerView.this.takeFocus();
                updateViews(true);

                return true;
            }

            return super.onTouchEvent(event);
        }
    }

    void takeFocus() {
        requestFocus();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        int width = getContext().getResources().getDisplayMetrics().widthPixels;
        int height = getContext().getResources().getDisplayMetrics().heightPixels;

        // For a 1080x1920 screen, pickerSize is 918 and the height is 918 / 1.3, about 706.
        int pickerSize = (int) ((width < height ? width : height) * .85f);
        this.pickerSize = pickerSize;

        setMeasuredDimension(pickerSize, (int) (pickerSize / 1.3f));

        setLayoutParams(new FrameLayout.LayoutParams(pickerSize, (int) (pickerSize /1.3f)));

        // For pickerSize 918, each swatch is 183x91, the arrow is 102x91 and the hash label is
        // 76x83.
        oldColorView.setLayoutParams(new LinearLayout.LayoutParams(
                (int) (pickerSize / 5f), (int) (pickerSize / 10f)));
        newColorView.setLayoutParams(new LinearLayout.LayoutParams(
                (int) (pickerSize / 5f), (int) (pickerSize / 10f)));
        arrowLabel.setLayoutParams(new LinearLayout.LayoutParams(
                (int) (pickerSize / 9f), (int) (pickerSize / 10f)));
        hashLabel.setLayoutParams(new LinearLayout.LayoutParams(
                (int) (pickerSize / 12f), (int) (pickerSize / 11f)));

        // Measures the child rows against the incoming specs after the preview children have been
        // given their fixed sizes.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touching the picker's own area also pulls focus from hexEdit.
        requestFocus();
        return super.onTouchEvent(event);
    }

    public void saveColor()
    {
        // Recomputes the colour from the HSV state and stores it as "#AARRGGBB" under prefKey
        // using apply, which writes asynchronously. It then tints whichever of colorTextView,
        // colorView and borderView are set, giving borderView a new 2 px outline drawable on each
        // call.
        color = Color.HSVToColor(alpha, new float[]{hue, saturation, value});
        if(prefs != null && prefKey != null) {
            int c = color;
            String s = String.format("#%02X%02X%02X%02X", Color.alpha(c), Color.red(c), Color.green(c), Color.blue(c));
            prefs.edit().putString(prefKey, s).apply();
        }
        if(colorTextView != null)colorTextView.setTextColor(color);

        if(colorView != null)colorView.setBackgroundColor(color);
        if(borderView != null) {
            GradientDrawable drawable = new GradientDrawable();
            drawable.setStroke(2, color);
            borderView.setBackground(drawable);
        }

    }
}

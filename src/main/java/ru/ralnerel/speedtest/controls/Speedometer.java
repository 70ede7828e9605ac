/*
 * Draws a half-circle speed gauge whose needle turns between 0 and 180 degrees to show a bitrate.
 * Six prebuilt size variants, each a background plus a needle bitmap, are chosen by the largest
 * one that fits: from the screen during an unbounded measure, and from the actual size in
 * onSizeChanged. onSizeChanged loads the chosen bitmaps, derives the needle pivot and the dial
 * offsets, and renders a blurred copy of the background. setBitrateValue maps bits onto a
 * piecewise-linear 0..1 scale, and setAbsoluteValue turns that value into a RotateAnimation.
 * onDraw samples the animation, combines background and needle in an offscreen buffer, and draws
 * the buffer bottom-aligned and centred.
 */
package ru.ralnerel.speedtest.controls;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.Transformation;

import ru.ralnerel.speedtest.R;

public class Speedometer extends View {

    // размеры бэкграунда для размеров экрана
    private static final int[] bitmapWidth = {240, 320, 480, 600, 640, 760};
    /**
     * Parallel to bitmapWidth, backgrounds and arrows: index i names the same variant in all four
     * arrays, ordered from smallest to largest.
     */
    private static final int[] bitmapHeight = {127, 169, 253, 316, 337, 400};

    private static final int[] backgrounds = {R.drawable.a240, R.drawable.a320, R.drawable.a480, R.drawable.a600,
                                              R.drawable.a640, R.drawable.a760};

    private static final int[] arrows = {R.drawable.a240_arrow, R.drawable.a320_arrow, R.drawable.a480_arrow,
                                         R.drawable.a600_arrow, R.drawable.a640_arrow, R.drawable.a760_arrow};

    // границы интервалов шкалы в битах
    private static final long[] grades = { 0, 256000, 512000, 1024000, 3072000, 5120000, 10240000 };

    private BitmapDrawable bgDrawable = null;
    /**
     * The background drawn once per variant through a SOLID blur mask; onDraw copies it into the
     * buffer each frame.
     */
    private Bitmap smoothBackground = null;
    private BitmapDrawable arrowDrawable = null;
    /**
     * Offscreen bitmap of the variant's size, cleared and redrawn on every frame.
     */
    private Bitmap buffer = null;

    private float axisCenterX; // центр стрелки по OX в пикселях
    private float axisCenterY; // центр стрелки по OY в пикселях

    private float scaleAxisPosX; // позиция центра шкалы по OX
    private float scaleAxisPosY; // позиция центра шкалы по OY

    private float scaleTop; // сдвиг шкалы по Y от верха контрола

    private float scaleLeft; // сдвиг шкалы по X от левого края контрола

    /**
     * Starts at -1 so the first onSizeChanged always loads bitmaps.
     */
    private int usedIndex = -1; // индекс текущего отображающегося инстанса
    private Paint arrowPaint = null;

    private float absoluteValue = 0.0f; // абсолютный коэффициент положения стрелки

    /**
     * Created only once the needle bitmap exists; onDraw reads it without a null check.
     */
    private RotateAnimation animation;

    private static final int ANIMATION_DURATION = 1000; // миллисекунды
    private static final int ANIMATION_STEP = 50; // миллисекунды

    public Speedometer(Context context) {
        super(context);
        initControl(context);
    }

    public Speedometer(Context context, AttributeSet attrs) {
        super(context, attrs);
        initControl(context);
    }

    public Speedometer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initControl(context);
    }

    /**
     * Абсолютное значение стрелки
     * @return Коэффициент между [0; 1]
     */
    public float getAbsoluteValue() {
        return absoluteValue;
    }

    /**
     * Назначение абсолютного значения стрелки
     * @param absoluteValue Коэффициент между [0; 1]
     */
    public void setAbsoluteValue(float absoluteValue) {
        float newValue = absoluteValue;

        // Out-of-range input is clamped: 1.3 becomes 1.0, and -0.2 becomes 0.0.
        if (absoluteValue > 1.0f) {
            newValue = 1.0f;
        }

        if (absoluteValue < 0.0f) {
            newValue = 0.0f;
        }

        float oldValue = this.absoluteValue;
        this.absoluteValue = newValue;

        // Before the first onSizeChanged there are no bitmaps, so the value is only stored;
        // onSizeChanged calls this method again to build the animation.
        if (arrowDrawable != null) {
            // The sweep starts at the previously set value, not at wherever an unfinished sweep
            // has reached. The pivot works out to (axisCenterX, axisCenterY) inside the needle
            // bitmap.
            animation = new RotateAnimation(180 * oldValue, 180 * newValue,
                arrowDrawable.getBitmap().getWidth() - axisCenterY,
                arrowDrawable.getBitmap().getHeight() - axisCenterY);
            animation.initialize(arrowDrawable.getBitmap().getWidth(), arrowDrawable.getBitmap().getHeight(),
                                 bgDrawable.getBitmap().getWidth(), bgDrawable.getBitmap().getHeight());
            animation.setDuration(ANIMATION_DURATION);
            animation.setInterpolator(new DecelerateInterpolator());
            animation.setRepeatCount(0);
            animation.startNow();
            invalidate();
        }

    }

    /**
     * Устанавливает значение в абсолютном битрейте
     * @param bitrateValue Значение в битах
     * @throws IllegalArgumentException Если значение bitrateValue < 0
     */
    public void setBitrateValue(long bitrateValue) {
        if (bitrateValue < 0L) {
            throw new IllegalArgumentException("Bitrate cannot be < 0");
        }

        // сначала находим интервал в списке
        final float absoluteValue;

        // Each of the six intervals between scale boundaries takes one sixth of the dial, whatever
        // its width in bits. Example: 768000 bits lies in 512000..1024000 (i = 3), relativeFloor =
        // 0.5, and the result is 2/6 + 0.5/6 ≈ 0.417, which is about 75 degrees.
        if (bitrateValue < grades[grades.length - 1]) {
            int i = 0;

            // Finds the first boundary above the bitrate. Since grades[0] is 0 and the bitrate is
            // at least 0, i is at least 1; since the bitrate is below the last boundary, i stays
            // inside the array.
            for (i = 0; i < grades.length; i++) {
                if (grades[i] > bitrateValue) {
                    break;
                }
            }

            float min = grades[i - 1];
            float max = grades[i];
            
            // находим относительное положение битрейта в интервале
            float relativeFloor = (bitrateValue - min) / (max - min);

            float gradePrice = 1.0f / (grades.length - 1);
            absoluteValue = (i - 1) * gradePrice + gradePrice * relativeFloor;
        } else {
            // The last boundary and anything above it pin the needle at full scale.
            absoluteValue = 1.0f;
        }

        setAbsoluteValue(absoluteValue);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int finalIndex;

        final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        final int heightMode = MeasureSpec.getMode(heightMeasureSpec);

        // With no bound to fit, the variant is chosen from the display size.
        if (widthMode == MeasureSpec.UNSPECIFIED || heightMode == MeasureSpec.UNSPECIFIED) {
            finalIndex = getBestIndex(getContext());
        } else {
            finalIndex = getOptimalIndex(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
        }
        
        int totalWidth;
        int totalHeight;

        // A dimension that is not EXACTLY takes the variant's bitmap size, which can exceed an
        // AT_MOST bound when even the smallest variant does not fit.
        if (MeasureSpec.EXACTLY != widthMode) {
            totalWidth = bitmapWidth[finalIndex];
        } else {
            totalWidth = MeasureSpec.getSize(widthMeasureSpec);
        }

        if (MeasureSpec.EXACTLY != heightMode) {
            totalHeight = bitmapHeight[finalIndex];
        } else {
            totalHeight = MeasureSpec.getSize(heightMeasureSpec);
        }
        
        setMeasuredDimension(totalWidth, totalHeight);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // The variant follows the actual size, and bitmaps are reloaded only when the variant
        // changes.
        int newIndex = getOptimalIndex(w, h);

        if (usedIndex != newIndex) {
            usedIndex = newIndex;
            
            bgDrawable = (BitmapDrawable) getResources().getDrawable(backgrounds[usedIndex]);
            arrowDrawable = (BitmapDrawable) getResources().getDrawable(arrows[usedIndex]);
            buffer = Bitmap.createBitmap(bitmapWidth[usedIndex], bitmapHeight[usedIndex], Bitmap.Config.ARGB_8888);

            // Pivot lies half the needle's height down and the same distance in from its right
            // end: a 100x20 needle gives axisCenterY 10 and axisCenterX 90.
            axisCenterY = arrowDrawable.getBitmap().getHeight() / 2;
            axisCenterX = arrowDrawable.getBitmap().getWidth() - axisCenterY;

            // Translating by these puts the pivot at the background's horizontal centre, with the
            // needle's top one needle height plus a tenth of it above the bottom. Example: a
            // 320x169 background with a 100x20 needle gives 70 and 147.
            scaleAxisPosX = bgDrawable.getBitmap().getWidth() / 2 - axisCenterX;
            scaleAxisPosY = bgDrawable.getBitmap().getHeight() - arrowDrawable.getBitmap().getHeight() -
                arrowDrawable.getBitmap().getHeight() / 10;

            smoothBackground = Bitmap.createBitmap(bitmapWidth[usedIndex], bitmapHeight[usedIndex],
                                                   Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(smoothBackground);
            Paint smoothDraw = new Paint();
            smoothDraw.setColor(Color.parseColor("#ffffffff"));
            smoothDraw.setAntiAlias(true);
            smoothDraw.setFilterBitmap(true);

            smoothDraw.setMaskFilter(new BlurMaskFilter(5, BlurMaskFilter.Blur.SOLID));
            canvas.drawBitmap(bgDrawable.getBitmap(), 0, 0, smoothDraw);

            // Builds the rotation animation now that the bitmaps exist, keeping the stored value.
            setAbsoluteValue(absoluteValue);
        }

        // Recomputed on every size change: the buffer is placed at the bottom and centred
        // horizontally, so a 400 px wide view with a 320 px buffer gets a left offset of 40.
        scaleTop = h - buffer.getHeight();
        scaleLeft = (w - buffer.getWidth()) / 2;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Canvas bufferCanvas = new Canvas(buffer);
        // CLEAR mode ignores the colour and resets the buffer to transparent before the frame is
        // drawn.
        bufferCanvas.drawColor(0xffffffff, PorterDuff.Mode.CLEAR);

        Paint smoothDraw = new Paint();
        smoothDraw.setAntiAlias(true);
        smoothDraw.setDither(true);

        smoothDraw.setMaskFilter(new BlurMaskFilter(15, BlurMaskFilter.Blur.INNER));
        // The background goes in first so the needle is drawn over it.
        bufferCanvas.drawBitmap(smoothBackground, 0, 0, null);

        bufferCanvas.translate(scaleAxisPosX, scaleAxisPosY);
        Transformation transfer = new Transformation();

        // getTransformation returns true while the sweep still has frames left; the matrix holds
        // the rotation about the pivot for the current time.
        boolean running = animation.getTransformation(AnimationUtils.currentAnimationTimeMillis(), transfer);
        Matrix matrix = transfer.getMatrix();

        bufferCanvas.drawBitmap(arrowDrawable.getBitmap(), matrix, arrowPaint);

        canvas.drawBitmap(buffer, scaleLeft, scaleTop, arrowPaint);

        // Redraws every 50 ms until the sweep has finished.
        if (running) {
            postInvalidateDelayed(ANIMATION_STEP);
        }

    }

    private void initControl(Context context) {
        // The smallest variant's size is the minimum size of the view.
        setMinimumWidth(bitmapWidth[0]);
        setMinimumHeight(bitmapHeight[0]);
        arrowPaint = new Paint();
        arrowPaint.setDither(true);
        arrowPaint.setAntiAlias(true);

        arrowPaint.setFilterBitmap(true);
    }

    /**
     * Возвращает лучший вариант бэкграунда
     * @param context Контекст, в котором будет жить контрол
     * @return Лучший минимальный вариант
     */
    private int getBestIndex(Context context) {
        // Full display size is used as the bound, not the space the parent offers.
        WindowManager manager = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE));
        int screenWidth = manager.getDefaultDisplay().getWidth();
        int screenHeight = manager.getDefaultDisplay().getHeight();

        return getOptimalIndex(screenWidth, screenHeight);
    }

    /**
     * Возвращает оптимальный вариант по ширине
     * @param maxWidth Ограниченная ширина
     * @return Оптимальный вариант
     */
    private int getOptimalWidthIndex(int maxWidth) {
        // Stops at the first variant wider than maxWidth and returns the one before it. Index 0 is
        // returned even when 240 px does not fit: maxWidth 500 gives 2 (480), and 1000 gives 5.
        int index = 1;

        for (index = 1; index < bitmapWidth.length; index++) {
            if (bitmapWidth[index] > maxWidth) {
                break;
            }
        }

        --index;
        return index;
    }

    /**
     * Same search over heights: maxHeight 300 stops at 316 and gives 2 (253).
     */
    private int getOptimalHeightIndex(int maxHeight) {
        int index = 1;

        for (index = 1; index < bitmapHeight.length; index++) {
            if (bitmapHeight[index] > maxHeight) {
                break;
            }
        }

        --index;
        return index;
    }

    private int getOptimalIndex(int maxWidth, int maxHeight) {
        int xOptimal = getOptimalWidthIndex(maxWidth);
        int yOptimal = getOptimalHeightIndex(maxHeight);

        // Both arrays grow with the index, so the smaller index fits both bounds: width 700 gives
        // 4 and height 300 gives 2, so the result is 2.
        return Math.min(xOptimal, yOptimal);
    }
}

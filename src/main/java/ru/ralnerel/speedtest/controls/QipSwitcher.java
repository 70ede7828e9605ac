/*
 * Draws a horizontal row of tab icons with a single highlight drawable behind the selected tab,
 * and turns touches into tab events. Tab width is the highlight's intrinsic width, and the gap
 * between tabs is a quarter of it; measuring, drawing, hit-testing and highlight positions all use
 * these two values. Finger down and each move onto a different tab report that tab to the swipe
 * listener, and the highlight follows the finger. On finger up, selectTab starts a
 * TranslateAnimation that onDraw samples to slide the highlight onto the released tab, and the
 * select listener is called. The touch handlers and getSelectedTab index the tab list directly, so
 * at least one tab has to be added first.
 */
package ru.ralnerel.speedtest.controls;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;
import android.view.animation.TranslateAnimation;

import java.util.ArrayList;

import ru.ralnerel.speedtest.R;

public class QipSwitcher extends View implements android.view.View.OnTouchListener {

    /**
     * Слушатель выбора таба
     */
    public interface OnTabSelectListener {
        /**
         * Выбор таба
         * @param selectedTab Выбранный таб
         */
        void onTabSelected(SwitcherTab selectedTab);
    }

    /**
     * Слушатель перенесения таба
     */
    public interface OnTabSwipeListener {
        /**
         * Перенесение таба
         * @param selectedTab Таб на который перенесли пальцем
         */
        void onTabSwipe(SwitcherTab selectedTab);
    }

    /**
     * Таб
     */
    public static class SwitcherTab {
        /**
         * Ctr
         * @param title Таитл
         * @param icon Иконка
         */
        public SwitcherTab(String title, Drawable icon) {
            this.title = title;
            this.icon = icon;
            // Bounds are set to the icon's natural size at the origin; drawTabIcons moves the
            // canvas instead of the bounds to place each icon.
            icon.setBounds(0, 0, icon.getIntrinsicWidth(), icon.getIntrinsicHeight());
        }

        /**
         * Индекс таба
         * @param index Индекс
         */
        protected void setIndex(int index) {
            this.index = index;
        }

        /**
         * Возвращает индекс таба
         * @return Индекс
         */
        public int getIndex() {
            return index;
        }

        /**
         * Возвращает тайтл таба
         * @return Тайтл
         */
        public String getTitle() {
            return title;
        }

        protected Drawable getIcon() {
            return icon;
        }

        /**
         * Position in the owning switcher's list, assigned by addTab.
         */
        private int index;
        private String title;
        private Drawable icon;
    }

    /**
     * List order is the left-to-right order on screen, and each tab's index equals its position
     * here.
     */
    private ArrayList<SwitcherTab> tabs = new ArrayList<SwitcherTab>();
    private OnTabSwipeListener swipeListener = null;
    private OnTabSelectListener selectListener = null;
    private Drawable tabBackground = null;
    private int tabInterval = 0;
    private int tabWidth = 0;
    /**
     * addTab sets this to 0 when the first tab is added, without animation or listener calls.
     */
    private int selectedTab = -1; // текущий выбранный таб
    private int swipedTab = 0; // таб, над которым проводили последний раз пальцем
    /**
     * Left edge of the highlight in pixels. It follows the finger during a move and jumps to the
     * target tab's position in selectTab.
     */
    private int selectionX = 0; // смещение маркера над табом
    /**
     * Non-null while the highlight slides after a selection; drawSelectionMark clears it once the
     * animation has ended.
     */
    private TranslateAnimation currentAnimation = null;

    public QipSwitcher(Context context) {
        super(context);
        init(context);
    }

    public QipSwitcher(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public QipSwitcher(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        tabBackground = context.getResources().getDrawable(R.drawable.active_tab);
        tabBackground.setBounds(0, 0, tabBackground.getIntrinsicWidth(), tabBackground.getIntrinsicHeight());
        tabWidth = tabBackground.getIntrinsicWidth();
        // Example: an 80 px highlight gives a 20 px gap, so tab n starts at n * 100 px.
        tabInterval = tabWidth / 4;
        setOnTouchListener(this);
    }

    /**
     * Устанавливает слушатель таб-свайпа
     * @param listener Слушатель
     */
    public void setOnTabSwipeListener(OnTabSwipeListener listener) {
        swipeListener = listener;
    }

    /**
     * Устанавливает слушатель таб-выбора
     * @param listener Слушатель
     */
    public void setOnTabSelectListener(OnTabSelectListener listener) {
        selectListener = listener;
    }

    /**
     * Добавляет таб к свитчеру
     * @param tabInfo Информация о табе
     */
    public void addTab(SwitcherTab tabInfo) {
        // The index is assigned before the add, so it equals the tab's list position.
        tabInfo.setIndex(tabs.size());
        tabs.add(tabInfo);

        if (selectedTab < 0) {
            selectedTab = 0;
        }
    }

    /**
     * Добавляет таб к свитчеру
     * @param name Таитл
     * @param icon Иконка
     */
    public void addTab(String name, Drawable icon) {
        addTab(new SwitcherTab(name, icon));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        final int widthSpec = MeasureSpec.getSize(widthMeasureSpec);
        final int heightSpec = MeasureSpec.getSize(heightMeasureSpec);
        final int tabHeight = tabBackground.getIntrinsicHeight();

        int realWidth;
        int realHeight;

        int preferedWidth = tabWidth;
        int preferedHeight = tabHeight;

        // n tabs take n widths plus n - 1 gaps: 3 tabs of 80 px with 20 px gaps give 280 px. With
        // no tabs, the preferred width stays one tab wide.
        if (tabs.size() > 0) {
            preferedWidth *= tabs.size();
            preferedWidth += tabInterval * (tabs.size() - 1);
        }

        // If either dimension is unspecified, both take the preferred size, even the one that came
        // with a bound.
        if (widthMode == MeasureSpec.UNSPECIFIED || heightMode == MeasureSpec.UNSPECIFIED) {
            realWidth = preferedWidth;
            realHeight = preferedHeight;
        } else {
            // AT_MOST caps the preferred size at the given bound, and EXACTLY uses the given size
            // as is.
            if (MeasureSpec.AT_MOST == widthMode) {
                realWidth = Math.min(preferedWidth, widthSpec);
            } else {
                realWidth = widthSpec;
            }

            if (MeasureSpec.AT_MOST == heightMode) {
                realHeight = Math.min(preferedHeight, heightSpec);
            } else {
                realHeight = heightSpec;
            }
        }

        setMeasuredDimension(realWidth, realHeight);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The highlight is drawn first so the icons appear on top of it.
        drawSelectionMark(canvas);
        drawTabIcons(canvas);
    }

    private void drawSelectionMark(Canvas canvas) {
        if (tabs.size() == 0) {
            return;
        }

        canvas.save();

        // The animation's matrix is sampled at the current animation time, and only its x
        // translation is used. The view redraws every 50 ms until the animation ends; after that,
        // selectionX, already set to the target by selectTab, gives the same position.
        if (currentAnimation != null) {
            // анимируем маркер на местоположение
            Transformation transformation = new Transformation();
            currentAnimation.getTransformation(AnimationUtils.currentAnimationTimeMillis(), transformation);
            Matrix matrix = transformation.getMatrix();
            float[] matValues = new float[9];
            matrix.getValues(matValues);
            canvas.translate(matValues[Matrix.MTRANS_X], 0);

            if (currentAnimation.hasEnded()) {
                currentAnimation = null;
            } else {
                postInvalidateDelayed(50);
            }
        } else {
            // просто рисуем маркер по координате
            canvas.translate(selectionX, 0);
        }

        tabBackground.draw(canvas);
        canvas.restore();
    }

    private void drawTabIcons(Canvas canvas) {
        if (tabs.size() == 0) {
            return;
        }

        // The first icon's width sets an inset used for both x and y, so every icon is placed as
        // if it had that width. Example: 80 px tabs and 48 px icons give a 16 px inset; the inset
        // is never below 1.
        final int iconWidth = tabs.get(0).getIcon().getIntrinsicWidth();
        final int offset = Math.max((tabWidth - iconWidth) / 2, 1);
        // Icons advance by the same tab-plus-gap pitch that selectTab uses for highlight
        // positions.
        final int offsetStep = tabWidth + tabInterval;

        canvas.save();
        canvas.translate(offset, offset);

        for (SwitcherTab tab : tabs) {
            tab.getIcon().draw(canvas);
            canvas.translate(offsetStep, 0);
        }

        canvas.restore();
    }

    /**
     * Last size from onSizeChanged, passed to the slide animation as its parent size.
     */
    private int controlWidth = 0;
    private int controlHeight = 0;

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        controlWidth = w;
        controlHeight = h;
    }

    /**
     * Возвращает выбранный таб
     * @return Выбранный таб
     */
    public SwitcherTab getSelectedTab() {
        return tabs.get(selectedTab);
    }

    /**
     * Выбирает таб по индексу, если нужно
     * @param index Индекс таба
     */
    public void setSelectedTab(int index) {
        // Only indexes below the tab count are acted on. Unlike touch, selecting in code notifies
        // the swipe listener and then the select listener.
        if (index < tabs.size()) {
            selectTab(index);
            callSwipeListener(getSelectedTab());
            callSelectListener(getSelectedTab());
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        int newSwipe;

        switch (event.getAction()) {
            // нажата кнопка - назначаем текущего свайпнутым и выставляем
            case MotionEvent.ACTION_DOWN:
                // Finger down reports the tab under the finger but does not change the selection.
                swipedTab = getTabIndexByXCoord(event.getX());
                callSwipeListener(tabs.get(swipedTab));
                break;
            // отпущена кнопка - выбираем текущий таб как активный
            case MotionEvent.ACTION_UP:
                // The slide starts from selectionX, which after a move is where the finger left
                // the highlight, and ends on the released tab.
                selectTab(getTabIndexByXCoord(event.getX()));
                callSelectListener(tabs.get(selectedTab));
                postInvalidate();
                break;
            // движение курсора - устанавливаем свайпнутый таб
            case MotionEvent.ACTION_MOVE:
                // проверяем, что не движемся за края
                newSwipe = getTabIndexByXCoord(event.getX());

                // The swipe listener fires only when the finger crosses into a different tab.
                if (newSwipe != swipedTab) {
                    callSwipeListener(tabs.get(newSwipe));
                }

                swipedTab = newSwipe;
                // оносительный сдвиг пальца относительно тач-зоны
                selectionX = getVisualOffsetByXCoord(event.getX());
                postInvalidate();
                break;
        }

        // Every event is consumed, so this view keeps receiving the move and up events of the
        // gesture.
        return true;
    }

    private void selectTab(int index) {
        // Target x is index * (tab width + gap): tab 2 with 80 px tabs and 20 px gaps lands at
        // 200.
        int newSelectionX = index * tabBackground.getIntrinsicWidth();
        newSelectionX += tabInterval * index;

        // Absolute pixel offsets from the current highlight x to the target, with no vertical
        // movement.
        currentAnimation = new TranslateAnimation(TranslateAnimation.ABSOLUTE, selectionX,
                TranslateAnimation.ABSOLUTE, newSelectionX, TranslateAnimation.ABSOLUTE, 0,
                TranslateAnimation.ABSOLUTE, 0);

        // An Animation has to be initialized before getTransformation is called on it; start()
        // makes it begin timing on its first sampled frame.
        currentAnimation.initialize(tabWidth, tabWidth, controlWidth, controlHeight);
        currentAnimation.setFillAfter(true);
        currentAnimation.setRepeatCount(0);
        currentAnimation.setDuration(300);
        currentAnimation.start();

        // Set right away, so once the animation is cleared the static drawing uses the target
        // position.
        selectionX = newSelectionX;
        selectedTab = index;
    }

    private void callSwipeListener(SwitcherTab tabInfo) {
        if (swipeListener != null) {
            swipeListener.onTabSwipe(tabInfo);
        }
    }

    private void callSelectListener(SwitcherTab tabInfo) {
        if (selectListener != null) {
            selectListener.onTabSelected(tabInfo);
        }
    }

    /**
     * Конвертирует абсолютные координаты опирации свайпа в индекс таба
     * @param x Абсолютная координата
     * @return Индекс таба
     */
    private int getTabIndexByXCoord(float x) {
        int index = -1;

        if (tabs.size() == 0) {
            index = -1;
        } else {
            final int activeTabWidth = tabWidth + tabInterval;
            // Adding half a gap splits each gap between its two neighbours. With 80 px tabs and 20
            // px gaps, x = 85 gives 0.95, which is tab 0, and x = 95 gives 1.05, which is tab 1.
            // The result is clamped, so touches beyond either end map to the edge tabs.
            index = (int)Math.floor((x + tabInterval / 2) / activeTabWidth);
            if (index >= tabs.size()) {
                index = tabs.size() - 1;
            }

            if (index < 0) {
                index = 0;
            }
        }

        return index;
    }

    /**
     * Конвертирует абсолютные координаты опирации свайпа в координаты для отрисовки активного таба
     * @param x Абсолютная координата
     * @return Координата для отрисовки
     */
    private int getVisualOffsetByXCoord(float x) {
        // Width of all tabs plus the gaps between them, for example 280 px for 3 tabs of 80 px.
        int activeAreaWidth = tabs.size() * tabWidth + tabInterval * (tabs.size() - 1);
        final int halfTab = tabWidth / 2;

        // Centres the highlight under the finger and clamps it to the tab area: with a 280 px area
        // and 40 px half tab, x = 30 gives 0, x = 150 gives 110 and x = 260 gives 200.
        return x < halfTab ? 0 : x > activeAreaWidth - halfTab ? activeAreaWidth - tabWidth : (int)(x - halfTab);
    }
}

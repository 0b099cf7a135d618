package com.dornero.uvs.carlink.ui.overlay.presentation;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.view.GestureDetectorCompat;

import com.dornero.uvs.carlink.R;
import com.dornero.uvs.carlink.ui.HoleImageView;
import com.dornero.uvs.carlink.view.ToggleImageButton;
import com.dornero.uvs.core.EngineStatus;
import com.dornero.uvs.core.am.MirrorWindow;
import com.dornero.uvs.core.am.presentation.display.DisplayPresentation;
import com.dornero.uvs.core.overlay.presentation.views.DummyView;
import com.dornero.uvs.core.log.CrashLogger;
import com.dornero.uvs.core.safedriving.BlockState;

/**
 * Zoom view for a mirrored screen. A ScrollView holds a DummyView whose size, set by
 * updateZoomSize, defines the scroll range. A thumbnail with a hole marks the visible slice. The
 * zoom button toggles zoom: enabling sets scrollState to 0 so the next onPresentationSwapped sizes
 * the thumbnail, applies zoom style 2 and draws the hole; disabling resets the scroll and applies
 * style 1 at once. Scroll changes move the hole and the crop rect through scrollToPoint. Touches
 * on the scroll view or the hole go to a gesture detector that maps thumbnail Y to scroll Y.
 * onViewCreated must run before show, because show uses scrollView without a check.
 */
public class ZoomPresentation extends DisplayPresentation {
    protected ScrollView scrollView;
    protected DummyView dummyView;

    private View rootView;
    private ToggleImageButton zoomButton;
    private RelativeLayout popupLayout;
    private RelativeLayout thumbBlockLayout;
    private ImageView popupIcon;
    private LinearLayout contentLayout;
    private BlockState layoutState;
    private ConstraintLayout a2dpLayout;
    private View primaryLayout;
    private ConstraintLayout thumbParentLayout;
    private ConstraintLayout thumbLayout;
    private HoleImageView holeView;
    private ImageView holeEdgeView;
    /**
     * Last size given to dummyView and returned by checkButton; it starts at (0,0).
     */
    private Point zoomSize = new Point();
    private boolean zoomEnabled = false;
    private GestureDetectorCompat gestureDetector;
    /**
     * -1 means idle, 0 means zoom was just enabled and the next onPresentationSwapped must lay out
     * the thumbnail.
     */
    private int scrollState = -1;
    /**
     * App rect captured at the first swap after zoom is enabled, used for the thumbnail aspect
     * ratio; cleared when the mirrored source changes.
     */
    private Rect zoomRect = null;
    /**
     * Full display size in pixels, taken from the Display in the constructor.
     */
    protected Rect screenRect;
    View.OnClickListener zoomClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Style 2 is applied when turning zoom on (in onPresentationSwapped), style 1 here
            // when turning it off.
            int zoomStyle = 1;
            if (!zoomEnabled) {
                zoomStyle = 2;
                thumbParentLayout.setVisibility(View.VISIBLE);
                holeView = rootView.findViewById(R.id.holeView);
                // Starts with an empty hole until updateHoleLayout sizes it. The touch listener
                // consumes every event so drags on the thumbnail drive scrolling.
                holeView.setRect(new Rect(0, 0, 0, 0));
                holeView.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, final MotionEvent aEvent) {
                        gestureDetector.onTouchEvent(aEvent);
                        return true;
                    }
                });
                zoomButton.setImageResource(R.drawable.q_btn_zoom_minus_selector);

            } else {
                thumbParentLayout.setVisibility(View.GONE);
                scrollView.setScrollX(0);
                scrollView.setScrollY(0);
                zoomButton.setImageResource(R.drawable.q_btn_zoom_plus_selector);
            }
            // The flag flips only after the views change. Enabling defers applyZoom to the next
            // onPresentationSwapped through scrollState 0.
            zoomEnabled = !zoomEnabled;
            if (zoomEnabled) {
                scrollState = 0;
            } else {
                applyZoom(false, zoomStyle, getCurrentPresentation());
            }
        }
    };

    /**
     * Active only while zoom is on. An event is handled if 100 ms (100000000 ns) have passed or
     * the position moved, so only a repeat of the same position within 100 ms is dropped.
     */
    private ViewTreeObserver.OnScrollChangedListener scrollListener = new ViewTreeObserver.OnScrollChangedListener() {
        private long lastScrollTime = 0;
        private int lastScrollX = 0;
        private int lastScrollY = 0;

        @Override
        public void onScrollChanged() {
            int scrollY = scrollView.getScrollY();
            int scrollX = scrollView.getScrollX();

            if (!zoomEnabled) {
                CrashLogger.logVerbose("ui-pres-zoom", "onScrollChanged!! isZoomChecked is false. ignore scroll event");
            } else {
                boolean notifyScroll = (System.nanoTime() - lastScrollTime) >= 100000000 || scrollX != lastScrollX || scrollY != lastScrollY;
                if (!notifyScroll) {
                    return;
                }
                int scrollHeight = scrollView.getChildAt(0).getHeight();
                int stopY = updateHoleLayout(new Point(scrollX, scrollY), scrollHeight);
            /* 기록*/
                lastScrollTime = System.nanoTime();
                lastScrollX = scrollX;
                lastScrollY = scrollY;

                // A positive stopY means the hole hit the thumbnail's bottom, and the crop is
                // pinned to that maximum scroll instead of the raw scrollY.
                if (stopY <= 0) {
                    scrollToPoint(new Point(scrollX, scrollY));

                } else {
                    Log.i("ui-pres-zoom", "onScrollChanged stopScroll!! ");
                    scrollToPoint(new Point(scrollX, stopY));

                }

            }
        }
    };

    /**
     * For drags only the current point (event2) is used, so the view jumps to the finger rather
     * than moving by the distance.
     */
    class ZoomGestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onSingleTapUp(MotionEvent event) {
            scrollToPosition((int) event.getX(), (int) event.getY());
            return false;
        }

        @Override
        public boolean onScroll(MotionEvent event1, MotionEvent event2, float distanceX, float distanceY) {
            scrollToPosition((int) event2.getX(), (int) event2.getY());
            return false;
        }

    }

    public ZoomPresentation(Context context, Display display, String mainLabel, int density) {
        super(context, display, mainLabel, density);
        currentKey = 1;
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        // Used as the viewport size by every scroll and zoom calculation.
        screenRect = new Rect(0,0,metrics.widthPixels, metrics.heightPixels);
        gestureDetector = new GestureDetectorCompat(context, new ZoomGestureListener());
        setContainerId(R.id.layoutPrimary);
    }

    @Override
    public void show() {
        super.show();
        if (a2dpLayout != null) {
            if (!EngineStatus.getInstance().isRecording() && EngineStatus.getInstance().isReady()) {
                a2dpLayout.setVisibility(View.VISIBLE);
            } else {
                a2dpLayout.setVisibility(View.INVISIBLE);
            }
        }
        // Paired with the removal in hide, so scroll events are handled only while shown.
        scrollView.getViewTreeObserver().addOnScrollChangedListener(scrollListener);
    }

    @Override
    public void hide() {
        super.hide();
        scrollView.getViewTreeObserver().removeOnScrollChangedListener(scrollListener);
    }

    @Override
    protected void onViewCreated(View view) {
        rootView = view;
        thumbParentLayout = view.findViewById(R.id.thumbParentView);
        scrollView = view.findViewById(R.id.scrollView);
        // The dummy view's size, set later by updateZoomSize, gives the ScrollView its scroll
        // range.
        dummyView = new DummyView(getContext());
        contentLayout = view.findViewById(R.id.layoutScroll);
        contentLayout.addView(dummyView);
        // Consuming all touches bypasses the ScrollView's own scrolling; position changes come
        // only from setScrollY in scrollToPosition.
        scrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, final MotionEvent aEvent) {
                gestureDetector.onTouchEvent(aEvent);
                return true;
            }
        });
        primaryLayout = view.findViewById(R.id.layoutPrimary);
        thumbLayout = view.findViewById(R.id.thumbView);
        popupLayout = view.findViewById(R.id.safe_driving_popup);
        popupIcon = view.findViewById(R.id.safe_driving_popup_icon);

        thumbBlockLayout = view.findViewById(R.id.thumb_block);

        zoomButton = view.findViewById(R.id.btnZoom);
        zoomButton.setOnClickListener(zoomClickListener);
        // Zoom is initialised only if a window is already registered under key 1.
        MirrorWindow window = states.get(1);
        if (window != null) {
            initZoom(window);
        }
        // Assigned last; show checks it for null.
        a2dpLayout = view.findViewById(R.id.a2dp_disconnect_layout);
    }

    @Override
    public void onKeyChanged(int curKey) {

        MirrorWindow state = getCurrentPresentation();
        updatePopup(layoutState, state);
    }

    /**
     * Runs the deferred zoom setup when scrollState is 0. For example, a zoomRect of 1080x2340
     * gives ratio 2.1667, so a 200 px wide thumbnail becomes 433 px high. The setup then passes
     * the thumbnail rect, offset horizontally by its parent's left, and the zoom rect to the next
     * window. If the source id changes, the crop is reset to the screen rect and zoom is switched
     * off through performClick.
     */
    @Override
    public void onPresentationSwapped(MirrorWindow prevState, MirrorWindow nextState) {
        if (scrollState == 0) {
            /* thumb 재생비율을 구하기 위해서 설정*/
            if (zoomRect == null) {
                zoomRect = nextState.getAppRect();
            }
            /* thumb height 계산함. (height는 thumb 재생비율을 기준으로 )*/
            double ratio = (double) zoomRect.height() / zoomRect.width();
            ViewGroup.LayoutParams layoutParam = thumbLayout.getLayoutParams();
            layoutParam.height = (int) (ratio * layoutParam.width);
            thumbLayout.setLayoutParams(layoutParam);

            applyZoom(zoomEnabled, 2, nextState);
            updateHoleLayout(new Point(0, 0), scrollView.getChildAt(0).getHeight());
            scrollState = -1;
        }
        if (zoomEnabled) {
            Rect src = new Rect(thumbLayout.getLeft() + thumbParentLayout.getLeft(), thumbLayout.getTop(), thumbLayout.getRight() + thumbParentLayout.getLeft(), thumbLayout.getBottom());
            nextState.setZoomEnabled(true);
            nextState.setThumbRect(src);
            nextState.setZoomRect(zoomRect);
        } else {
            nextState.setZoomEnabled(false);
        }
        if (prevState != null && prevState.getSource().getId().equals(nextState.getSource().getId()) == false) {
            zoomRect = null;
            setCropRect(1, nextState.getScreenRect());
            if (zoomEnabled) {
                zoomButton.performClick();
            }
        }
    }

    /**
     * Hole height follows the primary layout's aspect: 1920 wide by 1080 high with a 200 px
     * thumbnail gives 112. Top is scrollY times thumbnail height over scroll height: 1000 × 400 /
     * 4000 = 100, bottom 212. If the bottom passes the thumbnail's height, the hole is pinned to
     * the bottom and the method returns the maximum scroll, scrollHeight minus the viewport
     * height; otherwise it returns 0.
     */
    private int updateHoleLayout(Point scrollPoint, int scrollHeight) {
        if (holeView == null) {
            holeView = rootView.findViewById(R.id.holeView);
        }
        if (holeEdgeView == null) {
            holeEdgeView = rootView.findViewById(R.id.holeEdgeView);
        }
        Rect primaryRect = new Rect(primaryLayout.getLeft(), primaryLayout.getTop(), primaryLayout.getRight(), primaryLayout.getBottom());
        int holeHeight = (int) ((double)primaryRect.height() / primaryRect.width() * thumbLayout.getWidth());
        int top = 0;
        int stopY = 0;
        int bottom = 0;
        if (scrollHeight > 0) {
            top = 0 + scrollPoint.y * thumbLayout.getHeight() / scrollHeight;
            bottom = top + holeHeight;
            if (thumbLayout.getTop() + bottom > thumbLayout.getBottom()) {
                bottom = thumbLayout.getBottom() - thumbLayout.getTop();
                top = bottom - holeHeight;
                stopY = scrollHeight - screenRect.height();
            }
            Rect newRect = new Rect(0, top, thumbLayout.getWidth(), bottom);
            holeView.setRect(newRect);
        } else {
            holeView.setRect(new Rect(0, 0, thumbLayout.getWidth(), holeHeight));
        }

        // The edge view is moved by rebuilding the parent's constraints with a top margin and a
        // fixed height.
        androidx.constraintlayout.widget.ConstraintSet constraintSet = new androidx.constraintlayout.widget.ConstraintSet();
        constraintSet.clone(thumbParentLayout);
        constraintSet.connect(holeEdgeView.getId(), ConstraintSet.TOP, thumbLayout.getId(), ConstraintSet.TOP, top);
        constraintSet.constrainHeight(holeEdgeView.getId(), holeHeight);
        constraintSet.applyTo(thumbParentLayout);

        return stopY;
    }

    /**
     * Scales the point from viewport pixels to crop-rect pixels and modifies the passed Point. A
     * crop 540 high on a 1080 viewport halves y, so 460 becomes 230. Compound assignment truncates
     * to int.
     */
    protected void scrollToPoint(Point scrollPoint) {
        MirrorWindow state = states.get(1);
        if (state != null) {
            Rect displayRect = state.getCropRect();
            double xRatio = displayRect.width() / (double) screenRect.width();
            double yRatio = displayRect.height() / (double) screenRect.height();
            scrollPoint.x *= xRatio;
            scrollPoint.y *= yRatio;
            state.setScrollPoint(scrollPoint);
            setCropRect(1, state.getAppRect());
        }
    }

    @Override
    protected void onVisibilityChanged(boolean isShowing) {

    }

    @Override
    public void onInputEvent(RemoteKey key) {

    }

    @Override
    public boolean isActive() {
        return false;
    }

    @Override
    public void onDismiss() {

    }

    @Override
    protected void onHide() {

    }

    @Override
    public void onBlockStateChanged(BlockState layoutState) {
        this.layoutState = layoutState;
    }

    /**
     * Applies the same keyboard clipping as the non-zoom popup. With zoom on, it also places the
     * block marker on the thumbnail through getThumbPopupRect and uses a 100 px icon; otherwise
     * the icon is 80 px and the block marker keeps its last params. When hidden, both layouts get
     * zero margins and size.
     */
    private void updatePopup(BlockState layoutState, MirrorWindow state) {
        if (layoutState == null || state == null) {
            return;
        }
        Rect partialRect = layoutState.getPartialRect();
        boolean showPopupIcon = false;
        if (layoutState.isActive() && layoutState.isPartialBlocked()) {
            showPopupIcon = true;
            if (layoutState.isKeyboardShowing() && !layoutState.isKeyboardFloating()) {
                Rect intersectedRect = layoutState.getKeyboardRect();
                if (Rect.intersects(partialRect, intersectedRect)) {
                    if (partialRect.top <= intersectedRect.top) {
                        partialRect.bottom = intersectedRect.top;
                    } else {
                        showPopupIcon = false;
                    }
                }
            }
        }
        RelativeLayout.LayoutParams popupIconParam = (RelativeLayout.LayoutParams) popupIcon.getLayoutParams();
        ConstraintLayout.LayoutParams popupLayoutParam = (ConstraintLayout.LayoutParams) popupLayout.getLayoutParams();
        ConstraintLayout.LayoutParams blockLayoutParam = (ConstraintLayout.LayoutParams) thumbBlockLayout.getLayoutParams();

        if (showPopupIcon == false) {
            applyMargins(popupLayoutParam,0,0,0,0);
            applyMargins(blockLayoutParam,0,0,0,0);
        } else {

            /* 팝업 영역의 위치 계산
             */
            if (zoomEnabled) {
                int popupZoomIconSize = 100 ;
                Rect thumbPos = new Rect(thumbLayout.getLeft(), thumbLayout.getTop(), thumbLayout.getRight(), thumbLayout.getBottom());
                Rect popupPos = state.getThumbPopupRect(currentKey, thumbPos, partialRect);
                applyMargins(blockLayoutParam, popupPos.left, popupPos.top, popupPos.width(), popupPos.height());
                applySize(popupIconParam, popupZoomIconSize, popupZoomIconSize);
            } else {
                applySize(popupIconParam, 80, 80);
            }

            popupIcon.setLayoutParams(popupIconParam);

            Rect popupRect = state.getPopupRect(currentKey, partialRect);
            applyMargins(popupLayoutParam, popupRect.left, popupRect.top, popupRect.width(), popupRect.height());
        }
        popupLayout.setLayoutParams(popupLayoutParam);

        popupLayout.setVisibility(showPopupIcon == true ? View.VISIBLE : View.GONE);
        thumbBlockLayout.setLayoutParams(blockLayoutParam);
    }

    private void applySize(RelativeLayout.LayoutParams popupIconParam, int width, int height) {
        popupIconParam.width = width;
        popupIconParam.height = height;
    }

    private void applyMargins(ConstraintLayout.LayoutParams layoutParams, int left, int top, int width, int height) {
        layoutParams.leftMargin = left;
        layoutParams.topMargin = top;
        layoutParams.width = width;
        layoutParams.height = height;
    }



    /**
     * Maps a thumbnail Y to a scroll Y, offset by half the viewport height. For example, scroll
     * height 2000, thumbnail 400, viewport 1080 and touch 200 give 200 × 5 − 540 = 460. The result
     * is clamped to 0..scrollHeight − viewport height.
     */
    protected void scrollToPosition(int touchX, int touchY) {

        // Scroll content size is the last zoomSize, not the measured child height.
        Point scrollSize = checkButton();
        int scrollWidth = scrollSize.x;
        int scrollHeight = scrollSize.y;

        int screenWidth = screenRect.width();

        /* 스크롤의 중심을 기준으로 이동하도록 처리 */
        float scrollY = touchY * ((float) scrollHeight / thumbLayout.getHeight()) - screenRect.height() / 2;


        if (scrollY < 0) {
            scrollY = 0;

        } else if (scrollY > scrollHeight - screenRect.height()) {
            scrollY = scrollHeight - screenRect.height();

        }

        scrollView.setScrollY((int) scrollY);
    }

    protected void initZoom(MirrorWindow state) {
        // Centres the app area in the viewport. A source screen 2340 high shown on 1080 gives
        // ratio 0.4615, so an app rect with top 1170 and height 1170 gives centerY 540 + 270 = 810
        // and scrollY 270. The listener removes itself, so this runs once, after layout, when the
        // dummy size can take effect before ScrollView clamps the scroll.
        if (state != null && state.isZoomMode()) {

            updateZoomSize(state);

            Rect screenSize = state.getScreenRect();
            Rect appSize = state.getAppRect();
            float screenRatio = (float) screenRect.height() / screenSize.height();
            final int centerY = (int) (appSize.top * screenRatio + appSize.height() * screenRatio / 2);
            scrollView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    scrollView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    scrollView.setScrollY(centerY - screenRect.height() / 2);
                }
            });
        }
    }

    /**
     * Notifies listeners even when state is null; only the window updates are skipped.
     */
    protected void applyZoom(boolean isZoomChecked, int zoomstyle, MirrorWindow state) {
        if (state != null) {
            state.setZoomStyle(zoomstyle, getState().getMode());
            setCropRect(1, state.getAppRect());
            updateZoomSize(state);
        }
        notifyPresentationChanged(isZoomChecked, state);
    }


    /**
     * Returns the zoomSize field itself, so a change by a caller alters it.
     */
    public Point checkButton() {

        return zoomSize;
    }


    /**
     * Returns without changes unless the window is in zoom mode. Viewport 1920x1080 over a 960x540
     * crop gives ratios of 2. A 960x540 display rect with an app height of 540 on a 1080 screen
     * (source ratio 0.5) gives 1920 by 540 / 0.5 × 2 = 2160. The local screenRect shadows the
     * field; this.screenRect is the viewport.
     */
    protected void updateZoomSize(MirrorWindow state) {

        Rect screenRect = state.getScreenRect();
        Rect appRect = state.getAppRect();
        Rect cropRect = state.getCropRect();
        Rect displayRect = state.getDisplayRect();

        /* 줌 모드가 아니면 업데이트 하지 않는다. */
        if (!state.isZoomMode()) {
            return;
        }

        double sourceRatio = (double) appRect.height() / screenRect.height();

        /* display해상도와 viewport 해상도의 화면비율 계산 */
        double xRatio = (double) this.screenRect.width() / cropRect.width();
        double yRatio = (double) this.screenRect.height() / cropRect.height();

        int width = (int) (displayRect.width() * xRatio);
        int height = (int) (displayRect.height() / sourceRatio * yRatio);

        Point newSize = new Point(width, height);
        // Layout params are reset only when the size changes, which avoids needless relayouts.
        if (zoomSize == null || zoomSize.equals(newSize) == false) {
            ViewGroup.LayoutParams param = dummyView.getLayoutParams();
            param.width = width;
            param.height = height;
            dummyView.setLayoutParams(param);
            zoomSize = newSize;
        }
    }
}

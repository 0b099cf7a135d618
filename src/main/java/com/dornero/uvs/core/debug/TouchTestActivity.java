/*
 * Full-screen debug activity that draws finger strokes so multi-touch input can be checked by eye.
 * TouchView keeps up to five strokes in progress, one per pointer id 0 to 4, and moves each to a
 * finished list when its finger lifts; onDraw paints finished strokes first and live ones after.
 * Each touch event first starts, closes or drops strokes according to its action, then extends
 * every live stroke to its pointer's current position and invalidates only that stroke's bounds.
 */
package com.dornero.uvs.core.debug;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.dornero.uvs.carlink.R;

import java.util.ArrayList;
import java.util.Arrays;

public class TouchTestActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The window feature has to be requested before setContentView below, which is why this
        // comes first.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        setContentView(R.layout.activity_touch_test);

        FrameLayout layout = findViewById(R.id.touch_layout);
        // Raising the frame keeps the drawing view above its siblings.
        layout.bringToFront();

        TouchView view = new TouchView(this);
        view.setLayoutParams(new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT, -3));
        layout.addView(view);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    public class TouchView extends View {

        private Paint         paint;
        /**
         * Indexed by pointer id; a null slot means that id has no stroke in progress.
         */
        private Path[]        paths  = new Path[5];
        /**
         * Completed strokes are kept for the life of the view and redrawn on every onDraw.
         */
        private ArrayList<Path> finishedPaths = new ArrayList<Path>();
        private RectF         bounds = new RectF();

        public TouchView(Context context) {
            super(context);

            paint = new Paint();
            paint.setAntiAlias(true);
            paint.setColor(Color.BLACK);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(6f);
            paint.setStrokeCap(Paint.Cap.BUTT);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);

            for (Path path : finishedPaths)
                canvas.drawPath(path, paint);
            for (Path path : paths)
                if (null != path) canvas.drawPath(path, paint);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {

            int actionIndex = event.getActionIndex();
            int action      = event.getActionMasked();
            int actionId    = event.getPointerId(actionIndex);

            // Pointer ids of 5 and above start no stroke, and the loop below never extends them.
            if ((action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN)
                    && (actionId < 5)) {
                paths[actionId] = new Path();
                paths[actionId].moveTo(event.getX(actionIndex), event.getY(actionIndex));
            } else if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_POINTER_UP)
                    && (actionId < 5)) {
                // On a lift the stroke's last point moves to the lift position, the stroke is
                // archived, its area is redrawn and the slot is cleared before the extend loop, so
                // the loop leaves it alone.
                paths[actionId].setLastPoint(event.getX(actionIndex), event.getY(actionIndex));
                finishedPaths.add(paths[actionId]);
                // computeBounds with exact set to true measures the path's actual points; the
                // rectangle is truncated to ints for invalidate.
                paths[actionId].computeBounds(bounds, true);
                invalidate((int) bounds.left, (int) bounds.top, (int) bounds.right, (int) bounds.bottom);
                paths[actionId] = null;
            } else if (action == MotionEvent.ACTION_CANCEL) {
                // A cancelled gesture's strokes are dropped.
                Arrays.fill(paths, null);
                invalidate();
            }

            // The loop counter serves as a pointer id and is mapped to the event's pointer index,
            // since indices and ids differ once fingers lift.
            // At most five pointers are extended per event, matching the size of paths.
            for (int pointerId = 0; pointerId < paths.length; pointerId++) {
                int pointerIndex = event.findPointerIndex(pointerId);
                if (paths[pointerId] != null && pointerIndex >= 0) {
                    paths[pointerId].lineTo(event.getX(pointerIndex), event.getY(pointerIndex));
                    paths[pointerId].computeBounds(bounds, true);
                    invalidate((int) bounds.left, (int) bounds.top, (int) bounds.right, (int) bounds.bottom);
                }
            }

            // Returning true keeps this view receiving the rest of the gesture, including pointers
            // that go down later.
            return true;
        }
    }
}

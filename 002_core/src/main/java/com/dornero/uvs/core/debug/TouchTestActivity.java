package com.dornero.uvs.core.debug;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.dornero.uvs.R;

import java.util.ArrayList;

public class TouchTestActivity extends AppCompatActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Window features must be requested before setContentView().
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// Orientation follows the device sensor, so layout and touch coordinates change on
		// rotation.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);

		setContentView(R.layout.activity_touch_test);

		//Find the FrameLayout we want to display
		FrameLayout view = (FrameLayout) findViewById(R.id.touch_canvas);
		view.bringToFront();

		//Create the component drawing the touch indications
		TouchCanvasView painter = new TouchCanvasView(this);
		painter.setLayoutParams(new WindowManager.LayoutParams(
			WindowManager.LayoutParams.MATCH_PARENT,
			WindowManager.LayoutParams.MATCH_PARENT,
			PixelFormat.TRANSLUCENT
		));

		view.addView(painter);
	}


	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
	}

	/**
	 * Draws one stroke per pointer id, from 0 to 4. Finished strokes are kept for the life of the
	 * view and all of them are redrawn on each draw.
	 */
	public class TouchCanvasView extends View {
		//Number of supported fingers
		private final static int PATH_NUM = 5;

		/**
		 * Indexed by pointer id, not pointer index, because an id stays the same for a finger
		 * while it is down.
		 */
		private Path[] paths = new Path[PATH_NUM];
		private RectF bounds = new RectF();
		private ArrayList<Path> finishedPaths = new ArrayList<Path>();

		private Paint paint = new Paint();

		public TouchCanvasView(Context context) {
			super(context);

			paint.setAntiAlias(true);
			paint.setColor(Color.BLACK);
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(6);
			//Butt = 0, Round = 1, Square = 2
			paint.setStrokeCap(Paint.Cap.BUTT);
		}


		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);

			//Draw the history
			for (Path path : finishedPaths) {
				canvas.drawPath(path, paint);
			}

			// Active strokes are drawn over the finished ones.
			for (Path path : paths) {
				if (path != null) {
					canvas.drawPath(path, paint);
				}
			}
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			int pointerCount = event.getPointerCount();

			// Caps the pointer count at the five tracked ids.
			if (pointerCount > PATH_NUM) {
				pointerCount = PATH_NUM;
			}

			int actionIndex = event.getActionIndex();
			int actionMasked = event.getActionMasked();
			// Id of the finger that went down or up. Ids of 5 or more are not drawn.
			int pointerId = event.getPointerId(actionIndex);

			if (actionMasked == MotionEvent.ACTION_DOWN
			|| actionMasked == MotionEvent.ACTION_POINTER_DOWN) {
				//Check to make sure that the index is lower than 5
				if (pointerId < PATH_NUM) {
					//Start a new path on the index specified by the touch
					paths[pointerId] = new Path();
					paths[pointerId].moveTo(
							event.getX(actionIndex),
							event.getY(actionIndex)
					);
				}
			}
			else if (actionMasked == MotionEvent.ACTION_POINTER_UP
			|| actionMasked == MotionEvent.ACTION_UP) {
				//Check to make sure that the index is lower than 5
				if (pointerId < PATH_NUM) {
					//Add the last point
					paths[pointerId].setLastPoint(
							event.getX(actionIndex),
							event.getY(actionIndex)
					);

					//Add the finished path to the history
					finishedPaths.add(paths[pointerId]);

					// Redraws only the area covered by the finished stroke.
					paths[pointerId].computeBounds(bounds, true);
					invalidate(
							(int)bounds.left,
							(int)bounds.top,
							(int)bounds.right,
							(int)bounds.bottom
					);

					//Clear the active path of this pointer
					paths[pointerId] = null;
				}
			}
			else if (actionMasked == MotionEvent.ACTION_CANCEL) {
				//Drop all active paths of the cancelled gesture
				for (int i = 0; i < PATH_NUM; i += 1) {
					paths[i] = null;
				}
				invalidate();
			}


			// idx is a pointer id. findPointerIndex() maps it to this event's index, which can
			// differ from the id after other fingers lift.
			for (int idx = 0; idx < PATH_NUM; idx += 1) {
				//Check to make sure that the pointer is not null
				if (paths[idx] != null) {
					//Update the path on the index specified by the MOVE action
					int pos = event.findPointerIndex(idx);

					paths[idx].lineTo(
							event.getX(pos),
							event.getY(pos)
					);

					//Set the minimum invalidate zone
					paths[idx].computeBounds(bounds, true);

					//Only redraw the sections that need to be updated
					invalidate(
							(int)bounds.left,
							(int)bounds.top,
							(int)bounds.right,
							(int)bounds.bottom
					);
				}
			}

			// Returning true for ACTION_DOWN is what keeps the rest of the gesture coming to this
			// view.
			return true;
		}
	}
}

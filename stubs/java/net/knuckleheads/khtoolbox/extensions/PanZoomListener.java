// Stand-in for the KH toolbox's PanZoomListener (net.knuckleheads.khtoolbox, a library no registry serves):
// a touch listener set on a container that pans (one finger) and pinch-zooms (two fingers) the ImageView inside
// it by editing the view's image matrix (the view is switched to ScaleType.MATRIX, keeping its current look).
// The int mode is kept for the constructor's signature; the app always passes 1 and the only behaviour is
// pan + zoom.
package net.knuckleheads.khtoolbox.extensions;

import android.graphics.Matrix;
import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

public class PanZoomListener implements View.OnTouchListener {

	private static final int NONE = 0;
	private static final int DRAG = 1;
	private static final int ZOOM = 2;

	private static final float MIN_PINCH_DISTANCE = 10f;
	private static final float MIN_SCALE = 0.25f;
	private static final float MAX_SCALE = 10f;

	private final View _container;
	private final ImageView _view;
	private final int _mode;

	private final Matrix _matrix = new Matrix();
	private final Matrix _saved = new Matrix();
	private final PointF _start = new PointF();
	private final PointF _mid = new PointF();
	private float _startDistance;
	private int _state = NONE;

	public PanZoomListener(View container, ImageView view, int mode) {
		_container = container;
		_view = view;
		_mode = mode;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (_view == null) return false;

		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				startFromCurrentMatrix();
				_start.set(event.getX(), event.getY());
				_state = DRAG;
				break;

			case MotionEvent.ACTION_POINTER_DOWN:
				_startDistance = spacing(event);
				if (_startDistance > MIN_PINCH_DISTANCE) {
					startFromCurrentMatrix();
					// pinch centre in the image view's coordinates
					_mid.set((event.getX(0) + event.getX(1)) / 2 - _view.getLeft(),
							(event.getY(0) + event.getY(1)) / 2 - _view.getTop());
					_state = ZOOM;
				}
				break;

			case MotionEvent.ACTION_MOVE:
				if (_state == DRAG) {
					_matrix.set(_saved);
					_matrix.postTranslate(event.getX() - _start.x, event.getY() - _start.y);
					_view.setImageMatrix(_matrix);
				} else if (_state == ZOOM && event.getPointerCount() >= 2) {
					float distance = spacing(event);
					if (distance > MIN_PINCH_DISTANCE) {
						float scale = distance / _startDistance;
						float current = currentScale(_saved);
						if (current * scale < MIN_SCALE) scale = MIN_SCALE / current;
						if (current * scale > MAX_SCALE) scale = MAX_SCALE / current;
						_matrix.set(_saved);
						_matrix.postScale(scale, scale, _mid.x, _mid.y);
						_view.setImageMatrix(_matrix);
					}
				}
				break;

			case MotionEvent.ACTION_POINTER_UP: {
				// keep panning with the finger that stays down
				int remaining = event.getActionIndex() == 0 ? 1 : 0;
				startFromCurrentMatrix();
				_start.set(event.getX(remaining), event.getY(remaining));
				_state = DRAG;
				break;
			}

			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				_state = NONE;
				break;
		}
		return true;
	}

	/** Takes the matrix the view is drawn with as the starting point (switching the view to MATRIX once). */
	private void startFromCurrentMatrix() {
		Matrix current = new Matrix(_view.getImageMatrix());
		if (_view.getScaleType() != ImageView.ScaleType.MATRIX) {
			_view.setScaleType(ImageView.ScaleType.MATRIX);
			_view.setImageMatrix(current);
		}
		_matrix.set(current);
		_saved.set(current);
	}

	private static float spacing(MotionEvent event) {
		if (event.getPointerCount() < 2) return 0f;
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return (float) Math.sqrt(x * x + y * y);
	}

	/** Scale factor of a matrix that may also rotate (length of its transformed x unit vector). */
	private static float currentScale(Matrix matrix) {
		float[] values = new float[9];
		matrix.getValues(values);
		float scale = (float) Math.hypot(values[Matrix.MSCALE_X], values[Matrix.MSKEW_Y]);
		return scale > 0 ? scale : 1f;
	}
}

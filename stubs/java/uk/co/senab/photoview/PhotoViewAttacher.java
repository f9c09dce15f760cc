// Stand-in for PhotoView's PhotoViewAttacher (the served 1.2.4 lacks onOutsidePhotoTap); only the members the app calls, no zooming.
package uk.co.senab.photoview;

import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

public class PhotoViewAttacher {

    public interface OnPhotoTapListener {
        void onPhotoTap(View view, float x, float y);

        void onOutsidePhotoTap();
    }

    private final ImageView imageView;
    private final GestureDetector gestureDetector;
    private OnPhotoTapListener photoTapListener;
    private RectF displayRect;

    public PhotoViewAttacher(ImageView imageView) {
        // Unlike the real attacher, this leaves the ImageView's scale type as it is rather than
        // switching it to MATRIX.
        this.imageView = imageView;
        // Only single taps are handled here: no pinch, double-tap zoom or fling, unlike the real
        // attacher.
        gestureDetector = new GestureDetector(imageView.getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                onTap(e.getX(), e.getY());
                return true;
            }
        });
        imageView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return gestureDetector.onTouchEvent(event);
            }
        });
    }

    /** Recomputes where the drawable is drawn inside the ImageView. */
    public void update() {
        Drawable drawable = imageView.getDrawable();
        if (drawable == null) {
            displayRect = null;
            return;
        }
        displayRect = new RectF(drawable.getBounds());
        imageView.getImageMatrix().mapRect(displayRect);
        displayRect.offset(imageView.getPaddingLeft(), imageView.getPaddingTop());
    }

    public void setOnPhotoTapListener(OnPhotoTapListener listener) {
        photoTapListener = listener;
    }

    private void onTap(float x, float y) {
        update();
        if (photoTapListener == null || displayRect == null) {
            return;
        }
        if (displayRect.contains(x, y)) {
            photoTapListener.onPhotoTap(imageView,
                    (x - displayRect.left) / displayRect.width(), (y - displayRect.top) / displayRect.height());
        } else {
            photoTapListener.onOutsidePhotoTap();
        }
    }
}

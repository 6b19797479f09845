// Stand-in for TileView 2.x's TileView (com.qozix.tileview), which the package registry does not
// serve in any version: a small working replacement with the members the app calls. It shows an
// image of setSize pixels, cut into 256-pixel tiles per detail level; each level's data is a path
// pattern in the APK assets whose two %d are filled with the tile's column and row. Tiles are
// decoded off the main thread and fade in when transitions are enabled; a tile that cannot be
// loaded stays blank. The level drawn is the smallest whose scale is not below the current scale.
// It pans, flings, pinch-zooms and zooms in on a double tap. As in TileView 2.x, the scale never
// goes below the one at which the image fills the view, whatever the minimum given to
// setScaleLimits. Coordinates given to scrollToAndCenter, slideToAndCenter and performTapAt are in
// the space of defineBounds (image pixels until that is called). A single tap hands the topmost
// hot spot that contains it (hit-tested in unscaled image pixels) to the hot spot tap listener;
// performTapAt does the same for a point of the map, so tests can follow that path.
package com.qozix.tileview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.util.LruCache;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.FrameLayout;
import android.widget.Scroller;

import com.qozix.tileview.hotspots.HotSpot;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class TileView extends FrameLayout {
    private static final int TILE_SIZE = 256;
    private static final int FADE_MILLIS = 200;
    private static final int SLIDE_MILLIS = 400;
    private static final int LOADER_THREADS = 2;

    private final List<DetailLevel> detailLevels = new ArrayList<>();
    private final List<HotSpot> hotSpots = new ArrayList<>();
    private final LruCache<String, Bitmap> tiles;
    private final Set<String> pending = new HashSet<>();
    private final Set<String> missing = new HashSet<>();
    private final Map<String, Long> fadeStart = new HashMap<>();
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final RectF dst = new RectF();
    private final Scroller scroller;
    private final GestureDetector gestures;
    private final ScaleGestureDetector scaleGestures;
    private final Runnable scrollAnimation = new Runnable() {
        @Override
        public void run() {
            // One frame of a slide or fling.
            if (scroller.computeScrollOffset()) {
                scrollTo(scroller.getCurrX(), scroller.getCurrY());
                postOnAnimation(this);
            }
        }
    };

    private ExecutorService loader;
    private HotSpot.HotSpotTapListener hotSpotTapListener;
    private boolean transitionsEnabled;
    private int baseWidth;
    private int baseHeight;
    private float scale = 1f;
    private float minScale = 0f;
    private float maxScale = 1f;
    private boolean boundsDefined;
    private double boundsLeft;
    private double boundsTop;
    private double boundsRight;
    private double boundsBottom;
    private double[] pendingCenter;

    public TileView(Context context) {
        super(context);
        setWillNotDraw(false);
        int cacheBytes = (int) Math.min(Integer.MAX_VALUE, Runtime.getRuntime().maxMemory() / 8);
        tiles = new LruCache<String, Bitmap>(cacheBytes) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                return Math.max(1, value.getByteCount());
            }
        };
        scroller = new Scroller(context);
        gestures = new GestureDetector(context, new GestureListener());
        scaleGestures = new ScaleGestureDetector(context, new ScaleListener());
    }

    public void setTransitionsEnabled(boolean enabled) {
        transitionsEnabled = enabled;
    }

    /**
     * The size of the whole image at scale 1, in pixels.
     */
    public void setSize(int width, int height) {
        baseWidth = width;
        baseHeight = height;
        scale = constrainScale(scale);
        scrollTo(getScrollX(), getScrollY());
        requestLayout();
        invalidate();
    }

    public void addDetailLevel(float levelScale, Object data) {
        DetailLevel level = new DetailLevel(levelScale, String.valueOf(data));
        int i = 0;
        while (i < detailLevels.size() && detailLevels.get(i).scale < levelScale) {
            i++;
        }
        detailLevels.add(i, level);
        requestVisibleTiles();
        invalidate();
    }

    public void setScaleLimits(float min, float max) {
        minScale = min;
        maxScale = max;
        setScale(scale);
    }

    /**
     * Zooms about the middle of the view, within the scale limits.
     */
    public void setScale(float newScale) {
        scaleAbout(newScale, getWidth() / 2f, getHeight() / 2f);
    }

    public void defineBounds(double left, double top, double right, double bottom) {
        boundsDefined = true;
        boundsLeft = left;
        boundsTop = top;
        boundsRight = right;
        boundsBottom = bottom;
    }

    public void scrollToAndCenter(double x, double y) {
        if (getWidth() == 0 || getHeight() == 0) {
            // Not laid out yet: the centre is applied once the view has its size.
            pendingCenter = new double[]{x, y};
            return;
        }
        scroller.forceFinished(true);
        scrollTo(centredScrollX(x), centredScrollY(y));
    }

    public void slideToAndCenter(double x, double y) {
        if (getWidth() == 0 || getHeight() == 0) {
            scrollToAndCenter(x, y);
            return;
        }
        scroller.forceFinished(true);
        int startX = getScrollX();
        int startY = getScrollY();
        int endX = clamp(centredScrollX(x), maxScrollX());
        int endY = clamp(centredScrollY(y), maxScrollY());
        scroller.startScroll(startX, startY, endX - startX, endY - startY, SLIDE_MILLIS);
        animateScroll();
    }

    public HotSpot addHotSpot(HotSpot hotSpot) {
        hotSpots.add(hotSpot);
        return hotSpot;
    }

    public void setHotSpotTapListener(HotSpot.HotSpotTapListener listener) {
        hotSpotTapListener = listener;
    }

    /**
     * Taps the map at a point given in the coordinates of defineBounds, as a single tap on the
     * screen there would. Returns whether a hot spot took the tap.
     */
    public boolean performTapAt(double x, double y) {
        return processHit((int) Math.round(toPixelX(x) * scale), (int) Math.round(toPixelY(y) * scale));
    }

    @Override
    public void scrollTo(int x, int y) {
        super.scrollTo(clamp(x, maxScrollX()), clamp(y, maxScrollY()));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        setMeasuredDimension(resolveSize(scaledWidth(), widthMeasureSpec),
                resolveSize(scaledHeight(), heightMeasureSpec));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        setScale(scale);
        scrollTo(getScrollX(), getScrollY());
        if (pendingCenter != null && w > 0 && h > 0) {
            double[] centre = pendingCenter;
            pendingCenter = null;
            scrollToAndCenter(centre[0], centre[1]);
        }
        requestVisibleTiles();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (loader != null) {
            loader.shutdownNow();
            loader = null;
        }
        pending.clear();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleGestures.onTouchEvent(event);
        gestures.onTouchEvent(event);
        return true;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        requestVisibleTiles();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        DetailLevel level = currentLevel();
        int[] range = visibleTiles(level);
        if (range == null) {
            return;
        }
        // Size on screen of one tile pixel of this level.
        float ratio = scale / level.scale;
        float tileOnScreen = TILE_SIZE * ratio;
        long now = SystemClock.uptimeMillis();
        boolean fading = false;
        for (int row = range[1]; row <= range[3]; row++) {
            for (int column = range[0]; column <= range[2]; column++) {
                String path = level.path(column, row);
                Bitmap bitmap = tiles.get(path);
                if (bitmap == null) {
                    request(path);
                    continue;
                }
                int alpha = 255;
                Long start = fadeStart.get(path);
                if (start != null) {
                    long elapsed = now - start;
                    if (transitionsEnabled && elapsed < FADE_MILLIS) {
                        alpha = (int) (255 * elapsed / FADE_MILLIS);
                        fading = true;
                    } else {
                        fadeStart.remove(path);
                    }
                }
                float left = column * tileOnScreen;
                float top = row * tileOnScreen;
                dst.set(left, top, left + bitmap.getWidth() * ratio, top + bitmap.getHeight() * ratio);
                paint.setAlpha(alpha);
                canvas.drawBitmap(bitmap, null, dst, paint);
            }
        }
        paint.setAlpha(255);
        if (fading) {
            postInvalidateOnAnimation();
        }
    }

    /**
     * Starts loading the tiles now in view, so they are ready by the time the view is drawn.
     */
    private void requestVisibleTiles() {
        DetailLevel level = currentLevel();
        int[] range = visibleTiles(level);
        if (range == null) {
            return;
        }
        for (int row = range[1]; row <= range[3]; row++) {
            for (int column = range[0]; column <= range[2]; column++) {
                String path = level.path(column, row);
                if (tiles.get(path) == null) {
                    request(path);
                }
            }
        }
    }

    /**
     * The first and last column and row of the level's tiles in view, or null when nothing is.
     */
    private int[] visibleTiles(DetailLevel level) {
        if (level == null || getWidth() == 0 || getHeight() == 0) {
            return null;
        }
        float tileOnScreen = TILE_SIZE * scale / level.scale;
        int columns = (int) Math.ceil(baseWidth * level.scale / TILE_SIZE);
        int rows = (int) Math.ceil(baseHeight * level.scale / TILE_SIZE);
        return new int[]{
                Math.max(0, (int) (getScrollX() / tileOnScreen)),
                Math.max(0, (int) (getScrollY() / tileOnScreen)),
                Math.min(columns - 1, (int) ((getScrollX() + getWidth() - 1) / tileOnScreen)),
                Math.min(rows - 1, (int) ((getScrollY() + getHeight() - 1) / tileOnScreen))};
    }

    private void animateScroll() {
        removeCallbacks(scrollAnimation);
        postOnAnimation(scrollAnimation);
    }

    /**
     * The smallest level whose scale is not below the current scale, or the largest level.
     */
    private DetailLevel currentLevel() {
        for (DetailLevel level : detailLevels) {
            if (level.scale >= scale) {
                return level;
            }
        }
        return detailLevels.isEmpty() ? null : detailLevels.get(detailLevels.size() - 1);
    }

    private void request(final String path) {
        if (pending.contains(path) || missing.contains(path)) {
            return;
        }
        pending.add(path);
        if (loader == null) {
            loader = Executors.newFixedThreadPool(LOADER_THREADS, runnable -> {
                Thread thread = new Thread(runnable, "TileView tiles");
                thread.setDaemon(true);
                return thread;
            });
        }
        final Context context = getContext();
        loader.execute(() -> {
            final Bitmap bitmap = decode(context, path);
            post(() -> {
                if (!pending.remove(path)) {
                    return;
                }
                if (bitmap == null) {
                    missing.add(path);
                    return;
                }
                tiles.put(path, bitmap);
                fadeStart.put(path, SystemClock.uptimeMillis());
                invalidate();
            });
        });
    }

    private static Bitmap decode(Context context, String path) {
        try (InputStream in = context.getAssets().open(path)) {
            return BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Hands a tap at (x, y) on the scaled map to the topmost hot spot containing it.
     */
    private boolean processHit(int x, int y) {
        int unscaledX = (int) (x / scale);
        int unscaledY = (int) (y / scale);
        for (int i = hotSpots.size() - 1; i >= 0; i--) {
            HotSpot hotSpot = hotSpots.get(i);
            if (hotSpot.contains(unscaledX, unscaledY)) {
                if (hotSpotTapListener != null) {
                    hotSpotTapListener.onHotSpotTap(hotSpot, x, y);
                }
                return true;
            }
        }
        return false;
    }

    private void scaleAbout(float newScale, float focusX, float focusY) {
        newScale = constrainScale(newScale);
        if (newScale == scale) {
            return;
        }
        // A slide or fling under way aims at a point of the old scale.
        scroller.forceFinished(true);
        float ratio = newScale / scale;
        int x = Math.round((getScrollX() + focusX) * ratio - focusX);
        int y = Math.round((getScrollY() + focusY) * ratio - focusY);
        scale = newScale;
        scrollTo(x, y);
        requestVisibleTiles();
        invalidate();
    }

    private float constrainScale(float value) {
        float min = minScale;
        if (getWidth() > 0 && getHeight() > 0 && baseWidth > 0 && baseHeight > 0) {
            float fill = Math.max(getWidth() / (float) baseWidth, getHeight() / (float) baseHeight);
            min = Math.max(min, fill);
        }
        return Math.max(min, Math.min(maxScale, value));
    }

    private double toPixelX(double x) {
        return boundsDefined ? (x - boundsLeft) / (boundsRight - boundsLeft) * baseWidth : x;
    }

    private double toPixelY(double y) {
        return boundsDefined ? (y - boundsTop) / (boundsBottom - boundsTop) * baseHeight : y;
    }

    private int centredScrollX(double x) {
        return (int) Math.round(toPixelX(x) * scale - getWidth() / 2.0);
    }

    private int centredScrollY(double y) {
        return (int) Math.round(toPixelY(y) * scale - getHeight() / 2.0);
    }

    private int scaledWidth() {
        return Math.round(baseWidth * scale);
    }

    private int scaledHeight() {
        return Math.round(baseHeight * scale);
    }

    private int maxScrollX() {
        return Math.max(0, scaledWidth() - getWidth());
    }

    private int maxScrollY() {
        return Math.max(0, scaledHeight() - getHeight());
    }

    private static int clamp(int value, int max) {
        return Math.max(0, Math.min(max, value));
    }

    private static class DetailLevel {
        final float scale;
        final String pattern;

        DetailLevel(float scale, String pattern) {
            this.scale = scale;
            this.pattern = pattern;
        }

        String path(int column, int row) {
            return String.format(Locale.US, pattern, column, row);
        }
    }

    private class GestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDown(MotionEvent e) {
            scroller.forceFinished(true);
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            if (!scaleGestures.isInProgress()) {
                scrollBy((int) distanceX, (int) distanceY);
            }
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            scroller.fling(getScrollX(), getScrollY(), (int) -velocityX, (int) -velocityY,
                    0, maxScrollX(), 0, maxScrollY());
            animateScroll();
            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            // Zooms in twice as far; at the largest scale a double tap goes back to the smallest.
            float target = scale >= maxScale ? minScale : scale * 2;
            // Scales at once, whereas TileView 2.x animates the zoom and aims at the largest power
            // of two not above twice the scale.
            scaleAbout(target, e.getX(), e.getY());
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            processHit(getScrollX() + (int) e.getX(), getScrollY() + (int) e.getY());
            return true;
        }
    }

    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            scaleAbout(scale * detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
            return true;
        }
    }
}

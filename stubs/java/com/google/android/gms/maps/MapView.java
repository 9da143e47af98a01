// Stand-in for Google Play services Maps' MapView (an SDK no registry serves): a plain View that
// draws its GoogleMap without tiles: a flat background, each marker as a dot with its title, and the
// open info window (title and snippet) above its marker. A tap on a marker opens its info window, a
// tap on the open info window reports an info-window click, a tap elsewhere closes it.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.gms.maps.model.Marker;

public class MapView extends View {

    /** Size used for the projection before the view is laid out. */
    private static final int DEFAULT_WIDTH = 480;
    private static final int DEFAULT_HEIGHT = 800;

    private final GoogleMap map;
    private final float density;
    private final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint outlinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint windowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint titlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint snippetPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public MapView(Context context) {
        this(context, null);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        map = new GoogleMap(this);
        density = context.getResources().getDisplayMetrics().density;
        dotPaint.setColor(Color.rgb(0xE5, 0x39, 0x35));
        outlinePaint.setColor(Color.WHITE);
        outlinePaint.setStyle(Paint.Style.STROKE);
        outlinePaint.setStrokeWidth(2 * density);
        labelPaint.setColor(Color.DKGRAY);
        labelPaint.setTextSize(12 * density);
        windowPaint.setColor(Color.WHITE);
        titlePaint.setColor(Color.BLACK);
        titlePaint.setTextSize(14 * density);
        titlePaint.setTypeface(Typeface.DEFAULT_BOLD);
        snippetPaint.setColor(Color.GRAY);
        snippetPaint.setTextSize(12 * density);
        setBackgroundColor(Color.rgb(0xE5, 0xE3, 0xDF));
    }

    /**
     * Hands the map to the callback from the main looper.
     */
    public void getMapAsync(final OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onMapReady(map);
            }
        });
    }

    public GoogleMap getMap() {
        return map;
    }

    // Lifecycle pass-throughs: the stand-in holds no renderer or connection to start or stop.
    public void onCreate(Bundle savedInstanceState) {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
    }

    int mapWidth() {
        return getWidth() > 0 ? getWidth() : DEFAULT_WIDTH;
    }

    int mapHeight() {
        return getHeight() > 0 ? getHeight() : DEFAULT_HEIGHT;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        map.notifyCameraChange();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Projection projection = map.getProjection();
        float radius = 6 * density;
        for (Marker marker : map.getMarkers()) {
            if (marker.getPosition() == null) {
                continue;
            }
            Point p = projection.toScreenLocation(marker.getPosition());
            canvas.drawCircle(p.x, p.y, radius, dotPaint);
            canvas.drawCircle(p.x, p.y, radius, outlinePaint);
            if (marker.getTitle() != null) {
                canvas.drawText(marker.getTitle(), p.x + radius + 4 * density,
                        p.y + labelPaint.getTextSize() / 3, labelPaint);
            }
        }
        Marker open = map.getInfoWindowMarker();
        if (open != null && open.getPosition() != null) {
            RectF window = infoWindowRect(open, projection);
            float pad = 8 * density;
            canvas.drawRoundRect(window, 4 * density, 4 * density, windowPaint);
            float y = window.top + pad + titlePaint.getTextSize();
            if (open.getTitle() != null) {
                canvas.drawText(open.getTitle(), window.left + pad, y, titlePaint);
                y += snippetPaint.getTextSize() + 4 * density;
            }
            if (open.getSnippet() != null) {
                canvas.drawText(open.getSnippet(), window.left + pad, y, snippetPaint);
            }
        }
    }

    /**
     * The info window box: centred above the marker's dot, sized to its title and snippet.
     */
    private RectF infoWindowRect(Marker marker, Projection projection) {
        Point p = projection.toScreenLocation(marker.getPosition());
        float pad = 8 * density;
        float textWidth = 0;
        float textHeight = 0;
        if (marker.getTitle() != null) {
            textWidth = titlePaint.measureText(marker.getTitle());
            textHeight += titlePaint.getTextSize();
        }
        if (marker.getSnippet() != null) {
            textWidth = Math.max(textWidth, snippetPaint.measureText(marker.getSnippet()));
            textHeight += snippetPaint.getTextSize() + (textHeight > 0 ? 4 * density : 0);
        }
        float w = textWidth + 2 * pad;
        float h = textHeight + 2 * pad;
        float bottom = p.y - 10 * density;
        return new RectF(p.x - w / 2, bottom - h, p.x + w / 2, bottom);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            return true;
        }
        if (event.getAction() != MotionEvent.ACTION_UP) {
            return super.onTouchEvent(event);
        }
        Projection projection = map.getProjection();
        float x = event.getX();
        float y = event.getY();
        Marker open = map.getInfoWindowMarker();
        if (open != null && open.getPosition() != null
                && infoWindowRect(open, projection).contains(x, y)) {
            map.performInfoWindowClick(open);
            return true;
        }
        // The nearest marker within a finger's reach opens; a tap on empty map closes the window.
        Marker tapped = null;
        double best = 24 * density;
        for (Marker marker : map.getMarkers()) {
            if (marker.getPosition() == null) {
                continue;
            }
            Point p = projection.toScreenLocation(marker.getPosition());
            double distance = Math.hypot(p.x - x, p.y - y);
            if (distance <= best) {
                best = distance;
                tapped = marker;
            }
        }
        if (tapped != null) {
            tapped.showInfoWindow();
        } else {
            map.setInfoWindowMarker(null);
        }
        performClick();
        return true;
    }
}

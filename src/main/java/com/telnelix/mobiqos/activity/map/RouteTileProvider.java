/*
 * Renders map routes into 512-pixel PNG tiles for a tile overlay. getTile builds a matrix that
 * maps the 256-unit spherical Mercator world onto the tile's pixels. drawRoutes projects each
 * polyline's points and strokes them in the polyline's color. Each width is divided by the same
 * scale, so lines keep a constant pixel width at every zoom.
 */
package com.telnelix.mobiqos.activity.map;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;

import com.google.maps.android.geometry.Point;
import com.google.maps.android.projection.SphericalMercatorProjection;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileProvider;
import com.google.android.gms.maps.model.PolylineOptions;

import java.io.ByteArrayOutputStream;
import java.util.List;

public class RouteTileProvider implements TileProvider {
    /**
     * The world is 256 units wide in projected coordinates, and getTile scales it up to pixels.
     */
    private final SphericalMercatorProjection projection = new SphericalMercatorProjection(256.0);

    /**
     * Read on every tile request, through the reference given to the constructor.
     */
    private final List<PolylineOptions> routes;

    public RouteTileProvider(List<PolylineOptions> routes) {
        this.routes = routes;
    }

    private void drawRoutes(Canvas cv, float pixel) {
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        // A zero radius clears any shadow layer.
        paint.setShadowLayer(0, 0, 0, 0);


        if (this.routes != null) {
            for (int i = 0; i < routes.size(); i++) {
                List<LatLng> route = this.routes.get(i).getPoints();

                // Cấu hình màu, bo viền
                paint.setColor(this.routes.get(i).getColor());
                // The width is divided by the canvas scale so that, once the matrix enlarges it,
                // the stroke matches the polyline's width. For example, width 8 at zoom 3 gives
                // 8/16 = 0.5 world units, drawn as 8 pixels.
                paint.setStrokeWidth(ratio(this.routes.get(i).getWidth(), pixel));

                // Vẽ route
                Path path = new Path();
                // A route with fewer than two points leaves the path empty, so drawPath draws
                // nothing for it.
                if (route != null && route.size() > 1) {

                    Point start = projection.toPoint(route.get(0));
                    path.moveTo((float) start.x, (float) start.y);

                    for (int j = 1; j < route.size(); j++) {
                        Point end = projection.toPoint(route.get(j));
                        path.lineTo((float) end.x, (float) end.y);
                    }
                }
                cv.drawPath(path, paint);
            }
        }
    }

    private float ratio(float by, float n) {
        return by / n;
    }

    @Override
    public Tile getTile(int x, int y, int zoom) {
        Matrix matrix = new Matrix();
        // At zoom z the world spans 256·2·2^z = 512·2^z pixels, one 512-pixel tile per index. For
        // example, zoom 2 gives scale 8, a 2048-pixel world and 4 tiles across.
        final float scale = 2 * (float) Math.pow(2, zoom);
        matrix.postScale(scale, scale);
        // The translation comes after the scale and moves tile (x, y) to the origin. With scale 8,
        // tile x=1 covers pixels 512–1023, and subtracting 512 puts it at 0.
        matrix.postTranslate(-x * 512, -y * 512);

        Bitmap bitmap = Bitmap.createBitmap(512, 512, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.setMatrix(matrix);
        drawRoutes(canvas, scale);

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // PNG keeps the untouched background transparent, so only the strokes cover the base map;
        // the quality argument does not affect PNG.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, bytes);
        return new Tile(512, 512, bytes.toByteArray());
    }
}

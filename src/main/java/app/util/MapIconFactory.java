/*
 * Builds Google Maps marker icons by drawing onto ARGB_8888 bitmaps with Canvas and Paint: a
 * filled circle, a line of text, a text label under a red dot, and a base-station drawable with a
 * caption. Sizes come from AppConfig fields, and text height is taken from the Paint's text size
 * rather than measured glyph bounds. findCityName is separate: a reverse geocoding lookup run on
 * the network executor that hands the first match's administrative area to a callback.
 */
package app.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.location.Address;
import android.location.Geocoder;
import android.util.Log;

import c.g.a.prefs.ExecutorHolder;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.telnelix.mobiqos.R;
import com.telnelix.mobiqos.application.AppMobiQoS;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class MapIconFactory {
    public static void findCityName(Context context, double lat, double lng, ExecutorHolder.Callback callback) {
        // The Geocoder lookup runs on the network executor. If no address matches, or on
        // IOException, the callback receives "" instead.
        AppMobiQoS.executor.getNetworkExecutor().execute(() -> {
            Geocoder geocoder = new Geocoder(context, Locale.getDefault());
            List<Address> addresses;

            try {
                // Asks for at most one match; its admin area, such as a province or state, can
                // itself be null. Geocoder throws IllegalArgumentException for out-of-range
                // coordinates, which is not caught here, so the callback is then never called.
                addresses = geocoder.getFromLocation(lat, lng, 1);
                if (addresses != null && addresses.size() > 0) {
                    Address address = addresses.get(0);
                    AppMobiQoS.runInBackground(address.getAdminArea(), callback);
                } else {
                    AppMobiQoS.runInBackground("", callback);
                }

            } catch (IOException ex) {
                Log.e("FindCityName", ex.toString());
                AppMobiQoS.runInBackground("", callback);
            }
        });
    }

    public static BitmapDescriptor createCircleIcon(int color) {
        // Tạo bitmap
        int radius = AppConfig.signalRssiRadius;

        Paint strokePaint = new Paint();
        strokePaint.setStyle(Paint.Style.FILL);
        strokePaint.setColor(color);
        // The bitmap is one diameter square, so radius 10 gives 20x20; a radius of 0 throws, since
        // createBitmap needs positive sizes.
        Bitmap bm = Bitmap.createBitmap(radius * 2, radius * 2, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bm);
        // Vẽ hình
        canvas.translate(radius, radius);
        // With the origin moved to the centre, a circle drawn at (0,0) touches all four edges.
        canvas.drawCircle(0, 0, radius, strokePaint);
        return BitmapDescriptorFactory.fromBitmap(bm);
    }

    public static BitmapDescriptor createTextIcon(String content, int fontSize, boolean isBold, int fontColor) {
        Paint paint = new Paint();
        if (isBold) paint.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
        paint.setTextSize(fontSize);
        paint.setColor(fontColor);

        // Width is the measured width truncated, so empty content gives width 0 and createBitmap
        // throws.
        float textWidth = paint.measureText(content);
        float textHeight = paint.getTextSize();
        int margin = 15;

        Bitmap bm = Bitmap.createBitmap((int) (textWidth), (int) textHeight + margin, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bm);

        // The origin moves to the bottom-left, so the baseline sits on the bottom edge and the
        // 15-pixel margin is space above the text; font size 20 gives a 35-pixel-tall bitmap.
        canvas.translate(0, (int) textHeight + margin);
        canvas.drawText(content, 0, 0, paint);
        return BitmapDescriptorFactory.fromBitmap(bm);
    }

    public static BitmapDescriptor createTextWithDotIcon(String content, int fontColor) {
        int fontSize = AppConfig.siteKeyFontSize;
        int radius = AppConfig.siteCircleRadius;

        Paint paint = new Paint();
        paint.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
        paint.setTextSize(fontSize);
        paint.setColor(fontColor);

        float textWidth = paint.measureText(content);
        float textHeight = paint.getTextSize();
        int margin = 10;

        // Height stacks the dot's diameter, a 10-pixel gap and the text size: radius 5 and font
        // size 20 give 40 pixels.
        Bitmap bmText = Bitmap.createBitmap((int) (textWidth), (int) (textHeight + margin + radius * 2), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmText);

        Paint strokePaint = new Paint();
        strokePaint.setStyle(Paint.Style.FILL);
        strokePaint.setColor(Color.RED);

        canvas.translate((int) (textWidth / 2), radius);
        canvas.drawCircle(0, 0, radius, strokePaint);

        // Both halves of the width truncate toward zero, so x returns to exactly 0, and y totals r
        // + r + textHeight + margin, the bitmap height (40 in the example), putting the baseline
        // on the bottom edge.
        canvas.translate((int) (-textWidth / 2), (int) textHeight + margin + radius);
        canvas.drawText(content, 0, 0, paint);

        return BitmapDescriptorFactory.fromBitmap(bmText);
    }

    public static BitmapDescriptor createSignalIcon(Context context, String tech, String subtitle, int textColor) {
        // tech must be non-null; only "1" picks the 4G drawable, and a white text color picks the
        // white variant of either drawable.
        boolean is4G = tech.equals("1");
        int iconResourceId;
        if (textColor == Color.WHITE) iconResourceId = is4G ? R.drawable.ic_bts_32_4g_white : R.drawable.ic_bts_32_white;
        else iconResourceId = is4G ? R.drawable.ic_bts_32_4g : R.drawable.ic_bts_32;
        Bitmap img = BitmapFactory.decodeResource(context.getResources(), iconResourceId);

        Paint paint = new Paint();
        paint.setTextSize(AppConfig.siteKeyFontSize);
        paint.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
        paint.setColor(textColor);

        float textWidth = paint.measureText(subtitle);
        float textHeight = paint.getTextSize();

        // Width is the wider of caption and icon: a 50-pixel caption over a 32-pixel icon gives
        // 50.
        int bmWidth = (int) textWidth;
        if (bmWidth < img.getWidth()) bmWidth = img.getWidth();

        Bitmap bm = Bitmap.createBitmap(bmWidth, (int) (textHeight + 3 + img.getHeight()), Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(bm);
        // Centres the icon on the top edge, at x = (50 - 32) / 2 = 9 in the example; the caption
        // starts at x = 0, so a narrow caption is left-aligned under the icon.
        canvas.drawBitmap(img, (bmWidth - img.getWidth()) / 2, 0, null);
        // Height reserves the icon, a 3-pixel gap and one text size, with the baseline on the
        // bottom edge.
        canvas.drawText(subtitle, 0, bm.getHeight(), paint);

        return BitmapDescriptorFactory.fromBitmap(bm);
    }
}

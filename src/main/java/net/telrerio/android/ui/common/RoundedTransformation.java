/*
 * Paints the source through a clamped shader into a rounded rectangle of the same size on a new
 * ARGB_8888 bitmap. Corners outside the radius stay transparent, and the source is then recycled.
 */
package net.telrerio.android.ui.common;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;

import com.squareup.picasso.Transformation;

/**
 * A Picasso transformation that rounds the image's corners by a radius in pixels.
 */
public class RoundedTransformation implements Transformation {

    private final int radius;

    public RoundedTransformation(int radius) {
        this.radius = radius;
    }

    @Override
    public Bitmap transform(Bitmap source) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        Bitmap output = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
        // A radius of 0 copies the image unchanged. Half the shorter side turns a square into a
        // circle.
        new Canvas(output).drawRoundRect(new RectF(0, 0, source.getWidth(), source.getHeight()), radius, radius, paint);
        if (source != output) {
            source.recycle();
        }
        return output;
    }

    @Override
    public String key() {
        // The radius is part of the key, so Picasso caches results with different radii
        // separately.
        return "rounded(" + radius + ")";
    }
}

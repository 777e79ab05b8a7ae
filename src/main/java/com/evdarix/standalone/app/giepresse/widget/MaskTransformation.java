/*
 * Glide bitmap transformation that draws the source image into a same-sized ARGB_8888 bitmap and
 * paints a top-to-bottom linear gradient over all of it, so the alpha of the colors decides how
 * much of the image shows through. The single-color constructor gives a flat tint. Cache identity
 * rests only on the two colors: updateDiskCacheKey, equals and hashCode use the class name or a
 * fixed seed plus startColor and endColor, so they must change together.
 */
package com.evdarix.standalone.app.giepresse.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapResource;
import com.bumptech.glide.util.Util;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.security.MessageDigest;

public class MaskTransformation implements Transformation<Bitmap> {
    private static final String ID = MaskTransformation.class.getName();
    public static final byte[] ID_BYTES = ID.getBytes(Charset.forName("UTF-8"));

    public BitmapPool mBitmapPool;
    public int startColor;
    public int endColor;


    public MaskTransformation(Context context, int startColor, int endColor) {
        this(Glide.get(context).getBitmapPool(), startColor, endColor);
    }

    public MaskTransformation(Context context, int color) {
        this(Glide.get(context).getBitmapPool(), color, color);
    }

    public MaskTransformation(BitmapPool pool, int startColor, int endColor) {
        this.mBitmapPool = pool;
        this.startColor = startColor;
        this.endColor = endColor;
    }

    @Override
    public Resource<Bitmap> transform(Context context, Resource<Bitmap> resource, int outWidth, int outHeight) {

        Bitmap source = resource.get();
        int width = source.getWidth();
        int height = source.getHeight();

        // Reuses a pooled bitmap of matching size when Glide has one, and the source drawn at 0,0
        // fills it.
        Bitmap transformed = mBitmapPool.get(width, height, Bitmap.Config.ARGB_8888);
        if (transformed == null) {
            transformed = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        }

        Canvas canvas = new Canvas(transformed);

        canvas.drawBitmap(source, 0, 0, null);

        Paint paint = new Paint();
        // The gradient runs from y 0 in startColor to y height in endColor. CLAMP only matters
        // outside that span, which the rectangle never reaches.
        paint.setShader(new LinearGradient(0f, 0f, 0f, height, startColor, endColor, Shader.TileMode.CLAMP));

        canvas.drawRect(0f, 0f, width, height, paint);

        return BitmapResource.obtain(transformed, mBitmapPool);
    }

    @Override
    public void updateDiskCacheKey(MessageDigest messageDigest) {
        messageDigest.update(ID_BYTES);
        // Each color goes in as 4 big-endian bytes; for example, 0x80000000 becomes 80 00 00 00,
        // so the keys differ whenever either color does.
        byte[] data = ByteBuffer.allocate(4).putInt(startColor).array();
        messageDigest.update(data);
        data = ByteBuffer.allocate(4).putInt(endColor).array();
        messageDigest.update(data);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof MaskTransformation &&
                startColor == ((MaskTransformation) o).startColor &&
                endColor == ((MaskTransformation) o).endColor;
    }

    @Override
    public int hashCode() {
        return Util.hashCode(Util.hashCode(-229828018, Util.hashCode(startColor)), Util.hashCode(endColor));
    }
}

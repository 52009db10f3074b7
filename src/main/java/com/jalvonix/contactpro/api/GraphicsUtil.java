package com.jalvonix.contactpro.api;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.io.IOException;
import java.io.InputStream;

/**
 * Contact photos: files in the app's private files directory named "<contact_id>.png", and the
 * round picture the screens draw from them.
 */
public class GraphicsUtil {

    private Context mContext;

    public GraphicsUtil(Context context) {
        this.mContext = context;
    }

    public boolean isFileExists(String name) {
        return mContext.getFileStreamPath(name).exists();
    }

    /**
     * @return the decoded photo file, or null when it is missing or not an image
     */
    public Bitmap getContactImage(String name) {
        InputStream in = null;
        try {
            in = mContext.openFileInput(name);
            return BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * @return the drawable as a bitmap, or null for a null drawable
     */
    public Bitmap drawableToBitmap(Drawable drawable) {
        if (drawable == null) {
            return null;
        }
        if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        int width = Math.max(drawable.getIntrinsicWidth(), 1);
        int height = Math.max(drawable.getIntrinsicHeight(), 1);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * Crops the centre square of the bitmap to a circle and puts a white ring of borderWidth
     * pixels around it. The ring is drawn outside the photo, so the result is the square's side
     * plus twice the border wide and no part of the circle is covered.
     *
     * @return the round picture, or null for a null bitmap
     */
    public Bitmap getCircleBitmap(Bitmap bitmap, int borderWidth) {
        if (bitmap == null) {
            return null;
        }
        int border = Math.max(borderWidth, 0);
        int side = Math.min(bitmap.getWidth(), bitmap.getHeight());
        int left = (bitmap.getWidth() - side) / 2;
        int top = (bitmap.getHeight() - side) / 2;
        int size = side + 2 * border;

        Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        float centre = size / 2f;

        if (border > 0) {
            paint.setColor(Color.WHITE);
            canvas.drawCircle(centre, centre, centre, paint);
        }

        // The photo is painted through a shader, moved so that its centre square sits inside the
        // ring.
        BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        Matrix matrix = new Matrix();
        matrix.setTranslate(border - left, border - top);
        shader.setLocalMatrix(matrix);
        paint.setShader(shader);
        canvas.drawCircle(centre, centre, side / 2f, paint);
        return output;
    }
}

/*
 * Stateless static bitmap helpers. They decode images from content URIs or file paths,
 * downsampling by a factor chosen from 1280-pixel steps and rotating by the EXIF orientation.
 * Others overlay a bitmap onto another's bottom-right corner, save JPEG files, rasterize
 * drawables, re-encode an ImageView's image and read raw resources as text.
 */
package pl.draterel.store_logger.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.VectorDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.widget.ImageView;

import androidx.annotation.RequiresApi;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class MMBitmapUtils {

    /**
     * Returns null for a null context or URI, a null descriptor or an IOException; otherwise
     * returns what decodeFileDescriptor returns with the caller's options, which may be null when
     * only bounds are requested.
     */
    public static Bitmap getBitmapFromUri(Context context, Uri uri, BitmapFactory.Options options) {
        Bitmap b = null;


        ParcelFileDescriptor parcelFileDescriptor;
        try {

            if(context == null||uri == null){
                return null;
            }

            parcelFileDescriptor = context.getContentResolver().openFileDescriptor(uri, "r");
            if(parcelFileDescriptor==null){return null;}
            FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();
            b = BitmapFactory.decodeFileDescriptor(fileDescriptor, null, options);
            parcelFileDescriptor.close();

        } catch (IOException e) {
            e.printStackTrace();
        }

        return b;

    }

    public static Bitmap resizeBitmap(String path, int targetW) {

        BitmapFactory.Options bmOptions = new BitmapFactory.Options();
        // The first pass reads only the image dimensions, without allocating pixels.
        bmOptions.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, bmOptions);
        int width = bmOptions.outWidth;
        int height = bmOptions.outHeight;
        // Unknown dimensions fall back to 4160x2340, which gives a sample size of 3.
        if (width <= 0 || height <= 0) {
            width = 4160;
            height = 2340;
        }

        // Integer division by 1280, with the larger factor kept: a 4160x2340 image gives max(3, 1)
        // = 3. Images under 1280 on both sides give 0, which BitmapFactory treats as 1.
        int scaleX = (int) width / 1280;
        int scaleY = (int) height / 1280;

        int sc = Math.max(scaleY,scaleX);

        bmOptions.inJustDecodeBounds = false;
        bmOptions.inSampleSize = sc;
        Bitmap bm = BitmapFactory.decodeFile(path, bmOptions);
        // something went wrong
        if (bm == null) {
            return null;
        }

        Matrix matrix = new Matrix();

        try {
            ExifInterface ei = new ExifInterface(path);
            int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                matrix.postRotate(90);
            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                matrix.postRotate(180);

            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                matrix.postRotate(270);
            }

        } catch (IOException e) {
            e.printStackTrace();
        }

        // The factor is taken from the unrotated size and fits the longer side to targetW:
        // 1386x780 with targetW 640 gives min(0.462, 0.821) = 0.462, so 640x360, or 360x640 after
        // a 90° turn.
        float scale = Math.min((float) targetW / bm.getWidth(), (float) targetW / bm.getHeight());
        matrix.postScale(scale, scale);

        // Rotation and scaling are applied together in one filtered copy.
        bm = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, true);

        return bm;
    }

    /**
     * Returns a new bitmap the size and config of up, with up drawn in full and down scaled to 40%
     * of up's width, keeping its aspect ratio, in the bottom-right corner. For up 1000x800 and
     * down 200x100: scale 2, width 400, height 200, target rect (600, 600, 1000, 800).
     */
    public static Bitmap drawBitmapOnBitmap(Bitmap up, Bitmap down) {

        Bitmap resultBitmap = Bitmap.createBitmap(up.getWidth(), up.getHeight(), up.getConfig());
        Canvas canvas = new Canvas(resultBitmap);
        canvas.drawBitmap(up, 0f, 0f, null);

        float scale = (up.getWidth() * 0.4f) / down.getWidth();
        int mul = (int) (up.getWidth() * 0.4f);
        int height = (int) (down.getHeight() * scale);
        int left = (up.getWidth() - mul);
        int top = (up.getHeight() - height);
        canvas.drawBitmap(down, new Rect(0, 0, down.getWidth(), down.getHeight()), new Rect(left, top, left + mul, top + height), null);

        return resultBitmap;
    }

    /**
     * Downsamples the same way as resizeBitmap; when targetW is 0 or less it returns that sampled
     * bitmap without resizing or rotating.
     */
    public static Bitmap resizeBitmapAspect(String path, int targetW) {

        BitmapFactory.Options bmOptions = new BitmapFactory.Options();
        bmOptions.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, bmOptions);
        int width = bmOptions.outWidth;
        int height = bmOptions.outHeight;
        if (width <= 0 || height <= 0) {
            width = 4160;
            height = 2340;
        }

        int scaleX = (int) width / 1280;
        int scaleY = (int) height / 1280;

        int sc = Math.max(scaleY,scaleX);

        bmOptions.inJustDecodeBounds = false;
        bmOptions.inSampleSize = sc;
        Bitmap bm = BitmapFactory.decodeFile(path, bmOptions);

        // something went wrong
        if (bm == null) {
            return null;
        }

        if (targetW > 0) {

            int newWidth = targetW;
            int newHeight = targetW;

            // The longer side becomes targetW: 1386x780 gives ratio 1.777 and 640x360; 780x1386
            // gives ratio 0.563 and 360x640.
            float ratio = (float) bm.getWidth() / (float) bm.getHeight();

            if (ratio < 1.0f) {
                newWidth = (int) ((float) newHeight * ratio);
            } else {
                newHeight = (int) ((float) newWidth / ratio);
            }

            Matrix matrix = new Matrix();

            // Scaling happens before rotation, so the rotated copy is made from the smaller
            // bitmap.
            bm = Bitmap.createScaledBitmap(bm, newWidth, newHeight, true);

            int rotate = 0;
            ExifInterface exif = null;
            try {
                exif = new ExifInterface(path);
            } catch (IOException e) {
                e.printStackTrace();
            }

            // Without readable EXIF data the matrix stays identity and the image keeps its decoded
            // orientation.
            if (exif != null) {
                int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

                rotate = 0;
                matrix.postRotate(rotate);

                if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                    matrix.postRotate(90);
                } else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                    matrix.postRotate(180);

                } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                    matrix.postRotate(270);
                }
            }

            bm = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, true);

        }

        return bm;
    }

    /**
     * A null directory is ignored.
     */
    public static void saveBitmapToFile(Bitmap bitmap, File dir) {
        if (dir != null)
            saveBitmapToFile(bitmap, dir.getPath());
    }

    /**
     * Writes JPEG at quality 90 to the given path, replacing any existing file; every exception is
     * swallowed.
     */
    public static void saveBitmapToFile(Bitmap bitmap, String dir) {
        File file = new File(dir);

        try {
            FileOutputStream output = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, output);
            output.flush();
            output.close();
        } catch (Exception ignored) {

        }
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private static Bitmap getVectorBitmap(VectorDrawable vectorDrawableCompat) {
        Bitmap bm = Bitmap.createBitmap(vectorDrawableCompat.getIntrinsicWidth(),
                vectorDrawableCompat.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bm);
        vectorDrawableCompat.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        vectorDrawableCompat.draw(canvas);

        return bm;
    }

    /**
     * A BitmapDrawable returns its own bitmap; the two vector types are rendered at intrinsic size
     * into ARGB_8888. Any other type, every type below Lollipop other than those, and any
     * exception all give null.
     */
    public static Bitmap getBitmap(Drawable vectorDrawable) {
        Bitmap bitmap = null;
        try {
            if (vectorDrawable instanceof BitmapDrawable) {
                return ((BitmapDrawable) vectorDrawable).getBitmap();
            }

            if (vectorDrawable instanceof VectorDrawableCompat) {
                return getBitmap((VectorDrawableCompat) vectorDrawable);
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if (vectorDrawable instanceof VectorDrawable) {
                    return getBitmap((VectorDrawable) vectorDrawable);
                } else {
                    throw new IllegalArgumentException("Unsupported drawable type");
                }
            }
        } catch (Exception e) {
        }
        return bitmap;
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private static Bitmap getBitmap(VectorDrawable vectorDrawable) {
        Bitmap bitmap = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            bitmap = Bitmap.createBitmap(vectorDrawable.getIntrinsicWidth(),
                    vectorDrawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            vectorDrawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            vectorDrawable.draw(canvas);
        }
        return bitmap;
    }

    private static Bitmap getBitmap(VectorDrawableCompat vectorDrawable) {
        Bitmap bitmap = Bitmap.createBitmap(vectorDrawable.getIntrinsicWidth(),
                vectorDrawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        vectorDrawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        vectorDrawable.draw(canvas);
        return bitmap;
    }

    /**
     * AppCompatResources lets vector resources load on older platform versions as well.
     */
    public static Bitmap getBitmap(Context context, int drawableId) {
        return getBitmap(AppCompatResources.getDrawable(context, drawableId));
    }

    /**
     * Reads the ImageView's bitmap, or its drawing cache when it has no drawable, and round-trips
     * it through JPEG at quality 90. The result is a new bitmap with compression loss and no
     * alpha. A drawable that is not a BitmapDrawable makes the cast throw.
     */
    public static Bitmap getByteArrayFromImageView(ImageView imgView) {

        // get drawable.
        BitmapDrawable drawable = (BitmapDrawable) imgView.getDrawable();
        Bitmap bmp;
        if (drawable == null) {
            imgView.buildDrawingCache();
            bmp = imgView.getDrawingCache();
            imgView.buildDrawingCache(false);
        } else {
            bmp = drawable.getBitmap();
        }

        // set compression rate.
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.JPEG, 90, stream);

        byte[] byteArray = stream.toByteArray();
        return BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length);
    }

    /**
     * Reads the raw resource one byte at a time and decodes it with the platform default charset;
     * after an IOException it returns whatever had been read so far.
     */
    public static String getRawString(Context context, int i){
        InputStream inputStream = context.getResources().openRawResource(i);
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        int ctr;
        try {
            ctr = inputStream.read();
            while (ctr != -1) {
                byteArrayOutputStream.write(ctr);
                ctr = inputStream.read();
            }
            inputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return byteArrayOutputStream.toString();
    }
}

/*
 * Static helpers for loading, scaling, compressing, rotating and stamping Android bitmaps, plus
 * conversions between drawables, bitmaps and views. File loads go through decodeSampledFile, which
 * reads the image bounds first and then decodes with a power-of-two sample size from
 * calculateInSampleSize. The screen-sized loaders catch OutOfMemoryError and fall back to
 * decodeSampledWithRetry, which shrinks the target again on each further failure.
 * compressToMaxKilobytes measures one JPEG encoding and, only when that is too large, hands the
 * bitmap to compressToTargetSize to search for a scale. The loaders and drawable builders read the
 * display size and resources from the context returned by StorageManager.
 */
package app.util2;

import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.NinePatch;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.apache.commons.codec.binary.Base32;

import util.ImageFormat;
import util.ImageResizer;
import app.resources.cache.ResourceManager;
import com.obrolio.storage.StorageManager;

/**
 * Abstract with only static members, so it is used through its static methods and never
 * instantiated.
 */
public abstract class BitmapUtils
{
	/**
	 * Returns a mutable ARGB_8888 copy of source with a white box in the top-left corner. The box
	 * holds the current timestamp and, below it, the coordinates; source itself is left unchanged.
	 * pixelTextSize is only the starting size and shrinks until the wider line fits the image
	 * width less 10 pixels.
	 */
	public static Bitmap addWatermark(final Bitmap source, final double Lat, final double Lon, float pixelTextSize)
	{
		// The timestamp pattern comes from the app's string resources, so its format is set there
		// and not in code.
		SimpleDateFormat sdf = new SimpleDateFormat(ResourceManager.getInstance().getStringForApp("@string/$photoServiceTimestampFormat"));
		String dateStr = sdf.format(Calendar.getInstance().getTime());
		DecimalFormat df = new DecimalFormat("#.######"); 
		String locationStr = "";
		// Exactly 0,0 counts as no position and leaves the second line empty; any other pair, even
		// one with a single zero, is printed.
		if (!(Lat == 0 && Lon == 0))
		{
			// The pattern keeps up to six decimals and drops trailing zeros. The replace turns a
			// locale decimal comma into a dot, so 52.1234567 prints as 52.123457 under any locale.
			locationStr = df.format(Lat).replace(",", ".") + ", " + df.format(Lon).replace(",", ".");
		}
		// Initial text size
		Bitmap result = source.copy(Bitmap.Config.ARGB_8888, true);
		Canvas canvas = new Canvas(result);
		Paint black = new Paint();
		black.setTextSize(pixelTextSize);
		black.setAntiAlias(true);
		black.setColor(Color.BLACK);
		black.setStyle(Style.FILL);
		canvas.drawBitmap(result, 0, 0, null);
		Rect dateRect = new Rect();
		Rect locationRect = new Rect();
		// Bounds are taken at the starting size so both heights are set even when the loop below
		// breaks on its first pass.
		black.getTextBounds(locationStr, 0, locationStr.length(), locationRect);
		black.getTextBounds(dateStr, 0, dateStr.length(), dateRect);
		float textWidth = 0f;

		// Find max text size that fits the width of the screen:
		while (pixelTextSize > 0)
		{
			if (black.measureText(locationStr) > black.measureText(dateStr))
			{
				textWidth = black.measureText(locationStr);
			}
			else
			{
				textWidth = black.measureText(dateStr);
			}
			if (textWidth > result.getWidth() - 10)
			{
				black.setTextSize(pixelTextSize);
				black.getTextBounds(locationStr, 0, locationStr.length(), locationRect);
				black.getTextBounds(dateStr, 0, dateStr.length(), dateRect);
				pixelTextSize--;
			}
			else
			{
				break;
			}
		}

		// Box height is both line heights plus 30% and a 5-pixel top offset. With two 20-pixel
		// lines, textHeight is 40 and rectBottom is 5 + 40 + 12 = 57. With no location, that
		// line's height is 0.
		float textHeight = dateRect.height() + locationRect.height();
		float rectBottom = textHeight + 5 + (float) (textHeight * 0.3);
		Paint white = new Paint();
		white.setColor(Color.WHITE);
		// Rectangle draw
		canvas.drawRect(5, 5, 5 + textWidth, rectBottom, white);
		// Text draw
		canvas.drawText(dateStr, 5, dateRect.height() + 5 + (float) (dateRect.height() * 0.1), black);
		// The date baseline sits at its height plus 5 plus a 10% margin, 27 for a 20-pixel line.
		// The location baseline sits 10% above the box bottom, 51.3 for a bottom of 57.
		canvas.drawText(locationStr, 5, rectBottom - (float) (rectBottom * 0.1), black);

		return result;
	}

	/**
	 * Picks the largest power of two that keeps both halved dimensions above the request, so the
	 * decoded image stays at least reqWidth by reqHeight. A 4000x3000 image with a 500x500 request
	 * has halves 2000x1500: 2 passes (1000 and 750 exceed 500), 4 stops (500 is not above 500),
	 * giving 4 and a 1000x750 decode. It reads outWidth and outHeight, so options must come from a
	 * bounds-only decode.
	 */
	public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight)
	{
	    final int height = options.outHeight;
	    final int width = options.outWidth;
	    int inSampleSize = 1;
	    // Even when a side is larger, the loop doubles only while both halves stay above the
	    // request. 4000x3000 against 1080x1920 stays at 1 because a half height of 1500 is not
	    // above 1920.
	    if (height > reqHeight || width > reqWidth)
	    {
	        final int halfHeight = height / 2;
	        final int halfWidth = width / 2;
	        while ((halfHeight / inSampleSize) > reqHeight
	                && (halfWidth / inSampleSize) > reqWidth)
	        {
	            inSampleSize *= 2;
	        }
	    }
	    return inSampleSize;
	}
	
	/**
	 * Decodes the file in two passes on the same Options object. The first only fills outWidth and
	 * outHeight; the second decodes pixels with the computed sample size. The result is null where
	 * BitmapFactory cannot decode the file.
	 */
	public static Bitmap decodeSampledFile(String fileName, int reqWidth, int reqHeight)
	{
	    // First decode with inJustDecodeBounds=true to check dimensions
	    final BitmapFactory.Options options = new BitmapFactory.Options();
	    options.inJustDecodeBounds = true;
	    // With the bounds flag set, this call reads only the dimensions instead of allocating the
	    // full-size bitmap.
	    BitmapFactory.decodeFile(fileName, options);
	    // Calculate inSampleSize
	    options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
	    // Decode bitmap with inSampleSize set
	    options.inJustDecodeBounds = false;
	    return BitmapFactory.decodeFile(fileName, options);
	}
	
	/**
	 * A BitmapDrawable hands back the bitmap it draws, so recycling the result affects the
	 * drawable. Other drawables are rendered at their intrinsic size. The result is null for null
	 * input or a zero or negative intrinsic size.
	 */
	public static Bitmap drawableToBitmap(Drawable drawable)
	{
	    if (drawable instanceof BitmapDrawable)
	    {
	        return ((BitmapDrawable)drawable).getBitmap();
	    }
	 
	    if(drawable != null && drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0)
	    {
		    Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Config.ARGB_8888);
		    Canvas canvas = new Canvas(bitmap); 
		    // setBounds changes the drawable's own bounds, and they stay set after this method
		    // returns.
		    drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
		    drawable.draw(canvas);
		
		    return bitmap;
	    }
	    return null;
	}

	/**
	 * Encodes the UTF-8 bytes of the string as standard Base32 and turns each '=' padding
	 * character into '0'. The standard alphabet has no '0', so those trailing zeros mark padding
	 * only. A null input throws NullPointerException from getBytes.
	 */
	public static String toBase32Safe(String inputString)
	{
		try
		{
			return new Base32().encodeAsString(inputString.getBytes("UTF-8")).replaceAll("=", "0");
		}
		catch (UnsupportedEncodingException ex)
		{
			// The Java platform always supports UTF-8, so this wrapping only satisfies the checked
			// exception.
			throw new RuntimeException(ex);
		}
	}

    /**
     * Returns null for a null or missing path; otherwise decodes at roughly the display size. On
     * OutOfMemoryError it retries at half the display size and smaller. Any other exception is
     * printed and yields null.
     */
    public static Bitmap loadScreenSizedBitmap(final String portraitImagePath)
    {
        if(portraitImagePath != null && new File(portraitImagePath).exists())
        {
            Bitmap b = null;
            try
            {
                b = decodeSampledFile(
                        portraitImagePath,
                        StorageManager.getInstance().getContext().getResources().getDisplayMetrics().widthPixels,
                        StorageManager.getInstance().getContext().getResources().getDisplayMetrics().heightPixels);

            }
            catch (OutOfMemoryError e)
            {
               e.printStackTrace();
               // The retry starts at divisor 2, so on a 1080x1920 display the next target is
               // 540x960.
               b = BitmapUtils.decodeSampledWithRetry(2, portraitImagePath);

            }
            catch (Exception e)
            {
              e.printStackTrace();
            }
            return b;
        }
        return null;
    }

    /**
     * Same flow as loadScreenSizedBitmap, without its null check on the path. The first decode
     * uses the absolute path, the retry uses the name as given.
     */
    public static Bitmap loadBitmapFromFile(String filename)
    {
        File imgFile = new File(filename);
        if (imgFile.exists()){

            Bitmap b = null;
            try
            {
                b = decodeSampledFile(
                        imgFile.getAbsolutePath(),
                        StorageManager.getInstance().getContext().getResources().getDisplayMetrics().widthPixels,
                        StorageManager.getInstance().getContext().getResources().getDisplayMetrics().heightPixels);

            }
            catch (OutOfMemoryError e)
            {
                e.printStackTrace();
                b = BitmapUtils.decodeSampledWithRetry(2, filename);

            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            return b;
        }
        return null;
    }

    /**
     * A null name returns null. For a missing file, the drawable wraps the null result of
     * loadScreenSizedBitmap.
     */
    public static Drawable createBitmapDrawable(String filename)
    {
        if(filename == null) return null;
        return new BitmapDrawable(StorageManager.getInstance().getContext().getResources(), loadScreenSizedBitmap(filename));
    }

    /**
     * Returns an ImageResizer that decodes the stream, fits the image inside maxWidth by maxHeight
     * keeping its aspect ratio, and re-encodes it into an in-memory stream. Images within both
     * limits keep their size. The scale never enlarges, since an exceeded side makes its ratio,
     * and so the minimum, fall below 1.
     */
    public static ImageResizer createImageTransformer()
    {
        return new ImageResizer()
        {
            private double scaleRatio(double imageWidth, double imageHeight, double maxWidth, double maxHeight)
            {
                // Taking the smaller ratio makes the tighter limit win: 4000x3000 into 1000x1000
                // gives min(0.333, 0.25) = 0.25, so 1000x750.
                double ratio = Math.min(maxHeight / imageHeight, maxWidth / imageWidth);
                return ratio;
            }

            private int scaledHeight(int width, int height, int maxWidth, int maxHeight)
            {
                if (!exceeds(width, height, maxWidth, maxHeight))
                {
                    return height;
                }
                // The cast truncates, so a side can come out up to one pixel under the exact
                // product.
                return (int)(scaleRatio(width, height, maxWidth, maxHeight) * height);
            }

            private int scaledWidth(int width, int height, int maxWidth, int maxHeight)
            {
                if (!exceeds(width, height, maxWidth, maxHeight))
                {
                    return width;
                }
                return (int)(scaleRatio(width, height, maxWidth, maxHeight) * width);
            }

            private boolean exceeds(int width, int height, int maxWidth, int maxHeight)
            {
                return width > maxWidth || height > maxHeight;
            }

            @Override
            public InputStream resize(InputStream inputstream, ImageFormat format, int maxWidth,
                                 int maxHeight)
            {
                Bitmap picture_bitmap = BitmapFactory.decodeStream(inputstream);
                int original_width = picture_bitmap.getWidth();
                int original_height = picture_bitmap.getHeight();

                Bitmap new_bitmap = Bitmap.createScaledBitmap(picture_bitmap,
                        scaledWidth(original_width, original_height, maxWidth, maxHeight),
                        scaledHeight(original_width, original_height, maxWidth, maxHeight),
                        false
                );

                ByteArrayOutputStream outstr = new ByteArrayOutputStream();
                // PNG input stays PNG; every other format is written as JPEG at quality 90. PNG is
                // lossless, so it ignores that quality value.
                if (format == ImageFormat.PNG)
                {
                    new_bitmap.compress(Bitmap.CompressFormat.PNG, 90,
                            outstr);
                }
                else
                {
                    new_bitmap.compress(Bitmap.CompressFormat.JPEG, 90,
                            outstr);
                }
                // recycle bitmap to free memory
                if (new_bitmap != null)
                    new_bitmap.recycle();
                // The whole encoded image is held in memory and returned as a new stream; the
                // input stream is read but not closed here.
                return new ByteArrayInputStream(outstr.toByteArray());
            }
        };
    }



    /**
     * Builds a nine-patch drawable only when the bitmap carries a valid nine-patch chunk, with
     * padding taken from the parsed chunk. Null input or a plain bitmap gives null.
     */
    public static NinePatchDrawable toNinePatchDrawable(Bitmap source)
    {
        if (source == null)
            return null;
        byte[] chunk = source.getNinePatchChunk();

        if (NinePatch.isNinePatchChunk(chunk))
        {
            NinePatchChunk np = NinePatchChunk.fromBytes(chunk);
            return new NinePatchDrawable(StorageManager.getInstance().getContext().getResources(), source, chunk, np.padding, null);
        }
        return null;
    }

    /**
     * Decodes at the display size divided by retryCount. On each OutOfMemoryError it calls itself
     * with the divisor raised by 2, so targets for a 1080-pixel width go 540, 270, 180, 135. Other
     * exceptions are not caught here.
     */
    private static Bitmap decodeSampledWithRetry(final Integer retryCount, final String fileName) {
        try {
            return decodeSampledFile(fileName,
                    StorageManager.getInstance().getContext().getResources().getDisplayMetrics().widthPixels / retryCount,
                    StorageManager.getInstance().getContext().getResources().getDisplayMetrics().heightPixels / retryCount
                );

        } catch (OutOfMemoryError ex) {
            ex.printStackTrace();
            return decodeSampledWithRetry(retryCount + 2, fileName);
        }
    }

    /**
     * Walks the view tree below vg depth-first. It removes the background of every descendant and
     * the image of every ImageView; vg's own background is left as is.
     */
    public static void clearBackgrounds(ViewGroup vg)
    {
        if (vg == null) return;

        for (int i = 0; i < vg.getChildCount(); i++)
        {
            View child = vg.getChildAt(i);
            if (child instanceof ViewGroup)
            {
                child.setBackgroundDrawable(null);
                clearBackgrounds((ViewGroup) child);
            }
            else
            {
                child.setBackgroundDrawable(null);
                if(child instanceof ImageView)
                    ((ImageView)child).setImageBitmap(null);
            }
        }
    }

    /**
     * Searches on the scale factor. The limit is in bytes. The scale starts at
     * 0.5 and the step halves each pass: 0.25, then 0.125, and so on. A result is accepted when it
     * is under the limit and within 10% of it. After 10 passes, any result under the limit is
     * accepted. For 204800 bytes, 184321 to 204799 bytes passes at once.
     */
    private static Bitmap compressToTargetSize(final Bitmap sourceBitmap, final float bytesLimit)
    {
        int nWidth = sourceBitmap.getWidth();
        int nHeight = sourceBitmap.getHeight();
        // level is the current scale and leveChange the step size; the first pass tries half size.
        float level = (float) 0.5;
        float leveChange = (float) 0.5;
        int iterationCounter = 0;

        Bitmap resultBitmap = null;
        do
        {
            iterationCounter++;
            try
            {
                // get matrix for scales bitmap
                Matrix matrix = new Matrix();
                matrix.postScale(level, level);

                // init byte array for jpeg compression
                ByteArrayOutputStream baos=new ByteArrayOutputStream();

                // scale bitmap
                resultBitmap = Bitmap.createBitmap(sourceBitmap, 0, 0, nWidth, nHeight, matrix, true);

                // write jpeg bytes to byte array
                resultBitmap.compress(CompressFormat.JPEG, 90, baos);
                byte[] b = baos.toByteArray();

                // clear byte array
                baos.reset();
                baos.close();

                // compare jpeg bytes length and bytesLimit for exit condition
                if ((b.length < bytesLimit && Math.abs(b.length-bytesLimit) < bytesLimit*0.1) || (iterationCounter >= 10 && b.length < bytesLimit))
                {
                    return resultBitmap;
                }
                // Trace: if 0.5 is too large the scale drops to 0.25, then rises to 0.375 if that
                // is small enough, then to 0.3125 or 0.4375. The steps sum to under 0.5, so the
                // scale stays between 0 and 1.
                leveChange = leveChange/2;
                if (b.length > bytesLimit)
                    level = level-leveChange;
                else
                    level = level+leveChange;
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
                // Any exception ends the search with the most recent scaled bitmap, or null when
                // the first scaling failed.
                return resultBitmap;
            }
        } while(true);
    }

    /**
     * Encodes once as JPEG at quality 90 to measure size and returns the input bitmap itself when
     * it fits. Otherwise it returns a scaled-down copy from compressToTargetSize. The result is a
     * bitmap, not JPEG bytes, so callers encode it again.
     */
    public static Bitmap compressToMaxKilobytes(final Bitmap bitmap, final int maxKilobytes)
    {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        bitmap.compress(CompressFormat.JPEG, 90, outputStream);
        byte[] data = outputStream.toByteArray();
        // Integer division rounds down to whole kilobytes. With a 200 KB limit, 205823 bytes
        // counts as 200 KB and passes, though the limit in bytes is 204800.
        if (data.length / 1024 > maxKilobytes)
        {
            return compressToTargetSize(bitmap, maxKilobytes * 1024);
        }
        return bitmap;
    }

    /**
     * Returns a new rotated bitmap and recycles src, so src must not be used after a non-zero
     * rotation succeeds. A zero angle, or an exception while rotating, returns src itself without
     * recycling it.
     */
    public static Bitmap rotateBitmap(Bitmap src, float degree)
    {
        // create new Matrix
        // only rotate when degree is not equal to 0
        if (degree != 0)
        {
            try
            {
                Matrix matrix = new Matrix();
                matrix.setRotate(degree);
                // get the rotated Bitmap
                Bitmap newBitmap = Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), matrix, true);
                // recycle unrotated bitmap
                src.recycle();
                return newBitmap;
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }
        return src;
    }

    /**
     * Scales the drawable's bitmap by the factor, rounding each side, so 0.5 on 101x50 gives
     * 51x25. Any exception, including a null drawable or a side that rounds to 0, is printed and
     * returns null.
     */
    public static BitmapDrawable scaleDrawable(
            final float scale,
            final BitmapDrawable drawable,
            final String debugName)
    {

        BitmapDrawable scaledDrawable = null;
        try
        {
            int w = Math.round(drawable.getBitmap().getWidth() * scale);
            int h = Math.round(scale * drawable.getBitmap().getHeight());
            scaledDrawable = new BitmapDrawable(StorageManager.getInstance().getContext().getResources(),
                    Bitmap.createScaledBitmap(
                            drawable.getBitmap(),
                            w,
                            h,
                            false));
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
        return scaledDrawable;
    }

}

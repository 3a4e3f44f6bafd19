package kb2.soft.carexpenses.tool

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Shader
import android.media.ExifInterface
import android.net.Uri
import android.os.Build
import android.util.Log
import java.io.IOException

/**
 * Bitmap helpers for the photos of vehicles, expenses, parts, notes and patterns (typeObject is
 * the owner's objectType: 1 vehicle, 2 expense, 3 part, 4 note, 5 pattern).
 */
internal object UtilImage {
    private const val LOG_TAG = "UtilImage"

    /**
     * Longest side in pixels a stored photo is scaled down to. Vehicle photos only fill avatars
     * and the drawer header; the others are documents (receipts, labels) and keep more detail.
     * Images are stored as PNG blobs, so the sizes stay small enough for one database row.
     */
    fun getTargetImageSize(typeObject: Int): Int {
        return when (typeObject) {
            1 -> 640
            else -> 960
        }
    }

    /**
     * Quality handed to Bitmap.compress (lossy formats use it, PNG ignores it).
     */
    fun getImageQuality(typeObject: Int): Int {
        return when (typeObject) {
            1 -> 80
            else -> 90
        }
    }

    /**
     * Fits the image into a maxImageSize square keeping its aspect ratio, e.g. 2000x1000 with 960
     * gives 960x480. An image that already fits is returned as it is.
     */
    fun scaleDown(realImage: Bitmap, maxImageSize: Int, filter: Boolean): Bitmap {
        val ratio = Math.min(maxImageSize.toFloat() / realImage.width, maxImageSize.toFloat() / realImage.height)
        if (ratio >= 1f) return realImage
        val width = Math.max(1, Math.round(ratio * realImage.width))
        val height = Math.max(1, Math.round(ratio * realImage.height))
        return Bitmap.createScaledBitmap(realImage, width, height, filter)
    }

    /**
     * Turns a photo upright by the EXIF orientation of its source. Without readable EXIF data the
     * bitmap is returned unchanged.
     */
    fun rotateImageIfRequired(context: Context, img: Bitmap, selectedImage: Uri): Bitmap {
        val orientation = try {
            val exif: ExifInterface? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                context.contentResolver.openInputStream(selectedImage)?.use { ExifInterface(it) }
            } else if (selectedImage.scheme == null || selectedImage.scheme == "file") {
                selectedImage.path?.let { ExifInterface(it) }
            } else {
                null
            }
            exif?.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
                ?: ExifInterface.ORIENTATION_NORMAL
        } catch (e: IOException) {
            Log.d(LOG_TAG, "No EXIF data: " + e.message)
            ExifInterface.ORIENTATION_NORMAL
        } catch (e: SecurityException) {
            Log.d(LOG_TAG, "No EXIF data: " + e.message)
            ExifInterface.ORIENTATION_NORMAL
        }

        val matrix = Matrix()
        when (orientation) {
            ExifInterface.ORIENTATION_ROTATE_90 -> matrix.postRotate(90f)
            ExifInterface.ORIENTATION_ROTATE_180 -> matrix.postRotate(180f)
            ExifInterface.ORIENTATION_ROTATE_270 -> matrix.postRotate(270f)
            ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> matrix.postScale(-1f, 1f)
            ExifInterface.ORIENTATION_FLIP_VERTICAL -> matrix.postScale(1f, -1f)
            ExifInterface.ORIENTATION_TRANSPOSE -> {
                matrix.postRotate(90f)
                matrix.postScale(-1f, 1f)
            }
            ExifInterface.ORIENTATION_TRANSVERSE -> {
                matrix.postRotate(270f)
                matrix.postScale(-1f, 1f)
            }
            else -> return img
        }
        return Bitmap.createBitmap(img, 0, 0, img.width, img.height, matrix, true)
    }

    /**
     * The centred square of the bitmap, e.g. 400x300 gives the 300x300 middle part.
     */
    fun cropToSquare(bitmap: Bitmap): Bitmap {
        val size = Math.min(bitmap.width, bitmap.height)
        if (bitmap.width == bitmap.height) return bitmap
        return Bitmap.createBitmap(bitmap, (bitmap.width - size) / 2, (bitmap.height - size) / 2, size, size)
    }

    /**
     * A round picture of sizePx x sizePx: the centred square of the bitmap scaled into a circle,
     * transparent outside it (for round avatars).
     */
    fun getCroppedBitmap(bitmap: Bitmap, sizePx: Int): Bitmap {
        val square = cropToSquare(bitmap)
        val output = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(output)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
        val radius = sizePx / 2f
        canvas.drawARGB(0, 0, 0, 0)
        paint.color = Color.BLACK
        canvas.drawCircle(radius, radius, radius, paint)
        paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
        canvas.drawBitmap(square, Rect(0, 0, square.width, square.height), Rect(0, 0, sizePx, sizePx), paint)
        return output
    }

    /**
     * A targetWidth x targetHeight picture cut from the bitmap: a band of the header's aspect
     * ratio that spans widthPercent % of the bitmap's width (centred horizontally) and whose top
     * lies at topPercent % of the height left free above and below it. For example, a 1000x1000
     * square for a 600x300 header with 95 and 20 takes the 950x475 band starting at x 25 and
     * y 105. Gives null when a size is not positive.
     */
    fun transformImage(bitmap: Bitmap, targetHeight: Int, targetWidth: Int, widthPercent: Int, topPercent: Int): Bitmap? {
        if (targetHeight <= 0 || targetWidth <= 0 || bitmap.width <= 0 || bitmap.height <= 0) return null
        var bandWidth = bitmap.width * widthPercent.coerceIn(1, 100) / 100f
        var bandHeight = bandWidth * targetHeight / targetWidth
        if (bandHeight > bitmap.height) {
            // A very flat picture: the band takes its full height and is narrowed to the ratio.
            bandHeight = bitmap.height.toFloat()
            bandWidth = bandHeight * targetWidth / targetHeight
        }
        val left = (bitmap.width - bandWidth) / 2f
        val top = (bitmap.height - bandHeight) * topPercent.coerceIn(0, 100) / 100f
        val output = Bitmap.createBitmap(targetWidth, targetHeight, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(output)
        val paint = Paint(Paint.FILTER_BITMAP_FLAG)
        canvas.drawBitmap(
                bitmap,
                Rect(Math.round(left), Math.round(top), Math.round(left + bandWidth), Math.round(top + bandHeight)),
                Rect(0, 0, targetWidth, targetHeight),
                paint
        )
        return output
    }

    /**
     * Lays a vertical gradient over the lower heightPercent % of the bitmap, from startColor at
     * startAlpha (0..255) at its top to endColor at endAlpha at the bottom edge, so that text
     * drawn over the bottom of the picture stays readable.
     */
    fun addGradient(src: Bitmap, heightPercent: Int, startAlpha: Int, startColor: Int, endAlpha: Int, endColor: Int): Bitmap {
        val width = src.width
        val height = src.height
        val output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(output)
        canvas.drawBitmap(src, 0f, 0f, null)
        val gradientTop = height - height * heightPercent.coerceIn(0, 100) / 100f
        val paint = Paint()
        paint.shader = LinearGradient(
                0f, gradientTop, 0f, height.toFloat(),
                withAlpha(startColor, startAlpha), withAlpha(endColor, endAlpha),
                Shader.TileMode.CLAMP
        )
        canvas.drawRect(RectF(0f, gradientTop, width.toFloat(), height.toFloat()), paint)
        return output
    }

    /**
     * The colour with its alpha multiplied by factor, e.g. opaque red with 0.75 gives alpha 191.
     */
    fun adjustAlpha(color: Int, factor: Float): Int {
        val alpha = Math.round(Color.alpha(color) * factor).coerceIn(0, 255)
        return Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color))
    }

    private fun withAlpha(color: Int, alpha: Int): Int {
        return Color.argb(alpha.coerceIn(0, 255), Color.red(color), Color.green(color), Color.blue(color))
    }
}

/*
 * Copies the window pixels under a compose node's bounds into a bitmap with PixelCopy. It idles
 * the main looper so that the result callback runs before the result is checked.
 */
package app.torroro

import android.app.Activity
import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.view.PixelCopy
import androidx.compose.ui.test.SemanticsNodeInteraction
import org.junit.Assert.assertEquals
import org.robolectric.Shadows.shadowOf

/**
 * Screenshot of a compose node under Robolectric (needs @GraphicsMode(NATIVE)).
 *
 * Compose's own captureToImage() times out on Robolectric (robolectric/robolectric#8071): before
 * copying pixels it waits for a frame-commit callback that Robolectric never delivers. This does the
 * same PixelCopy without that wait; Robolectric's ShadowPixelCopy renders the window with real
 * (native) Android graphics.
 */
fun SemanticsNodeInteraction.captureToBitmap(activity: Activity): Bitmap {
    val bounds = fetchSemanticsNode().boundsInWindow
    val rect = android.graphics.Rect(
        bounds.left.toInt(), bounds.top.toInt(), bounds.right.toInt(), bounds.bottom.toInt()
    )
    // The bounds are truncated to whole pixels, and a node of zero width or height makes
    // createBitmap throw.
    val bitmap = Bitmap.createBitmap(rect.width(), rect.height(), Bitmap.Config.ARGB_8888)
    // Stays -1 unless the callback runs, so a copy that never completes fails the assert instead
    // of returning a blank bitmap.
    var result = -1
    PixelCopy.request(activity.window, rect, bitmap, { result = it }, Handler(Looper.getMainLooper()))
    shadowOf(Looper.getMainLooper()).idle()
    assertEquals("PixelCopy result", PixelCopy.SUCCESS, result)
    return bitmap
}

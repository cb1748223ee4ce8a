package palmstub;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.TextureView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowView;

/**
 * STAND-IN for the GPU surface behind a TextureView, which Robolectric lacks: lockCanvas gives a
 * canvas over a bitmap of the view's size, and the view shows the last frame posted.
 */
@Implements(TextureView.class)
public class ShadowPreviewTextureView extends ShadowView {
    @RealObject
    private TextureView view;
    private Bitmap drawing;
    private volatile Bitmap frame;

    @Implementation
    protected Canvas lockCanvas() {
        if (view.getWidth() == 0 || view.getHeight() == 0) {
            return null;
        }
        drawing = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        return new Canvas(drawing);
    }

    @Implementation
    protected void unlockCanvasAndPost(Canvas canvas) {
        frame = drawing;
        view.postInvalidate();
    }

    @Implementation
    protected void draw(Canvas canvas) {
        Bitmap shown = frame;
        if (shown != null) {
            canvas.drawBitmap(shown, 0, 0, null);
        }
    }

    /** The last frame the app posted, or null. */
    public Bitmap frame() {
        return frame;
    }
}

package palmstub;

import com.lorbelor.tool.JXImageUtil;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * STAND-IN for the image native of libpalm_sdk that the app reaches: gray bytes to the opaque
 * ARGB pixels that JXImage.toBitmap shows.
 */
@Implements(JXImageUtil.class)
public class ShadowJXImageUtil {

    @Implementation
    protected static void getShowImage(byte[] src, int[] dst) {
        for (int i = 0; i < dst.length && i < src.length; i++) {
            int gray = src[i] & 0xFF;
            dst[i] = 0xFF000000 | (gray << 16) | (gray << 8) | gray;
        }
    }
}

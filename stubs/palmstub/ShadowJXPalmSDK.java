package palmstub;

import com.lorbelor.palm.JXPalmSDK;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * STAND-IN for the natives of the palm algorithm library (libpalm_sdk) that the app calls.
 * Templates are kept per group under their palm id ("user_@_index"). A match scores the vein and
 * the print parts of the standard feature (vein floats first, then print, as FeatureConvert
 * writes them) by the cosine of the two vectors, as 0..100.
 */
@Implements(JXPalmSDK.class)
public class ShadowJXPalmSDK {
    private static final String SPLIT_TAG = "_@_";
    private static final int UNIT_FLOATS = 512;
    private static final Map<String, Map<String, float[]>> groups = new HashMap<>();

    @Implementation
    protected static synchronized int initGroup(String groupName) {
        groups.putIfAbsent(groupName, new LinkedHashMap<>());
        return 0;
    }

    @Implementation
    protected static synchronized int addPalm(String groupName, String palmId, byte[] feature) {
        Map<String, float[]> group = groups.get(groupName);
        if (group == null) {
            return -1;
        }
        group.put(palmId, floats(feature));
        return 0;
    }

    @Implementation
    protected static synchronized int delPalmByUserId(String groupName, String userId) {
        Map<String, float[]> group = groups.get(groupName);
        if (group == null) {
            return -1;
        }
        for (Iterator<String> ids = group.keySet().iterator(); ids.hasNext(); ) {
            String palmId = ids.next();
            if (palmId.substring(0, palmId.lastIndexOf(SPLIT_TAG)).equals(userId)) {
                ids.remove();
            }
        }
        return 0;
    }

    @Implementation
    protected static synchronized int clearPalms(String groupName) {
        Map<String, float[]> group = groups.get(groupName);
        if (group == null) {
            return -1;
        }
        group.clear();
        return 0;
    }

    @Implementation
    protected static synchronized int palmCount(String groupName) {
        Map<String, float[]> group = groups.get(groupName);
        return group == null ? 0 : group.size();
    }

    /** Scores the template most like the feature: scores[0] vein, scores[1] print, palmId[0] its id. */
    @Implementation
    protected static synchronized int fastMatchByFeature(String groupName, byte[] feature, Object[] palmId,
            int[] scores) {
        Map<String, float[]> group = groups.get(groupName);
        if (group == null) {
            return -1;
        }
        float[] probe = floats(feature);
        palmId[0] = "";
        scores[0] = 0;
        scores[1] = 0;
        int best = -1;
        for (Map.Entry<String, float[]> template : group.entrySet()) {
            int vein = score(probe, template.getValue(), 0);
            int print = score(probe, template.getValue(), UNIT_FLOATS);
            if (vein + print > best) {
                best = vein + print;
                palmId[0] = template.getKey();
                scores[0] = vein;
                scores[1] = print;
            }
        }
        return 0;
    }

    private static float[] floats(byte[] feature) {
        float[] values = new float[feature.length / 4];
        ByteBuffer.wrap(feature).order(ByteOrder.LITTLE_ENDIAN).asFloatBuffer().get(values);
        return values;
    }

    /** Cosine of the unit starting at `from` in both features, as 0..100; 0 where either lacks it. */
    private static int score(float[] a, float[] b, int from) {
        if (a.length < from + UNIT_FLOATS || b.length < from + UNIT_FLOATS) {
            return 0;
        }
        double dot = 0;
        double normA = 0;
        double normB = 0;
        for (int i = from; i < from + UNIT_FLOATS; i++) {
            dot += a[i] * b[i];
            normA += a[i] * a[i];
            normB += b[i] * b[i];
        }
        if (normA == 0 || normB == 0) {
            return 0;
        }
        long cosine = Math.round(100 * dot / Math.sqrt(normA * normB));
        return (int) Math.max(0, Math.min(100, cosine));
    }
}

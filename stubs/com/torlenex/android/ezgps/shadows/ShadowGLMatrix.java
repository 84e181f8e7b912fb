// Robolectric shadow for VTM's org.oscim.renderer.GLMatrix: its native 4x4 matrix code (vtm-jni has no Linux build) in Java.
package com.torlenex.android.ezgps.shadows;

import org.oscim.renderer.GLMatrix;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Each matrix is 16 floats in column-major order (as OpenGL takes it) in a direct buffer; the
 * "pointer" a GLMatrix holds is the key of its buffer here.
 */
@Implements(value = GLMatrix.class, isInAndroidSdk = false)
public class ShadowGLMatrix {

    /** One depth step of addDepthOffset, in normalized device depth. */
    private static final float DEPTH_STEP = 1f / (1 << 16);

    private static final Map<Long, ByteBuffer> matrices = new ConcurrentHashMap<>();
    private static final AtomicLong nextPointer = new AtomicLong(1);

    private static FloatBuffer floats(long ptr) {
        return matrices.get(ptr).asFloatBuffer();
    }

    private static float[] load(long ptr) {
        float[] m = new float[16];
        floats(ptr).get(m);
        return m;
    }

    private static void store(long ptr, float[] m) {
        floats(ptr).put(m);
    }

    private static float[] identityArray() {
        float[] m = new float[16];
        m[0] = m[5] = m[10] = m[15] = 1;
        return m;
    }

    private static float[] multiply(float[] lhs, float[] rhs) {
        float[] r = new float[16];
        for (int col = 0; col < 4; col++)
            for (int row = 0; row < 4; row++) {
                float sum = 0;
                for (int k = 0; k < 4; k++)
                    sum += lhs[k * 4 + row] * rhs[col * 4 + k];
                r[col * 4 + row] = sum;
            }
        return r;
    }

    /** Projects the point (x, y, z, 1) and divides by w; returns x, y, z. */
    private static float[] project(float[] m, float x, float y, float z) {
        float w = m[3] * x + m[7] * y + m[11] * z + m[15];
        return new float[]{
                (m[0] * x + m[4] * y + m[8] * z + m[12]) / w,
                (m[1] * x + m[5] * y + m[9] * z + m[13]) / w,
                (m[2] * x + m[6] * y + m[10] * z + m[14]) / w};
    }

    @Implementation
    protected static long alloc() {
        long ptr = nextPointer.getAndIncrement();
        ByteBuffer buffer = ByteBuffer.allocateDirect(16 * 4).order(ByteOrder.nativeOrder());
        matrices.put(ptr, buffer);
        store(ptr, identityArray());
        return ptr;
    }

    @Implementation
    protected static void delete(long ptr) {
        matrices.remove(ptr);
    }

    @Implementation
    protected static ByteBuffer getBuffer(long ptr) {
        return matrices.get(ptr);
    }

    @Implementation
    protected static void set(long ptr, float[] m) {
        store(ptr, m);
    }

    @Implementation
    protected static void get(long ptr, float[] m) {
        floats(ptr).get(m, 0, 16);
    }

    @Implementation
    protected static void copy(long ptr, long src) {
        store(ptr, load(src));
    }

    @Implementation
    protected static void identity(long ptr) {
        store(ptr, identityArray());
    }

    /** this = this * rhs */
    @Implementation
    protected static void mul(long ptr, long rhs) {
        store(ptr, multiply(load(ptr), load(rhs)));
    }

    /** this = lhs * rhs */
    @Implementation
    protected static void smul(long ptr, long lhs, long rhs) {
        store(ptr, multiply(load(lhs), load(rhs)));
    }

    /** this = this * rhs */
    @Implementation
    protected static void smulrhs(long ptr, long rhs) {
        store(ptr, multiply(load(ptr), load(rhs)));
    }

    /** this = lhs * this */
    @Implementation
    protected static void smullhs(long ptr, long lhs) {
        store(ptr, multiply(load(lhs), load(ptr)));
    }

    /** this = transpose(src) */
    @Implementation
    protected static void strans(long ptr, long src) {
        float[] s = load(src);
        float[] t = new float[16];
        for (int col = 0; col < 4; col++)
            for (int row = 0; row < 4; row++)
                t[row * 4 + col] = s[col * 4 + row];
        store(ptr, t);
    }

    @Implementation
    protected static void prj(long ptr, float[] vec3) {
        float[] p = project(load(ptr), vec3[0], vec3[1], vec3[2]);
        System.arraycopy(p, 0, vec3, 0, 3);
    }

    /** Projects cnt 3D points in place, starting at point offset. */
    @Implementation
    protected static void prj3D(long ptr, float[] vec3, int offset, int cnt) {
        float[] m = load(ptr);
        for (int i = offset * 3; i < (offset + cnt) * 3; i += 3) {
            float[] p = project(m, vec3[i], vec3[i + 1], vec3[i + 2]);
            System.arraycopy(p, 0, vec3, i, 3);
        }
    }

    /** Projects cnt 2D points (z = 0) in place, starting at point offset. */
    @Implementation
    protected static void prj2D(long ptr, float[] vec2, int offset, int cnt) {
        float[] m = load(ptr);
        for (int i = offset * 2; i < (offset + cnt) * 2; i += 2) {
            float[] p = project(m, vec2[i], vec2[i + 1], 0);
            vec2[i] = p[0];
            vec2[i + 1] = p[1];
        }
    }

    /** Projects cnt 2D points (z = 0) from src at point srcOffset into dst at point dstOffset. */
    @Implementation
    protected static void prj2D2(long ptr, float[] src, int srcOffset, float[] dst, int dstOffset, int cnt) {
        float[] m = load(ptr);
        for (int i = 0; i < cnt; i++) {
            int s = (srcOffset + i) * 2, d = (dstOffset + i) * 2;
            float[] p = project(m, src[s], src[s + 1], 0);
            dst[d] = p[0];
            dst[d + 1] = p[1];
        }
    }

    /** Rotation by angle degrees about the axis (x, y, z). */
    @Implementation
    protected static void setRotation(long ptr, float angle, float x, float y, float z) {
        float len = (float) Math.sqrt(x * x + y * y + z * z);
        x /= len;
        y /= len;
        z /= len;
        double rad = Math.toRadians(angle);
        float c = (float) Math.cos(rad), s = (float) Math.sin(rad), nc = 1 - c;
        float[] m = identityArray();
        m[0] = x * x * nc + c;
        m[1] = x * y * nc + z * s;
        m[2] = x * z * nc - y * s;
        m[4] = x * y * nc - z * s;
        m[5] = y * y * nc + c;
        m[6] = y * z * nc + x * s;
        m[8] = x * z * nc + y * s;
        m[9] = y * z * nc - x * s;
        m[10] = z * z * nc + c;
        store(ptr, m);
    }

    @Implementation
    protected static void setScale(long ptr, float x, float y, float z) {
        float[] m = identityArray();
        m[0] = x;
        m[5] = y;
        m[10] = z;
        store(ptr, m);
    }

    @Implementation
    protected static void setTranslation(long ptr, float x, float y, float z) {
        float[] m = identityArray();
        m[12] = x;
        m[13] = y;
        m[14] = z;
        store(ptr, m);
    }

    /** Scales x and y by scale, then translates by (tx, ty). */
    @Implementation
    protected static void setTransScale(long ptr, float tx, float ty, float scale) {
        float[] m = identityArray();
        m[0] = scale;
        m[5] = scale;
        m[12] = tx;
        m[13] = ty;
        store(ptr, m);
    }

    @Implementation
    protected static void setValueAt(long ptr, int pos, float value) {
        floats(ptr).put(pos, value);
    }

    /** Moves projected depth by delta steps: adds delta * step * w to the z row. */
    @Implementation
    protected static void addDepthOffset(long ptr, int delta) {
        float[] m = load(ptr);
        float d = delta * DEPTH_STEP;
        for (int col = 0; col < 4; col++)
            m[col * 4 + 2] += d * m[col * 4 + 3];
        store(ptr, m);
    }
}

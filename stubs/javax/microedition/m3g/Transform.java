// Stand-in for M3G (see Object3D): a 4x4 row-major matrix with the operations the game calls.
package javax.microedition.m3g;

public class Transform {

    private final float[] m = new float[16];

    public Transform() {
        setIdentity();
    }

    public void setIdentity() {
        for (int i = 0; i < 16; i++) {
            m[i] = (i % 5 == 0) ? 1f : 0f;
        }
    }

    public void set(float[] matrix) {
        // An array shorter than 16 throws ArrayIndexOutOfBoundsException here, where M3G throws
        // IllegalArgumentException.
        System.arraycopy(matrix, 0, m, 0, 16);
    }

    public void postTranslate(float tx, float ty, float tz) {
        for (int r = 0; r < 4; r++) {
            m[r * 4 + 3] += m[r * 4] * tx + m[r * 4 + 1] * ty + m[r * 4 + 2] * tz;
        }
    }

    // Multiplies by a rotation of angle degrees about the axis (ax, ay, az)
    public void postRotate(float angle, float ax, float ay, float az) {
        float length = (float) Math.sqrt(ax * ax + ay * ay + az * az);
        // A zero axis leaves the matrix unchanged even when the angle is not zero, unlike M3G,
        // which throws IllegalArgumentException in that case.
        if (length == 0f) {
            return;
        }
        ax /= length;
        ay /= length;
        az /= length;
        double radians = Math.toRadians(angle);
        float c = (float) Math.cos(radians);
        float s = (float) Math.sin(radians);
        float t = 1f - c;
        float[] r = {
                t * ax * ax + c, t * ax * ay - s * az, t * ax * az + s * ay, 0f,
                t * ax * ay + s * az, t * ay * ay + c, t * ay * az - s * ax, 0f,
                t * ax * az - s * ay, t * ay * az + s * ax, t * az * az + c, 0f,
                0f, 0f, 0f, 1f};
        float[] product = new float[16];
        for (int row = 0; row < 4; row++) {
            for (int col = 0; col < 4; col++) {
                float sum = 0f;
                for (int k = 0; k < 4; k++) {
                    sum += m[row * 4 + k] * r[k * 4 + col];
                }
                product[row * 4 + col] = sum;
            }
        }
        System.arraycopy(product, 0, m, 0, 16);
    }

    // Gauss-Jordan elimination with partial pivoting
    public void invert() {
        float[] a = new float[16];
        System.arraycopy(m, 0, a, 0, 16);
        setIdentity();
        for (int c = 0; c < 4; c++) {
            int p = c;
            for (int r = c + 1; r < 4; r++) {
                if (Math.abs(a[r * 4 + c]) > Math.abs(a[p * 4 + c])) {
                    p = r;
                }
            }
            if (a[p * 4 + c] == 0f) {
                throw new ArithmeticException("singular");
            }
            swapRows(a, c, p);
            swapRows(m, c, p);
            float d = a[c * 4 + c];
            for (int k = 0; k < 4; k++) {
                a[c * 4 + k] /= d;
                m[c * 4 + k] /= d;
            }
            for (int r = 0; r < 4; r++) {
                float f = a[r * 4 + c];
                if (r != c && f != 0f) {
                    for (int k = 0; k < 4; k++) {
                        a[r * 4 + k] -= f * a[c * 4 + k];
                        m[r * 4 + k] -= f * m[c * 4 + k];
                    }
                }
            }
        }
    }

    private static void swapRows(float[] a, int r1, int r2) {
        for (int k = 0; k < 4; k++) {
            float t = a[r1 * 4 + k];
            a[r1 * 4 + k] = a[r2 * 4 + k];
            a[r2 * 4 + k] = t;
        }
    }
}

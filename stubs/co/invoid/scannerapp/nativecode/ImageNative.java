// Stand-in for the native image library co.invoid.scannerapp.nativecode.ImageNative (not served
// by any registry): the same calls, rewritten in plain Java on Bitmap pixels. Every filter returns
// a new bitmap and leaves its input unchanged.
package co.invoid.scannerapp.nativecode;

import android.graphics.Bitmap;

public class ImageNative {

    /**
     * Finds the four corners of a light page on a darker background: Otsu threshold on luminance,
     * the largest light region (4-connected), and its extreme points along x+y and x-y. Returns
     * the four x values (top-left, top-right, bottom-left, bottom-right) followed by the four y
     * values in the same order, or null when no page stands out.
     */
    public float[] getPoints(Bitmap bitmap) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        if (w < 2 || h < 2) {
            return null;
        }
        int[] lum = luminance(bitmap);
        int min = 255;
        int max = 0;
        for (int l : lum) {
            if (l < min) min = l;
            if (l > max) max = l;
        }
        // A picture without contrast has no page to find.
        if (max - min < 24) {
            return null;
        }
        int threshold = otsu(lum);
        // 0 = dark, 1 = light and not yet visited, 2 = visited
        byte[] mask = new byte[w * h];
        for (int i = 0; i < lum.length; i++) {
            mask[i] = (byte) (lum[i] > threshold ? 1 : 0);
        }
        int[] queue = new int[w * h];
        int[] best = null;
        int bestSize = 0;
        for (int start = 0; start < mask.length; start++) {
            if (mask[start] != 1) {
                continue;
            }
            // Corners by extremes: top-left min(x+y), top-right max(x-y), bottom-left min(x-y),
            // bottom-right max(x+y).
            int[] corner = new int[4];
            int minSum = Integer.MAX_VALUE, maxSum = Integer.MIN_VALUE;
            int minDiff = Integer.MAX_VALUE, maxDiff = Integer.MIN_VALUE;
            int head = 0;
            int tail = 0;
            queue[tail++] = start;
            mask[start] = 2;
            while (head < tail) {
                int p = queue[head++];
                int x = p % w;
                int y = p / w;
                int sum = x + y;
                int diff = x - y;
                if (sum < minSum) { minSum = sum; corner[0] = p; }
                if (diff > maxDiff) { maxDiff = diff; corner[1] = p; }
                if (diff < minDiff) { minDiff = diff; corner[2] = p; }
                if (sum > maxSum) { maxSum = sum; corner[3] = p; }
                if (x > 0 && mask[p - 1] == 1) { mask[p - 1] = 2; queue[tail++] = p - 1; }
                if (x < w - 1 && mask[p + 1] == 1) { mask[p + 1] = 2; queue[tail++] = p + 1; }
                if (y > 0 && mask[p - w] == 1) { mask[p - w] = 2; queue[tail++] = p - w; }
                if (y < h - 1 && mask[p + w] == 1) { mask[p + w] = 2; queue[tail++] = p + w; }
            }
            if (tail > bestSize) {
                bestSize = tail;
                best = corner;
            }
        }
        // A region under 2% of the picture is not a page.
        if (best == null || bestSize < (long) w * h / 50) {
            return null;
        }
        // Pixel edges: the right-hand corners lie past their pixel's right side, the lower ones
        // past its bottom side.
        float[] points = new float[8];
        for (int i = 0; i < 4; i++) {
            points[i] = best[i] % w + (i == 1 || i == 3 ? 1 : 0);
            points[i + 4] = best[i] / w + (i >= 2 ? 1 : 0);
        }
        // Corners that collapse into a line or a point enclose no page.
        double area = Math.abs(cross(points, 0, 1, 3) + cross(points, 0, 3, 2));
        if (area < (double) w * h / 100) {
            return null;
        }
        return points;
    }

    /**
     * Warps the quadrilateral (x1, y1) top-left, (x2, y2) top-right, (x3, y3) bottom-left,
     * (x4, y4) bottom-right of the bitmap to an upright rectangle as wide as its longer horizontal
     * side and as high as its longer vertical side, sampling bilinearly.
     */
    public Bitmap getScannedBitmap(Bitmap bitmap, float x1, float y1, float x2, float y2,
                                   float x3, float y3, float x4, float y4) {
        int outW = (int) Math.round(Math.max(Math.hypot(x2 - x1, y2 - y1), Math.hypot(x4 - x3, y4 - y3)));
        int outH = (int) Math.round(Math.max(Math.hypot(x3 - x1, y3 - y1), Math.hypot(x4 - x2, y4 - y2)));
        outW = Math.max(outW, 1);
        outH = Math.max(outH, 1);
        // Homography from the output rectangle's corners to the source quadrilateral.
        double[] m = homography(
                new double[]{0, 0, outW, 0, 0, outH, outW, outH},
                new double[]{x1, y1, x2, y2, x3, y3, x4, y4});
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] src = new int[w * h];
        bitmap.getPixels(src, 0, w, 0, 0, w, h);
        int[] out = new int[outW * outH];
        for (int v = 0; v < outH; v++) {
            for (int u = 0; u < outW; u++) {
                double cu = u + 0.5;
                double cv = v + 0.5;
                double d = m[6] * cu + m[7] * cv + 1;
                double sx = (m[0] * cu + m[1] * cv + m[2]) / d - 0.5;
                double sy = (m[3] * cu + m[4] * cv + m[5]) / d - 0.5;
                out[v * outW + u] = sample(src, w, h, sx, sy);
            }
        }
        return Bitmap.createBitmap(out, outW, outH, Bitmap.Config.ARGB_8888);
    }

    /** Luminance (0.299 R + 0.587 G + 0.114 B) in every channel, alpha kept. */
    public Bitmap getGrayBitmap(Bitmap bitmap) {
        int[] px = pixels(bitmap);
        for (int i = 0; i < px.length; i++) {
            int c = px[i];
            int l = lum(c);
            px[i] = (c & 0xFF000000) | (l << 16) | (l << 8) | l;
        }
        return toBitmap(bitmap, px);
    }

    /** Black and white by the Otsu threshold of the picture's luminance. */
    public Bitmap getBWBitmap(Bitmap bitmap) {
        int[] px = pixels(bitmap);
        int threshold = otsu(luminance(px));
        for (int i = 0; i < px.length; i++) {
            int c = px[i];
            px[i] = (c & 0xFF000000) | (lum(c) > threshold ? 0xFFFFFF : 0);
        }
        return toBitmap(bitmap, px);
    }

    /**
     * Colour kept, contrast stretched per channel: the darkest 1% goes to black, and the paper
     * (the light side of the Otsu threshold, from its 20th percentile up) goes to white.
     */
    public Bitmap getMagicColorBitmap(Bitmap bitmap) {
        int[] px = pixels(bitmap);
        int[] lum = luminance(px);
        int threshold = otsu(lum);
        int[][] all = new int[3][256];
        int[][] paper = new int[3][256];
        int paperCount = 0;
        for (int i = 0; i < px.length; i++) {
            int c = px[i];
            boolean light = lum[i] > threshold;
            if (light) paperCount++;
            for (int ch = 0; ch < 3; ch++) {
                int value = (c >> (16 - 8 * ch)) & 0xFF;
                all[ch][value]++;
                if (light) paper[ch][value]++;
            }
        }
        int[][] table = new int[3][256];
        for (int ch = 0; ch < 3; ch++) {
            int low = percentile(all[ch], px.length, 0.01);
            int high = paperCount > 0 ? percentile(paper[ch], paperCount, 0.2) : 255;
            for (int v = 0; v < 256; v++) {
                if (high <= low) {
                    table[ch][v] = v;
                } else {
                    int s = (v - low) * 255 / (high - low);
                    table[ch][v] = Math.max(0, Math.min(255, s));
                }
            }
        }
        for (int i = 0; i < px.length; i++) {
            int c = px[i];
            int r = table[0][(c >> 16) & 0xFF];
            int g = table[1][(c >> 8) & 0xFF];
            int b = table[2][c & 0xFF];
            px[i] = (c & 0xFF000000) | (r << 16) | (g << 8) | b;
        }
        return toBitmap(bitmap, px);
    }

    /** Dark ink kept opaque in its colour; light paper (Otsu on luminance) made transparent. */
    public Bitmap getSignatureBitmap(Bitmap bitmap) {
        int[] px = pixels(bitmap);
        int threshold = otsu(luminance(px));
        for (int i = 0; i < px.length; i++) {
            int c = px[i];
            px[i] = lum(c) > threshold ? 0 : (c | 0xFF000000);
        }
        return toBitmap(bitmap, px);
    }

    private static int[] pixels(Bitmap bitmap) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] px = new int[w * h];
        bitmap.getPixels(px, 0, w, 0, 0, w, h);
        return px;
    }

    private static Bitmap toBitmap(Bitmap like, int[] px) {
        int w = like.getWidth();
        int h = like.getHeight();
        Bitmap out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        out.setPixels(px, 0, w, 0, 0, w, h);
        return out;
    }

    private static int lum(int c) {
        return (299 * ((c >> 16) & 0xFF) + 587 * ((c >> 8) & 0xFF) + 114 * (c & 0xFF)) / 1000;
    }

    private static int[] luminance(Bitmap bitmap) {
        return luminance(pixels(bitmap));
    }

    private static int[] luminance(int[] px) {
        int[] lum = new int[px.length];
        for (int i = 0; i < px.length; i++) {
            lum[i] = lum(px[i]);
        }
        return lum;
    }

    /** Otsu's threshold: values above it are the light class. */
    private static int otsu(int[] lum) {
        long[] hist = new long[256];
        for (int l : lum) hist[l]++;
        long total = lum.length;
        double sumAll = 0;
        for (int i = 0; i < 256; i++) sumAll += (double) i * hist[i];
        double sumDark = 0;
        long dark = 0;
        double bestVar = -1;
        int best = 127;
        for (int t = 0; t < 256; t++) {
            dark += hist[t];
            if (dark == 0) continue;
            long light = total - dark;
            if (light == 0) break;
            sumDark += (double) t * hist[t];
            double meanDark = sumDark / dark;
            double meanLight = (sumAll - sumDark) / light;
            double between = (double) dark * light * (meanDark - meanLight) * (meanDark - meanLight);
            if (between > bestVar) {
                bestVar = between;
                best = t;
            }
        }
        return best;
    }

    private static int percentile(int[] hist, int count, double fraction) {
        long target = (long) Math.floor(count * fraction);
        long seen = 0;
        for (int v = 0; v < 256; v++) {
            seen += hist[v];
            if (seen > target) return v;
        }
        return 255;
    }

    private static double cross(float[] p, int a, int b, int c) {
        return ((p[b] - p[a]) * (double) (p[c + 4] - p[a + 4]) - (p[c] - p[a]) * (double) (p[b + 4] - p[a + 4])) / 2;
    }

    /**
     * The 3x3 projective matrix (row-major, last entry 1, returned as its first eight entries)
     * taking the four points from[] onto to[] (x, y pairs).
     */
    private static double[] homography(double[] from, double[] to) {
        double[][] a = new double[8][9];
        for (int i = 0; i < 4; i++) {
            double x = from[2 * i], y = from[2 * i + 1];
            double u = to[2 * i], v = to[2 * i + 1];
            a[2 * i] = new double[]{x, y, 1, 0, 0, 0, -x * u, -y * u, u};
            a[2 * i + 1] = new double[]{0, 0, 0, x, y, 1, -x * v, -y * v, v};
        }
        // Gaussian elimination with partial pivoting.
        for (int col = 0; col < 8; col++) {
            int pivot = col;
            for (int r = col + 1; r < 8; r++) {
                if (Math.abs(a[r][col]) > Math.abs(a[pivot][col])) pivot = r;
            }
            double[] tmp = a[col]; a[col] = a[pivot]; a[pivot] = tmp;
            double p = a[col][col];
            if (Math.abs(p) < 1e-12) continue;
            for (int r = 0; r < 8; r++) {
                if (r == col) continue;
                double f = a[r][col] / p;
                if (f == 0) continue;
                for (int k = col; k < 9; k++) a[r][k] -= f * a[col][k];
            }
        }
        double[] m = new double[8];
        for (int i = 0; i < 8; i++) {
            m[i] = Math.abs(a[i][i]) < 1e-12 ? 0 : a[i][8] / a[i][i];
        }
        return m;
    }

    /** Bilinear sample at (x, y) in pixel-centre coordinates, edges clamped. */
    private static int sample(int[] src, int w, int h, double x, double y) {
        x = Math.max(0, Math.min(w - 1, x));
        y = Math.max(0, Math.min(h - 1, y));
        int x0 = (int) x;
        int y0 = (int) y;
        int x1 = Math.min(x0 + 1, w - 1);
        int y1 = Math.min(y0 + 1, h - 1);
        double fx = x - x0;
        double fy = y - y0;
        int c00 = src[y0 * w + x0], c10 = src[y0 * w + x1];
        int c01 = src[y1 * w + x0], c11 = src[y1 * w + x1];
        int out = 0;
        for (int shift = 0; shift < 32; shift += 8) {
            double top = ((c00 >>> shift) & 0xFF) * (1 - fx) + ((c10 >>> shift) & 0xFF) * fx;
            double bottom = ((c01 >>> shift) & 0xFF) * (1 - fx) + ((c11 >>> shift) & 0xFF) * fx;
            int v = (int) Math.round(top * (1 - fy) + bottom * fy);
            out |= Math.max(0, Math.min(255, v)) << shift;
        }
        return out;
    }
}

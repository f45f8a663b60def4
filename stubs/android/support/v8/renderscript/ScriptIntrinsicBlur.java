/*
 * Stand-in for android.support.v8.renderscript.ScriptIntrinsicBlur (see RenderScript.java): blurs
 * the input's pixels into the output with a box of the given radius, across and then down, each
 * channel on its own.
 */
package android.support.v8.renderscript;

/**
 * Equal weights here, where the library's intrinsic applies a Gaussian, so blurred pixels differ
 * in value from a device's.
 */
public class ScriptIntrinsicBlur {

    private Allocation input;
    private float radius = 5f;

    public static ScriptIntrinsicBlur create(RenderScript rs, Element element) {
        return new ScriptIntrinsicBlur();
    }

    public void setInput(Allocation input) {
        this.input = input;
    }

    public void setRadius(float radius) {
        // Takes any radius, unlike the library, which throws for one outside 0 exclusive to 25.
        this.radius = radius;
    }

    public void forEach(Allocation output) {
        int[] across = new int[input.pixels.length];
        blur(input.pixels, across, input.width, input.height, 1, 0);
        blur(across, output.pixels, input.width, input.height, 0, 1);
    }

    private void blur(int[] from, int[] to, int width, int height, int dx, int dy) {
        int r = Math.round(radius);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int a = 0, red = 0, green = 0, blue = 0, n = 0;
                for (int k = -r; k <= r; k++) {
                    int sx = x + k * dx, sy = y + k * dy;
                    if (sx < 0 || sy < 0 || sx >= width || sy >= height) {
                        continue;
                    }
                    int color = from[sy * width + sx];
                    a += color >>> 24;
                    red += (color >> 16) & 0xff;
                    green += (color >> 8) & 0xff;
                    blue += color & 0xff;
                    n++;
                }
                to[y * width + x] = (a / n) << 24 | (red / n) << 16 | (green / n) << 8 | blue / n;
            }
        }
    }
}

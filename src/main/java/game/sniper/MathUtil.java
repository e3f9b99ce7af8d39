package game.sniper;

import java.util.Random;

import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Transform;

/**
 * Maths shared by the game: random numbers, linear interpolation, matrices and the projection of
 * world points onto the 240x224 play area.
 */
public final class MathUtil
{
    private static final Random random = new Random();

    /**
     * Inclusive at both ends. With min > max the result lies between the two.
     */
    public static int randomInt(int min, int max)
    {
        return min + (int) (random.nextFloat() * (max - min + 1));
    }

    /**
     * a + (b - a) * t, truncated, with no clamping of t.
     */
    public static int lerp(int a, int b, float t)
    {
        return (int) (a + (b - a) * t);
    }

    public static float lerp(float a, float b, float t)
    {
        return a + (b - a) * t;
    }

    public static double sqrt(int value)
    {
        return Math.sqrt(value);
    }

    /**
     * Row-major product of an aRows x aCols matrix and a bRows x bCols one.
     */
    public static float[] multiplyMatrices(float[] a, float[] b, int aRows, int aCols, int bRows, int bCols)
    {
        float[] result = new float[aRows * bCols];
        for (int i = 0; i < aRows; i++)
        {
            for (int j = 0; j < bCols; j++)
            {
                float sum = 0.0F;
                for (int k = 0; k < aCols; k++)
                {
                    sum += a[i * aCols + k] * b[k * bCols + j];
                }
                result[i * bCols + j] = sum;
            }
        }
        return result;
    }

    /**
     * The world point {x, y, z, 1} in play-area pixels {x, y}, origin top left: into camera space
     * through the inverse of view (the camera's camera-to-world transform), then through the
     * camera's projection.
     */
    public static int[] project(float[] point, Camera camera, Transform view)
    {
        float[] p = { point[0], point[1], point[2], point[3] };
        Transform toCamera = new Transform(view);
        toCamera.invert();
        toCamera.transform(p);
        Transform projection = new Transform();
        camera.getProjection(projection);
        projection.transform(p);
        return new int[] { (int) ((p[0] / p[3] + 1.0F) * 120.0F), (int) ((1.0F - p[1] / p[3]) * 112.0F) };
    }
}

package game.sniper;

/**
 * CORDIC routines working in degrees. angles[i] is atan(2^-i): 45, 26.565, 14.036 and so on, for
 * the 21 steps that rotate() runs.
 */
public final class CordicMath {

    public static final double angles[];

    // CORDIC iterations over (x, y, angle); angles are in degrees.
    private static final void rotate(double ad[], double d)
    {
        // A target d >= 0 steers y toward d, and d < 0 steers the angle toward zero. x and y grow
        // by the gain, about 1.6468, but the angle does not.
        double d1 = 1.0D;
        double d2 = ad[0];
        double d3 = ad[1];
        double d4 = ad[2];
        for(int i = 0; i < 21; i++)
        {
            double d5;
            double d6;
            double d7;
            if(d >= 0.0D && d3 < d || d < 0.0D && d4 >= 0.0D)
            {
                d5 = d2 - d1 * d3;
                d6 = d3 + d1 * d2;
                d7 = d4 - angles[i];
            } else
            {
                d5 = d2 + d1 * d3;
                d6 = d3 - d1 * d2;
                d7 = d4 + angles[i];
            }
            d1 /= 2D;
            d2 = d5;
            d3 = d6;
            d4 = d7;
        }

        ad[0] = d2;
        ad[1] = d3;
        ad[2] = d4;
    }

    /**
     * Rotating (1, 0) by a net angle near zero leaves x at the gain, about 1.6468.
     */
    private static final double cordicGain()
    {
        double ad[] = new double[3];
        ad[0] = 1.0D;
        ad[1] = 0.0D;
        ad[2] = 0.0D;
        rotate(ad, -1D);
        return ad[0];
    }

    /**
     * Steering (1, d) to y = 0 returns atan(d) in degrees. For example, d = 1 gives about 45.
     */
    public static final double arcsin(double d)
    {
        double ad[] = new double[3];
        ad[0] = 1.0D;
        ad[1] = d;
        ad[2] = 0.0D;
        rotate(ad, 0.0D);
        return ad[2];
    }

    static
    {
        double ad[] = new double[21];
        ad[0] = 45D;
        ad[1] = 26.56505D;
        ad[2] = 14.03624D;
        ad[3] = 7.125016D;
        ad[4] = 3.576334D;
        ad[5] = 1.789911D;
        ad[6] = 0.8951737D;
        ad[7] = 0.4476142D;
        ad[8] = 0.2238105D;
        ad[9] = 0.1119057D;
        ad[10] = 0.05595289D;
        ad[11] = 0.02797645D;
        ad[12] = 0.01398823D;
        ad[13] = 0.006994114D;
        ad[14] = 0.003497057D;
        ad[15] = 0.001748528D;
        ad[16] = 0.0008742642D;
        ad[17] = 0.0004371321D;
        ad[18] = 0.0002185661D;
        ad[19] = 0.0001092830D;
        ad[20] = 5.464151e-005D;
        angles = ad;        
        cordicGain();
    }
}

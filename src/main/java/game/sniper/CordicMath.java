package game.sniper;

/**
 * CORDIC routines working in degrees. angles[i] is atan(2^-i): 45, 26.565, 14.036 and so on, for
 * the 21 steps that rotate() runs.
 */
public final class CordicMath {

    public static final double angles[];

    // CORDIC iterations over (x, y, angle); angles are in degrees.
    private static final void rotate(double state[], double target)
    {
        // target >= 0 steers y toward it, and target < 0 steers the angle toward zero. x and y grow
        // by the gain, about 1.6468, but the angle does not.
        double step = 1.0D;
        double x = state[0];
        double y = state[1];
        double angle = state[2];
        for(int i = 0; i < 21; i++)
        {
            double nextX;
            double nextY;
            double nextAngle;
            if(target >= 0.0D && y < target || target < 0.0D && angle >= 0.0D)
            {
                nextX = x - step * y;
                nextY = y + step * x;
                nextAngle = angle - angles[i];
            } else
            {
                nextX = x + step * y;
                nextY = y - step * x;
                nextAngle = angle + angles[i];
            }
            step /= 2D;
            x = nextX;
            y = nextY;
            angle = nextAngle;
        }

        state[0] = x;
        state[1] = y;
        state[2] = angle;
    }

    /**
     * Rotating (1, 0) by a net angle near zero leaves x at the gain, about 1.6468.
     */
    private static final double cordicGain()
    {
        double state[] = new double[3];
        state[0] = 1.0D;
        state[1] = 0.0D;
        state[2] = 0.0D;
        rotate(state, -1D);
        return state[0];
    }

    /**
     * Steering (1, ratio) to y = 0 returns atan(ratio) in degrees. For example, 1 gives about 45.
     */
    public static final double arctan(double ratio)
    {
        double state[] = new double[3];
        state[0] = 1.0D;
        state[1] = ratio;
        state[2] = 0.0D;
        rotate(state, 0.0D);
        return state[2];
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
    }
}

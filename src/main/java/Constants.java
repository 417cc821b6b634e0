// Constants.java — tuning constants in 12-bit fixed point,
// computed at class-init time by the static initialiser methods.
public interface Constants {

    // ---- base 12-bit fixed-point values ----

    // 1.0 in fixed point
    public static final int unit = computeUnit();

    // 1.0 in fixed point
    public static final int unitAlt = computeUnitAlt();

    // short integer scale value
    public static final short shortScale = computeShortScale();

    // ---- region multipliers (values in [0..1] range) ----

    float[] regionA = new float[]{0.41F, 0.4F, 0.41F, 0.41F};
    float[] regionB = new float[]{0.6F, 0.58F, 0.6F, 0.58F};
    float[] regionC = new float[]{0.41F, 0.48F, 0.65F, 0.41F};
    float[] regionD = new float[]{0.57F, 0.57F, 0.57F, 0.64F};
    float[] regionE = new float[]{0.5F, 0.6F, 0.74F, 0.41F};
    float[] regionF = new float[]{0.83F, 0.74F, 0.93F, 0.69F};

    // ---- 12-bit fixed-point factors ----

    // mid-range factor
    public static final int factorMid = computeFactorMid();

    // negative factor
    public static final int factorNeg = computeFactorNeg();

    // small factor
    public static final int factorSmall = computeFactorSmall();

    // large factor
    public static final int factorLarge = computeFactorLarge();

    // ---- sizing constants ----

    // large scale value
    public static final int scaleBig = computeScaleBig();

    // mid-range scale value
    public static final int scaleMid = computeScaleMid();

    // offset A
    public static final int offsetA = computeOffsetA();

    // offset B
    public static final int offsetB = computeOffsetB();

    // computation methods — each converts a raw value to 12-bit fixed point

    // 1.0 in fixed point
    static int computeUnit() {
        float rawScale = 1.0F;
        // The cast truncates toward zero: 1.0 * 4096 gives 4096.
        return (int) (rawScale * 4096.0F);
    }

    // 1.0 in fixed point
    static int computeUnitAlt() {
        float rawScale = 1.0F;
        return (int) (rawScale * 4096.0F);
    }

    // short integer scale
    static short computeShortScale() {
        // Fields initialise in declaration order, so unit (4096) must stay declared above every
        // field that reads it; placed below them it would still read 0. Here (3000 * 4096) >> 12 =
        // 3000, well inside short range.
        return (short) ((3000 * unit) >> 12);
    }

    // mid-range factor
    static int computeFactorMid() {
        float mult = 0.51F;
        // 0.51 * 4096 = 2088.96, truncated to 2088 rather than rounded.
        return (int) (mult * 4096.0F);
    }

    // negative factor
    static int computeFactorNeg() {
        float mult = -0.21F;
        // Truncation toward zero turns -860.16 into -860, so negative values also lose magnitude.
        return (int) (mult * 4096.0F);
    }

    // small factor
    static int computeFactorSmall() {
        float mult = 0.2F;
        // 0.2 * 4096 = 819.2, stored as 819.
        return (int) (mult * 4096.0F);
    }

    // large factor
    static int computeFactorLarge() {
        float mult = 0.65F;
        // 0.65 * 4096 = 2662.4, stored as 2662.
        return (int) (mult * 4096.0F);
    }

    // large scale value
    static int computeScaleBig() {
        float mult = 3.5F;
        // 3.5 * 4096 = 14336; values above 1.0 fit easily in int.
        return (int) (mult * 4096.0F);
    }

    // mid-range scale value
    static int computeScaleMid() {
        // Multiply, then shift back by 12: (1000 * 4096) >> 12 = 1000, a plain integer rather than
        // fixed point.
        return (1000 * unit) >> 12;
    }

    // offset A
    static int computeOffsetA() {
        int rawVal = unit;
        int themeOff = 4000;
        // (4000 * 4096) >> 12 = 4000; the product stays inside int range only while themeOff *
        // unit < 2^31.
        return (themeOff * rawVal) >> 12;
    }

    // offset B
    static int computeOffsetB() {
        int rawVal = unit;
        int themeOff = 4000;
        // Same computation as computeOffsetA, so offsetB equals offsetA (4000).
        return (themeOff * rawVal) >> 12;
    }
}

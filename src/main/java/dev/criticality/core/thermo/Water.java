/*
 * Computes water and steam properties on and near the saturation line. saturationTemperature and
 * saturationPressure solve the saturation equation in each direction. Enthalpy and entropy come
 * from two private Gibbs-function evaluators, liquid and steam, each returning {enthalpy,
 * entropy}. The saturated-line getters clamp their temperature, find its saturation pressure and
 * then evaluate the matching phase; isentropicEnthalpy combines both phases at one pressure. Every
 * method is static and keeps no state, so calls may come in any order.
 */
package dev.criticality.core.thermo;

/** Properties of water on its saturation line, from the IAPWS-IF97 region 4 equations (273.15 K to 647.096 K). */
public final class Water {
    private Water() {}

    private static final double CRITICAL_TEMPERATURE = 647.096;
    private static final double CRITICAL_PRESSURE = 22.064e6;

    private static final double[] N = {
            0.11670521452767e4, -0.72421316703206e6, -0.17073846940092e2, 0.12020824702470e5,
            -0.32325550322333e7, 0.14915108613530e2, -0.48232657361591e4, 0.40511340542057e6,
            -0.23855557567849, 0.65017534844798e3};

    /** Boiling temperature (K) at a pressure (Pa). */
    public static double saturationTemperature(double pressure) {
        // The pressure is held between 611.2 Pa and the critical pressure, so a pressure outside
        // that range gets the temperature of the nearer bound. It is then converted to MPa, and
        // beta is its fourth root.
        double p = Math.min(Math.max(pressure, 611.2), CRITICAL_PRESSURE) / 1e6;
        double beta = Math.pow(p, 0.25);
        double e = beta * beta + N[2] * beta + N[5];
        double f = N[0] * beta * beta + N[3] * beta + N[6];
        double g = N[1] * beta * beta + N[4] * beta + N[7];
        // d is a root of e·x² + f·x + g = 0, written as 2g/(−f − √(f² − 4eg)).
        double d = 2 * g / (-f - Math.sqrt(f * f - 4 * e * g));
        // Solves T + N[8]/(T − N[9]) = d for T, which rearranges to T² − (N[9] + d)·T + (N[8] +
        // N[9]·d) = 0, and takes the smaller root.
        return (N[9] + d - Math.sqrt((N[9] + d) * (N[9] + d) - 4 * (N[8] + N[9] * d))) / 2;
    }

    /** Vapour pressure (Pa) at a temperature (K). */
    public static double saturationPressure(double temperature) {
        // A temperature outside 273.16 K to the critical temperature gets the pressure of the
        // nearer bound.
        double t = Math.min(Math.max(temperature, 273.16), CRITICAL_TEMPERATURE);
        double theta = t + N[8] / (t - N[9]);
        double a = theta * theta + N[0] * theta + N[1];
        double b = N[2] * theta * theta + N[3] * theta + N[4];
        double c = N[5] * theta * theta + N[6] * theta + N[7];
        // x is a root of a·x² + b·x + c = 0 and is the fourth root of the pressure in MPa, so
        // x⁴·1e6 gives pascals.
        double x = 2 * c / (-b + Math.sqrt(b * b - 4 * a * c));
        return x * x * x * x * 1e6;
    }

    // ---- Enthalpy and entropy (IAPWS-IF97 regions 1 and 2), J/kg and J/(kg K) -------------

    /** Specific enthalpy of liquid water at a temperature (K), taken on the saturation line. */
    public static double liquidEnthalpy(double temperature) {
        // saturated caps the temperature at 623.15 K, below the critical temperature that
        // saturationPressure allows.
        double t = saturated(temperature);
        return liquid(saturationPressure(t), t)[0];
    }

    /** Specific enthalpy of saturated steam at a temperature (K). */
    public static double vapourEnthalpy(double temperature) {
        double t = saturated(temperature);
        return steam(saturationPressure(t), t)[0];
    }

    /**
     * Entropy of saturated steam, J/(kg K), with the same temperature clamp as vapourEnthalpy.
     */
    public static double vapourEntropy(double temperature) {
        double t = saturated(temperature);
        return steam(saturationPressure(t), t)[1];
    }

    /** Heat that boils a kilogram at a temperature (K). */
    public static double latentHeat(double temperature) {
        // Both enthalpies use the same clamped temperature, so above 623.15 K this returns the
        // value at 623.15 K.
        return vapourEnthalpy(temperature) - liquidEnthalpy(temperature);
    }

    /** Specific enthalpy of steam at a pressure (Pa) and a temperature (K) at or above saturation. */
    public static double steamEnthalpy(double pressure, double temperature) {
        // A temperature below saturation is raised to it, so steam is never evaluated colder than
        // its saturation point at this pressure.
        return steam(pressure, Math.max(temperature, saturationTemperature(pressure)))[0];
    }

    /**
     * Same saturation clamp as steamEnthalpy, returning entropy instead.
     */
    public static double steamEntropy(double pressure, double temperature) {
        return steam(pressure, Math.max(temperature, saturationTemperature(pressure)))[1];
    }

    /**
     * Specific enthalpy at a pressure (Pa) of water with the given entropy: wet steam below the
     * saturated-vapour entropy, superheated steam above it. The end of an ideal expansion.
     */
    public static double isentropicEnthalpy(double entropy, double pressure) {
        double ts = saturationTemperature(pressure);
        double[] f = liquid(pressure, ts);
        double[] g = steam(pressure, ts);
        if (entropy <= g[1]) {
            // x is the steam quality, found by placing the entropy between the liquid and vapour
            // entropies. An entropy halfway between them gives x = 0.5 and an enthalpy midway
            // between f[0] and g[0]. An entropy below the liquid's is clamped to x = 0, giving
            // saturated liquid.
            double x = Math.max(0, (entropy - f[1]) / (g[1] - f[1]));
            return f[0] + x * (g[0] - f[0]);
        }
        // Superheated: entropy rises with temperature, so bisect between saturation and 1073 K.
        double lo = ts;
        double hi = 1073.15;
        // 40 halvings shrink a span of at most about 800 K to under a nanokelvin. If the entropy
        // exceeds the steam entropy at 1073.15 K, lo climbs to hi and the enthalpy there is
        // returned.
        for (int i = 0; i < 40; i++) {
            double mid = 0.5 * (lo + hi);
            if (steam(pressure, mid)[1] < entropy) lo = mid; else hi = mid;
        }
        return steam(pressure, 0.5 * (lo + hi))[0];
    }

    private static double saturated(double temperature) {
        return Math.min(Math.max(temperature, 273.16), 623.15);
    }

    /**
     * Scales the dimensionless Gibbs derivatives to J/(kg K); multiplied by temperature, it gives
     * J/kg.
     */
    private static final double R = 461.526;

    /**
     * I1, J1 and N1 line up by index. Term i is N1[i]·(7.1 − pi)^I1[i]·(tau − 1.222)^J1[i], and
     * the loop runs over N1.length, so I1 and J1 must be at least as long.
     */
    private static final int[] I1 = {0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 1, 1, 2, 2, 2, 2, 2, 3, 3, 3, 4, 4, 4, 5,
            8, 8, 21, 23, 29, 30, 31, 32};
    private static final int[] J1 = {-2, -1, 0, 1, 2, 3, 4, 5, -9, -7, -1, 0, 1, 3, -3, 0, 1, 3, 17, -4, 0, 6, -5, -2,
            10, -8, -11, -6, -29, -31, -38, -39, -40, -41};
    private static final double[] N1 = {0.14632971213167, -0.84548187169114, -0.37563603672040e1,
            0.33855169168385e1, -0.95791963387872, 0.15772038513228, -0.16616417199501e-1, 0.81214629983568e-3,
            0.28319080123804e-3, -0.60706301565874e-3, -0.18990068218419e-1, -0.32529748770505e-1,
            -0.21841717175414e-1, -0.52838357969930e-4, -0.47184321073267e-3, -0.30001780793026e-3,
            0.47661393906987e-4, -0.44141845330846e-5, -0.72694996297594e-15, -0.31679644845054e-4,
            -0.28270797985312e-5, -0.85205128120103e-9, -0.22425281908000e-5, -0.65171222895601e-6,
            -0.14341729937924e-12, -0.40516996860117e-6, -0.12734301741641e-8, -0.17424871230634e-9,
            -0.68762131295531e-18, 0.14478307828521e-19, 0.26335781662795e-22, -0.11947622640071e-22,
            0.18228094581404e-23, -0.93537087292458e-25};

    /**
     * Ideal-gas part of the steam function: each term adds N0[i]·tau^J0[i] to g.
     */
    private static final int[] J0 = {0, 1, -5, -4, -3, -2, -1, 2, 3};
    private static final double[] N0 = {-0.96927686500217e1, 0.10086655968018e2, -0.56087911283020e-2,
            0.71452738081455e-1, -0.40710498223928, 0.14240819171444e1, -0.43839511319450e1, -0.28408632460772,
            0.21268463753307e-1};
    /**
     * Residual part of the steam function: term i is N2[i]·pi^I2[i]·(tau − 0.5)^J2[i], with all
     * three arrays aligned by index.
     */
    private static final int[] I2 = {1, 1, 1, 1, 1, 2, 2, 2, 2, 2, 3, 3, 3, 3, 3, 4, 4, 4, 5, 6, 6, 6, 7, 7, 7, 8, 8, 9,
            10, 10, 10, 16, 16, 18, 20, 20, 20, 21, 22, 23, 24, 24, 24};
    private static final int[] J2 = {0, 1, 2, 3, 6, 1, 2, 4, 7, 36, 0, 1, 3, 6, 35, 1, 2, 3, 7, 3, 16, 35, 0, 11, 25, 8,
            36, 13, 4, 10, 14, 29, 50, 57, 20, 35, 48, 21, 53, 39, 26, 40, 58};
    private static final double[] N2 = {-0.17731742473213e-2, -0.17834862292358e-1, -0.45996013696365e-1,
            -0.57581259083432e-1, -0.50325278727930e-1, -0.33032641670203e-4, -0.18948987516315e-3,
            -0.39392777243355e-2, -0.43797295650573e-1, -0.26674547914087e-4, 0.20481737692309e-7,
            0.43870667284435e-6, -0.32277677238570e-4, -0.15033924542148e-2, -0.40668253562649e-1,
            -0.78847309559367e-9, 0.12790717852285e-7, 0.48225372718507e-6, 0.22922076337661e-5,
            -0.16714766451061e-10, -0.21171472321355e-2, -0.23895741934104e2, -0.59059564324270e-17,
            -0.12621808899101e-5, -0.38946842435739e-1, 0.11256211360459e-10, -0.82311340897998e1,
            0.19809712802088e-7, 0.10406965210174e-18, -0.10234747095929e-12, -0.10018179379511e-8,
            -0.80882908646985e-10, 0.10693031879409, -0.33662250574171, 0.89185845355421e-24,
            0.30629316876232e-12, -0.42002467698208e-5, -0.59056029685639e-25, 0.37826947613457e-5,
            -0.12768608934681e-14, 0.73087610595061e-28, 0.55414715350778e-16, -0.94369707241210e-6};

    /** Region 1 (liquid) Gibbs function: {enthalpy, entropy} at a pressure (Pa) and temperature (K). */
    private static double[] liquid(double pressure, double temperature) {
        double pi = pressure / 16.53e6;
        double tau = 1386 / temperature;
        double g = 0;
        double gt = 0;
        // Sums the Gibbs function g and its derivative by tau, gt, term by term. Enthalpy is
        // R·T·tau·gt and entropy is R·(tau·gt − g).
        for (int i = 0; i < N1.length; i++) {
            double a = N1[i] * Math.pow(7.1 - pi, I1[i]);
            g += a * Math.pow(tau - 1.222, J1[i]);
            // Power rule on each term: the derivative of (tau − 1.222)^J is J·(tau − 1.222)^(J −
            // 1).
            gt += a * J1[i] * Math.pow(tau - 1.222, J1[i] - 1);
        }
        return new double[] {R * temperature * tau * gt, R * (tau * gt - g)};
    }

    /** Region 2 (steam) Gibbs function: {enthalpy, entropy} at a pressure (Pa) and temperature (K). */
    private static double[] steam(double pressure, double temperature) {
        double pi = pressure / 1e6;
        double tau = 540 / temperature;
        // ln(pi) has no tau dependence, so gt starts at zero. A pressure of zero makes this
        // −infinity.
        double g = Math.log(pi);
        double gt = 0;
        for (int i = 0; i < N0.length; i++) {
            g += N0[i] * Math.pow(tau, J0[i]);
            gt += N0[i] * J0[i] * Math.pow(tau, J0[i] - 1);
        }
        for (int i = 0; i < N2.length; i++) {
            double a = N2[i] * Math.pow(pi, I2[i]);
            g += a * Math.pow(tau - 0.5, J2[i]);
            gt += a * J2[i] * Math.pow(tau - 0.5, J2[i] - 1);
        }
        return new double[] {R * temperature * tau * gt, R * (tau * gt - g)};
    }
}

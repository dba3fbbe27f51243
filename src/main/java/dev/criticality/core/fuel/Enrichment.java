package dev.criticality.core.fuel;

/**
 * Isotope enrichment in an ideal cascade, with assays as fractions of U-235: the mass balance
 * gives the feed per unit of product, the separative-work value function the work, and the
 * abundance ratio each stage gains the number of stages.
 */
public final class Enrichment {
    private Enrichment() {}

    /** Factor by which one stage raises the abundance ratio x / (1 - x). */
    private static final double STAGE_SEPARATION = 1.2;

    /** Whether the assays make sense: tails below feed below product, all between 0 and 1. */
    public static boolean valid(double feed, double product, double tails) {
        return 0 < tails && tails < feed && feed < product && product < 1;
    }

    /** Stages of an ideal cascade: the enriching section from feed to product and the stripping section from feed to tails. */
    public static int stagesNeeded(double feed, double product, double tails) {
        // Callers must pass valid() assays. Otherwise the logs take zero or negative ratios.
        double step = Math.log(STAGE_SEPARATION);
        // Each stage multiplies the ratio by 1.2. Example: feed 0.00711 has ratio 0.00716 and
        // product 0.05 has ratio 0.0526. ln 7.35 / ln 1.2 = 10.9, which rounds up to 11 enriching
        // stages.
        return (int) Math.ceil(Math.log(ratio(product) / ratio(feed)) / step)
                + (int) Math.ceil(Math.log(ratio(feed) / ratio(tails)) / step);
    }

    /** Separative work per unit of product (kg-SWU per kg). */
    public static double workPerProduct(double feed, double product, double tails) {
        double f = feedPerProduct(feed, product, tails);
        // Product and tails leave, and feed enters, so the feed's value is subtracted.
        return value(product) + (f - 1) * value(tails) - f * value(feed);
    }

    /** Feed per unit of product. */
    public static double feedPerProduct(double feed, double product, double tails) {
        // Example: product 0.05, feed 0.00711 and tails 0.0025 give 0.0475 / 0.00461, about 10.3
        // kg of feed per kg of product.
        return (product - tails) / (feed - tails);
    }

    private static double ratio(double x) {
        return x / (1 - x);
    }

    /** The value function V(x) = (2x - 1) ln(x / (1 - x)). */
    private static double value(double x) {
        return (2 * x - 1) * Math.log(ratio(x));
    }
}

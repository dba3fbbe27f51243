package dev.criticality.core.transfer;

/** Shared round-robin distribution core. */
public final class Distribution {

    private Distribution() {}

    /**
     * Split {@code available} across consumers with the {@code demands} (cumulative water-filling: each is
     * topped up level by level until either the supply or a consumer's demand runs out).
     *
     * @param start rotation cursor for the remainder that can't be split evenly
     */
    public static long[] split(long available, long[] demands, int start) {
        // Grants never exceed a consumer's demand, and their sum never exceeds available; leftover
        // supply stays ungranted.
        int n = demands.length;
        long[] granted = new long[n];
        if (n == 0 || available <= 0) return granted;
        boolean[] done = new boolean[n];
        long remaining = available;
        int active = 0;
        for (int i = 0; i < n; i++) {
            // Zero or negative demands are finished from the start and always receive nothing.
            if (demands[i] <= 0) done[i] = true; else active++;
        }
        while (active > 0 && remaining > 0) {
            // Example: 10 units over demands {2, 8, 8}: share 3 gives {2, 3, 3}, then 3 left over
            // two active gives share 1 each, {2, 4, 4}, then 1 left goes to the rotation.
            long share = remaining / active;
            // Once share is zero the rotating pass spends every remaining unit, since remaining is
            // below active and each active consumer can take at least one.
            if (share == 0) {
                // fewer left than active: hand out the final remainder one unit at a time, rotating
                for (int k = 0; k < n && remaining > 0; k++) {
                    // floorMod keeps a negative or oversized start in range, so callers can pass
                    // any cursor.
                    int i = Math.floorMod(start + k, n);
                    if (done[i]) continue;
                    granted[i]++;
                    remaining--;
                    if (granted[i] >= demands[i]) {
                        done[i] = true;
                        active--;
                    }
                }
                break;
            }
            // Recounted each pass because consumers whose demand is met drop out and their unused
            // share flows to the rest next round.
            active = 0;
            for (int i = 0; i < n; i++) {
                if (done[i]) continue;
                long give = Math.min(share, demands[i] - granted[i]);
                granted[i] += give;
                remaining -= give;
                if (granted[i] >= demands[i]) done[i] = true; else active++;
            }
        }
        return granted;
    }
}

package dev.criticality.core.neutronics;

import dev.criticality.core.MathUtil;

/**
 * One bank of control rods or drums, moved together. Insertion runs from 0 (out) to 1 (in). A rod's
 * worth follows the usual S-curve; a drum turns its absorber in on a cosine. Graphite followers,
 * where a design has them, add reactivity over the first part of the stroke.
 */
public final class ControlRodBank {

    private final double worth;
    private final boolean drum;
    private final double displacerWorth;
    private final double displacerTravel;

    /**
     * A new bank starts fully inserted and is held there.
     */
    private double insertion = 1.0;
    private double target = 1.0;
    private boolean scrammed;
    private boolean stuck;

    public ControlRodBank(double worth, boolean drum, double displacerWorth, double displacerTravel) {
        this.worth = worth;
        this.drum = drum;
        this.displacerWorth = displacerWorth;
        this.displacerTravel = displacerTravel;
    }

    public double insertion() {
        return insertion;
    }

    public double target() {
        return target;
    }

    /** Sets where the bank is driven to; a scrammed bank goes in whatever it is asked. */
    public void setTarget(double target) {
        // While scrammed, requests are dropped, not stored, so the target stays at 1 until
        // release().
        if (!scrammed) this.target = MathUtil.clamp(target, 0, 1);
    }

    /** Puts the bank straight at a position, without travel, and sets its flags. */
    public void setState(double insertion, double target, boolean scrammed, boolean stuck) {
        this.insertion = MathUtil.clamp(insertion, 0, 1);
        this.target = MathUtil.clamp(target, 0, 1);
        this.scrammed = scrammed;
        this.stuck = stuck;
    }

    public boolean scrammed() {
        return scrammed;
    }

    /** Whether the bank is jammed where it is. */
    public boolean stuck() {
        return stuck;
    }

    /** Drops the bank in at scram speed. */
    public void scram() {
        scrammed = true;
        target = 1.0;
    }

    /** Releases a scrammed bank where it stands. */
    public void release() {
        // Scram overwrote the old target, so the bank holds where it stands. Without this line it
        // would keep driving in.
        if (scrammed) target = insertion;
        scrammed = false;
    }

    /** Moves towards the target for {@code dt} seconds; returns the distance travelled. */
    public double step(double dt, double driveSpeed, double scramSpeed) {
        // A stuck bank keeps its target and resumes towards it once unstuck.
        if (stuck) return 0.0;
        double speed = scrammed ? scramSpeed : driveSpeed;
        double before = insertion;
        double step = speed * dt;
        // Clamped to the target, so a large dt never overshoots.
        insertion = insertion < target ? Math.min(target, insertion + step) : Math.max(target, insertion - step);
        return Math.abs(insertion - before);
    }

    /** The reactivity the bank takes out when fully inserted (positive). */
    public double worth() {
        return worth;
    }

    /** The bank's reactivity at its present insertion (negative when in). */
    public double reactivity() {
        double x = insertion;
        // Both curves run from 0 at out to 1 at in and reach 0.5 at half insertion. The rod curve
        // is flat at the ends: at 0.25 it gives 0.25 - 1/(2π), about 0.09.
        double absorbed = drum ? (1.0 - Math.cos(Math.PI * x)) / 2.0 : x - Math.sin(2.0 * Math.PI * x) / (2.0 * Math.PI);
        return -worth * absorbed + displacer(x);
    }

    /** Reactivity taken out per unit of further insertion, at an insertion. */
    public double differentialWorth(double x) {
        x = MathUtil.clamp(x, 0, 1);
        // These are the derivatives of the absorbed curves in reactivity(), times worth.
        double slope = drum ? worth * Math.PI / 2.0 * Math.sin(Math.PI * x) : worth * (1.0 - Math.cos(2.0 * Math.PI * x));
        if (displacerWorth != 0 && displacerTravel > 0 && x < displacerTravel) {
            // The derivative of displacer() is subtracted, because the followers add reactivity
            // while worth counts what is taken out.
            slope -= displacerWorth * Math.PI / displacerTravel * Math.cos(Math.PI * x / displacerTravel);
        }
        return slope;
    }

    /** The graphite followers' reactivity: it rises and falls again over the first part of the stroke. */
    private double displacer(double x) {
        // The follower term is 0 at both ends of its travel, so reactivity has no jump at
        // displacerTravel.
        if (displacerWorth == 0 || displacerTravel <= 0 || x >= displacerTravel) return 0.0;
        return displacerWorth * Math.sin(Math.PI * x / displacerTravel);
    }
}

/*
 * Holds an immutable set of seven float parameters for a like animation: an icon scale that
 * expands to a peak and then settles, and a pulse that starts at a given scale and opacity and
 * grows to an end scale over its own duration. It behaves as a value type. Equals, hashCode and
 * toString each read every field, so two specs built from the same numbers compare equal and hash
 * alike.
 */
package com.miravik.kuikly.shared.components.artwork;

final class ArtworkLikeAnimationSpec {
    /**
     * Peak multiplier for the icon scale; this class applies no range check to it or to any other
     * field.
     */
    private final float iconPeakScale;
    /**
     * Both icon phase durations are in seconds, per their suffix, and zero or negative values are
     * stored as given.
     */
    private final float iconExpandDurationSec;
    private final float iconSettleDurationSec;
    /**
     * The pulse starts at this scale and opacity; pulseEndScale and pulseDurationSec describe
     * where it ends and how long it takes.
     */
    private final float pulseStartScale;
    private final float pulseStartOpacity;
    private final float pulseEndScale;
    private final float pulseDurationSec;

    /**
     * Stores each argument unchanged, with no validation or clamping, so the caller owns the
     * sanity of every number.
     */
    public ArtworkLikeAnimationSpec(float iconPeakScale, float iconExpandDurationSec, float iconSettleDurationSec,
            float pulseStartScale, float pulseStartOpacity, float pulseEndScale, float pulseDurationSec) {
        this.iconPeakScale = iconPeakScale;
        this.iconExpandDurationSec = iconExpandDurationSec;
        this.iconSettleDurationSec = iconSettleDurationSec;
        this.pulseStartScale = pulseStartScale;
        this.pulseStartOpacity = pulseStartOpacity;
        this.pulseEndScale = pulseEndScale;
        this.pulseDurationSec = pulseDurationSec;
    }

    public final float getIconPeakScale() {
        return this.iconPeakScale;
    }

    public final float getIconExpandDurationSec() {
        return this.iconExpandDurationSec;
    }

    public final float getIconSettleDurationSec() {
        return this.iconSettleDurationSec;
    }

    public final float getPulseStartScale() {
        return this.pulseStartScale;
    }

    public final float getPulseStartOpacity() {
        return this.pulseStartOpacity;
    }

    public final float getPulseEndScale() {
        return this.pulseEndScale;
    }

    public final float getPulseDurationSec() {
        return this.pulseDurationSec;
    }

    @Override
    public String toString() {
        return "ArtworkLikeAnimationSpec(iconPeakScale=" + this.iconPeakScale + ", iconExpandDurationSec=" + this.iconExpandDurationSec + ", iconSettleDurationSec=" + this.iconSettleDurationSec + ", pulseStartScale=" + this.pulseStartScale + ", pulseStartOpacity=" + this.pulseStartOpacity + ", pulseEndScale=" + this.pulseEndScale + ", pulseDurationSec=" + this.pulseDurationSec + ')';
    }

    @Override
    public int hashCode() {
        // Folds each field's Float.hashCode into a running value with multiplier 31 in declaration
        // order, so with hashes h1 to h7 the result is (((h1*31+h2)*31+h3)...)*31+h7, and int
        // overflow wraps silently.
        return (((((((((((Float.hashCode(this.iconPeakScale) * 31) + Float.hashCode(this.iconExpandDurationSec)) * 31) + Float.hashCode(this.iconSettleDurationSec)) * 31) + Float.hashCode(this.pulseStartScale)) * 31) + Float.hashCode(this.pulseStartOpacity)) * 31) + Float.hashCode(this.pulseEndScale)) * 31) + Float.hashCode(this.pulseDurationSec);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ArtworkLikeAnimationSpec)) {
            return false;
        }
        ArtworkLikeAnimationSpec artworkLikeAnimationSpec = (ArtworkLikeAnimationSpec) obj;
        // Float.compare is used instead of ==, so NaN equals NaN while 0.0f and -0.0f differ,
        // which keeps equals consistent with Float.hashCode.
        return Float.compare(this.iconPeakScale, artworkLikeAnimationSpec.iconPeakScale) == 0 && Float.compare(this.iconExpandDurationSec, artworkLikeAnimationSpec.iconExpandDurationSec) == 0 && Float.compare(this.iconSettleDurationSec, artworkLikeAnimationSpec.iconSettleDurationSec) == 0 && Float.compare(this.pulseStartScale, artworkLikeAnimationSpec.pulseStartScale) == 0 && Float.compare(this.pulseStartOpacity, artworkLikeAnimationSpec.pulseStartOpacity) == 0 && Float.compare(this.pulseEndScale, artworkLikeAnimationSpec.pulseEndScale) == 0 && Float.compare(this.pulseDurationSec, artworkLikeAnimationSpec.pulseDurationSec) == 0;
    }
}

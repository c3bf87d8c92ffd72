/*
 * Holds an immutable width and height pair of ints, compared by value.
 */
package com.miravik.kuikly.shared.components.common;

public final class NineGridImageLoadResolution {

    /**
     * The fields are declared height first, but the constructor, equals, hashCode and toString all
     * take width first.
     */
    private final int height;

    private final int width;

    public NineGridImageLoadResolution(int width, int height) {
        this.width = width;
        this.height = height;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof NineGridImageLoadResolution)) {
            return false;
        }
        NineGridImageLoadResolution nineGridImageLoadResolution = (NineGridImageLoadResolution) obj;
        return this.width == nineGridImageLoadResolution.width && this.height == nineGridImageLoadResolution.height;
    }

    @Override
    public int hashCode() {
        // The result is width times 31 plus height, so 3 by 2 gives 3*31+2 = 95, and distinct
        // pairs such as 0 by 95 collide with it.
        return (Integer.hashCode(this.width) * 31) + Integer.hashCode(this.height);
    }

    @Override
    public String toString() {
        return "NineGridImageLoadResolution(width=" + this.width + ", height=" + this.height + ')';
    }
}

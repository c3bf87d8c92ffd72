/*
 * Wraps a single page index as an immutable value that equals another instance exactly when the
 * two indices match.
 */
package com.miravik.kuikly.shared.components.common;

public final class NineGridPageChanged {

    private final int pageIndex;

    public NineGridPageChanged(int pageIndex) {
        this.pageIndex = pageIndex;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof NineGridPageChanged)) {
            return false;
        }
        return this.pageIndex == ((NineGridPageChanged) obj).pageIndex;
    }

    @Override
    public int hashCode() {
        // Integer.hashCode returns the int itself, so page 4 hashes to 4 and equal objects always
        // hash alike.
        return Integer.hashCode(this.pageIndex);
    }

    @Override
    public String toString() {
        return "NineGridPageChanged(pageIndex=" + this.pageIndex + ')';
    }
}

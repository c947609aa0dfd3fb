/*
 * Immutable, serializable value that records where something sits in a source: the source object,
 * a character offset, a line and a column, with a byte offset kept as -1. UNKNOWN stands for a
 * missing position, and equality and hashing use every field, so locations can serve as map keys.
 */
package com.norbevik.core.location;

import java.io.Serializable;

public final class SourceLocation implements Serializable
{
    /**
     * Shared marker for positions that are not known; its offsets, line and column are all -1.
     */
    public final static SourceLocation UNKNOWN = new SourceLocation("N/A", -1L, -1L, -1, -1);
    /**
     * Transient, so a deserialized location has a null source and toString then prints "UNKNOWN".
     */
    final transient Object source;
    final long byteOffset;
    final long charOffset;
    final int line;
    final int column;
    
    public SourceLocation(final Object source, final long charOffset, final int line, final int column) {
        this(source, -1L, charOffset, line, column);
    }
    
    private SourceLocation(final Object source, final long byteOffset, final long charOffset, final int line, final int column) {
        super();
        this.source = source;
        this.byteOffset = -1L;
        this.charOffset = charOffset;
        this.line = line;
        this.column = column;
    }
    
    @Override
	public final String toString() {
        final StringBuilder sb = new StringBuilder(80);
        sb.append("[Source: ");
        if (this.source == null) {
            sb.append("UNKNOWN");
        }
        else {
            sb.append(this.source.toString());
        }
        sb.append("; line: ").append(this.line);
        sb.append(", column: ").append(this.column);
        sb.append(']');
        return sb.toString();
    }
    
    @Override
	public final int hashCode() {
        return ((((this.source == null) ? 1 : this.source.hashCode()) ^ this.line) + this.column ^ (int)this.charOffset) + (int)this.byteOffset;
    }
    
    @Override
	public final boolean equals(final Object sourceLocation) {
        boolean equals = true;
        if (sourceLocation != this) {
            if (sourceLocation == null || !(sourceLocation instanceof SourceLocation)) {
                return false;
            }
            final SourceLocation sourceLocation2 = (SourceLocation)sourceLocation;
            if (this.source == null) {
                if (sourceLocation2.source != null) {
                    return false;
                }
            }
            else if (!this.source.equals(sourceLocation2.source)) {
                return false;
            }
            // Two null sources match; otherwise the sources must be equal, and all four position
            // fields must match exactly.
            equals = (this.line == sourceLocation2.line && this.column == sourceLocation2.column && this.charOffset == sourceLocation2.charOffset && this.byteOffset == sourceLocation2.byteOffset && equals);
        }
        return equals;
    }
}

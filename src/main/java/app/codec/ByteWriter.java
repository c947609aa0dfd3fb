package app.codec;

/**
 * Growable big-endian output buffer. size counts the valid bytes, and reset keeps the allocated
 * capacity.
 */
public final class ByteWriter {
	byte[] buffer;
	int growth;
	int size;
	public ByteWriter(final int n) {
		 this.growth = 512;
	        this.buffer = new byte[n];
	         this.size = 0;
     }
	  public ByteWriter(final byte[] array, final int n, final int n2) {
          this.growth = 512;
          if (array != null && n2 > 0) {
              this.buffer = new byte[n2];
              this.size = n2;
              System.arraycopy(array, 0, this.buffer, 0, n2);
          }
      }
	  
	  
	  public final void writeBytes(final byte[] array) {
	        if (array != null) {
	            this.writeBytesRange(array, 0, array.length);
	        }
	    }
	  final void ensureCapacity(final int n) {
          // The new capacity is the requested size plus growth, and only the first size bytes are
          // kept.
          final byte[] buffer = new byte[this.growth + n];
          if (this.buffer != null && this.size > 0) {
              System.arraycopy(this.buffer, 0, buffer, 0, this.size);
          }
          this.buffer = buffer;
      }
	  
	  public final void writeBytesRange(final byte[] array, final int n, final int n2) {
	        if (this.buffer.length - this.size < n2) {
	            // Growth leaves room for the new bytes plus another growth step, so a run of small
	            // writes does not copy the buffer each time.
	            final byte[] buffer = new byte[this.buffer.length + n2 + this.growth];
	            System.arraycopy(this.buffer, 0, buffer, 0, this.size);
	            this.buffer = buffer;
	        }
	        for (int i = 0; i < n2; ++i) {
	            this.buffer[this.size + i] = array[n + i];
	        }
	        this.size += n2;
	    }
	  
	  
	  public final void writeBoolean(final boolean b) {
	        if (b) {
	            this.writeByte(1);
	        }
	        else {
	            this.writeByte(0);
	        }
	    }
	  
	  private void writeByte(final int n) {
	        // Grows only when full. Asking for size plus growth adds 1024 spare bytes at 512 used.
	        if (this.size >= this.buffer.length) {
	            this.ensureCapacity(this.size + this.growth);
	        }
	        this.buffer[this.size++] = (byte)n;
	    }
	  
	  public final void writeInt(final int n) {
	        // Writes the most significant byte first, so 0x01020304 comes out as 01 02 03 04.
	        this.writeByte((byte)(n >> 24));
	        this.writeByte((byte)(n >> 16));
	        this.writeByte((byte)(n >> 8));
	        this.writeByte((byte)(n & 0xFF));
	    }
	  
	  // Writes a big-endian 16-bit byte count followed by the modified UTF-8 bytes.
	  public final int writeString(final String s) {
	        if (s == null) {
	            // A null string is written as an empty string, a two-byte length of zero.
	            this.writeString("");
	            return 0;
	        }
	        final int length = s.length();
	        int n2;
	        int i;
	        for (i = (n2 = 0); i < length; ++i) {
	            final char char1 = s.charAt(i);
	            // A zero char takes two bytes, as in Java's modified UTF-8, so a zero never
	            // appears in the output.
	            if (char1 > '\0' && char1 <= '\u007f') {
	                ++n2;
	            }
	            else if (char1 > '\u07ff') {
	                n2 += 3;
	            }
	            else {
	                n2 += 2;
	            }
	        }
	        // Space is reserved for the whole string plus its 2-byte prefix before any byte is
	        // written, so the loops below need no bounds checks.
	        if (this.buffer.length - this.size < n2 + 2) {
	            this.ensureCapacity(this.size + n2 + 100);
	        }
	        // Only the low 16 bits of the count are written, so an encoded length over 65535 gives
	        // a wrong prefix.
	        this.buffer[this.size++] = (byte)(n2 >>> 8 & 0xFF);
	        this.buffer[this.size++] = (byte)(n2 >>> 0 & 0xFF);
	        // This fast path copies the leading ASCII run, and the next loop goes on from the
	        // first char outside it.
	        for (i = 0; i < length; ++i) {
	            final char char2 = s.charAt(i);
	            if (char2 <= '\0' || char2 > '\u007f') {
	                break;
	            }
	            this.buffer[this.size++] = (byte)char2;
	        }
	        for (int j = i; j < length; ++j) {
	            final char char3 = s.charAt(j);
	            if (char3 > '\0' && char3 <= '\u007f') {
	                this.buffer[this.size++] = (byte)char3;
	            }
	            else if (char3 > '\u07ff') {
	                this.buffer[this.size++] = (byte)(char3 >> 12 & 0xF | 0xE0);
	                this.buffer[this.size++] = (byte)(char3 >> 6 & 0x3F | 0x80);
	                this.buffer[this.size++] = (byte)(char3 >> 0 & 0x3F | 0x80);
	            }
	            else {
	                this.buffer[this.size++] = (byte)(char3 >> 6 & 0x1F | 0xC0);
	                this.buffer[this.size++] = (byte)(char3 >> 0 & 0x3F | 0x80);
	            }
	        }
	        // Returns the bytes written, prefix included. "é" gives a count of 2 and returns 4.
	        return n2 + 2;
	    }
	  
	  public final byte[] getBuffer() {
	        return this.buffer;
	    }
	  
	  public final int getSize() {
	         return this.size;
	     }
	  
	  public final void reset() {
         this.size = 0;
     }
}

/*
 * Builds a byte array that grows as values are appended: writeInt stores four big-endian bytes,
 * writeBoolean one byte, and writeString a two-byte length plus modified UTF-8 text, each
 * advancing size. The backing array is usually longer than the written data, so a consumer of
 * getBuffer must use only the first getSize bytes. Growth allocates a larger array and copies the
 * written prefix into it. reset sets size to 0, so the same array is overwritten.
 */
package app.codec;

public final class ByteWriter {
	byte[] buffer;
	/**
	 * Extra bytes added on each growth, so that appends do not reallocate every time.
	 */
	int growth;
	int size;
	public ByteWriter(final int n) {
		 this.growth = 512;
	        this.buffer = new byte[n];
	         this.size = 0;
     }
	  /**
	   * Copies the first length bytes of array, starting at index 0, and marks them all as
	   * written; when array is null or length is not positive, buffer stays null.
	   */
	  public ByteWriter(final byte[] array, final int offset, final int length) {
          this.growth = 512;
          if (array != null && length > 0) {
              this.buffer = new byte[length];
              this.size = length;
              System.arraycopy(array, 0, this.buffer, 0, length);
          }
      }
	  
	  
	  public final void writeBytes(final byte[] array) {
	        if (array != null) {
	            this.writeBytesRange(array, 0, array.length);
	        }
	    }
	  /**
	   * Allocates growth + capacity bytes and keeps the first size bytes; e.g. writeByte on a full
	   * 512-byte buffer passes 1024 and gets a 1536-byte array.
	   */
	  final void ensureCapacity(final int capacity) {
          final byte[] buffer = new byte[this.growth + capacity];
          if (this.buffer != null && this.size > 0) {
              System.arraycopy(this.buffer, 0, buffer, 0, this.size);
          }
          this.buffer = buffer;
      }
	  
	  public final void writeBytesRange(final byte[] array, final int offset, final int length) {
	        // Grows only when free space is short: a 10-byte buffer holding 8 bytes that receives
	        // 5 more becomes 10 + 5 + 512 = 527 bytes.
	        if (this.buffer.length - this.size < length) {
	            final byte[] buffer = new byte[this.buffer.length + length + this.growth];
	            System.arraycopy(this.buffer, 0, buffer, 0, this.size);
	            this.buffer = buffer;
	        }
	        for (int i = 0; i < length; ++i) {
	            this.buffer[this.size + i] = array[offset + i];
	        }
	        this.size += length;
	    }
	  
	  
	  public final void writeBoolean(final boolean b) {
	        if (b) {
	            this.writeByte(1);
	        }
	        else {
	            this.writeByte(0);
	        }
	    }
	  
	  private void writeByte(final int b) {
	        if (this.size >= this.buffer.length) {
	            this.ensureCapacity(this.size + this.growth);
	        }
	        this.buffer[this.size++] = (byte)b;
	    }
	  
	  /**
	   * Most significant byte first, so 258 is written as 0x00 0x00 0x01 0x02.
	   */
	  public final void writeInt(final int value) {
	        this.writeByte((byte)(value >> 24));
	        this.writeByte((byte)(value >> 16));
	        this.writeByte((byte)(value >> 8));
	        this.writeByte((byte)(value & 0xFF));
	    }
	  
	  // Writes a big-endian 16-bit byte count followed by the modified UTF-8 bytes.
	  public final int writeString(final String s) {
	        // A null string is written as the empty string, i.e. two zero length bytes, though 0
	        // rather than 2 is returned.
	        if (s == null) {
	            this.writeString("");
	            return 0;
	        }
	        final int length = s.length();
	        int byteCount;
	        int i;
	        // Counts encoded bytes: chars 0x01 to 0x7F take one byte, 0x0000 and 0x0080 to 0x07FF
	        // take two, and anything above 0x07FF takes three.
	        for (i = (byteCount = 0); i < length; ++i) {
	            final char c = s.charAt(i);
	            if (c > '\0' && c <= '\u007f') {
	                ++byteCount;
	            }
	            else if (c > '\u07ff') {
	                byteCount += 3;
	            }
	            else {
	                byteCount += 2;
	            }
	        }
	        // The +2 covers the length prefix; when growth happens here the new array is size +
	        // byteCount + 100 + growth bytes.
	        if (this.buffer.length - this.size < byteCount + 2) {
	            this.ensureCapacity(this.size + byteCount + 100);
	        }
	        this.buffer[this.size++] = (byte)(byteCount >>> 8 & 0xFF);
	        this.buffer[this.size++] = (byte)(byteCount >>> 0 & 0xFF);
	        // Copies the leading run of one-byte chars directly and stops at the first char that
	        // needs more bytes; the next loop resumes from that index.
	        for (i = 0; i < length; ++i) {
	            final char c = s.charAt(i);
	            if (c <= '\0' || c > '\u007f') {
	                break;
	            }
	            this.buffer[this.size++] = (byte)c;
	        }
	        for (int j = i; j < length; ++j) {
	            final char c = s.charAt(j);
	            if (c > '\0' && c <= '\u007f') {
	                this.buffer[this.size++] = (byte)c;
	            }
	            else if (c > '\u07ff') {
	                this.buffer[this.size++] = (byte)(c >> 12 & 0xF | 0xE0);
	                this.buffer[this.size++] = (byte)(c >> 6 & 0x3F | 0x80);
	                this.buffer[this.size++] = (byte)(c >> 0 & 0x3F | 0x80);
	            }
	            else {
	                // Two-byte form: U+00E9 becomes 0xC3 0xA9, and the zero char becomes 0xC0
	                // 0x80.
	                this.buffer[this.size++] = (byte)(c >> 6 & 0x1F | 0xC0);
	                this.buffer[this.size++] = (byte)(c >> 0 & 0x3F | 0x80);
	            }
	        }
	        // Total bytes appended, length prefix included.
	        return byteCount + 2;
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

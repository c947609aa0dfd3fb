/*
 * Reads big-endian values from its own copy of a byte array. The constructor copies the first
 * limit bytes, and position then moves forward as readBoolean, readString, readInt and skip
 * consume data. At the end of the data, reads return 0, false or null instead of throwing, so
 * callers detect a short buffer by those values or by remaining(). String bytes are staged in one
 * static 512-byte scratch array before decoding.
 */
package app.codec;

public final class ByteReader {
	byte[] data;
	int position;
	int length;
	/**
	 * Shared by all instances and reused for every string shorter than 512 bytes, so each
	 * readString call overwrites it.
	 */
	static byte[] scratch;
	int limit;
	
	 static {
         scratch = new byte[512];
	}
	
	 /**
	  * Only limit bytes are copied, and limit sets both the readable range and size(); when limit
	  * is 0 or less, data stays null.
	  */
	 public ByteReader(final byte[] b, final int length, final int limit) {
		 this.position = 0;
          if (limit > 0) {
              this.data = new byte[limit];
              this.length = limit;
              this.limit = limit;
              System.arraycopy(b, 0, this.data, 0, limit);
          }
     }
	
	 public final int size() {
         return this.limit;
     }
	
	
	  public final int remaining() {
	         return this.limit - this.position;
	     }
	  
	  public final boolean readBoolean() {
	         // A read past the end gives 0, so readBoolean is false both at the end and on a zero
	         // byte.
	         return readByte() > 0;
	     }
	  
	    /**
	     * Returns 0 without moving position once position reaches limit.
	     */
	    private byte readByte() {
         if (remaining() <= 0) {
             return 0;
         }
         int n = this.data[this.position++];
         if (n < 0) {
             n += 256;
         }
         return (byte)n;
     }
	    
		public final String readString() {
	    	return readUtf();
	    }
		
	    // Reads a big-endian 16-bit length followed by that many encoded bytes.
	    private final String readUtf() {
	        short n = 0;
	        if (remaining() < 2) {
	            return null;
	        }
	        if (remaining() < 2) {
	            n = 0;
	        }
	        else if (this.position + 1 < this.data.length) {
	            // Masking each byte with 0xFF gives its unsigned value, so bytes 0x00 0x03 give n
	            // = 3.
	            n = (short)(((this.data[this.position] + 256 & 0xFF) << 8 | (this.data[this.position + 1] + 256 & 0xFF)));
	            this.position += 2;
	        }
	        // The two length bytes are already consumed here, so a null return still leaves
	        // position advanced by 2.
	        if (remaining() < n) {
	            return null;
	        }
	        String decode = null;
	        // Any Throwable from reading or decoding is swallowed, and with the null check below a
	        // string that fails to decode comes back as "".
	        try {
	            byte[] scratch;
	            if (n < ByteReader.scratch.length) {
	                scratch = ByteReader.scratch;
	            }
	            else {
	                scratch = new byte[n];
	            }
	            for (int i = 0; i < n; ++i) {
	                scratch[i] = (byte)this.readByte();
	            }
	            decode =Logger.utf8_to_string(scratch, 0, n);
	        }
	        catch (Throwable t) {}
	        if (decode == null) {
	            decode = "";
	        }
	        return decode;
	    }
	    
	    public final int readInt() {
		        int n = 0;
		        if (remaining() >= 4) {
		            if (this.position + 3 < this.data.length) {
		                // Example: bytes 0x00 0x00 0x01 0x02 give 258; with fewer than 4 bytes
		                // remaining the result is 0 and position stays put.
		                n = (int)((this.data[this.position] + 256 & 0xFF) << 24 | (this.data[this.position + 1] + 256 & 0xFF) << 16 | (this.data[this.position + 2] + 256 & 0xFF) << 8 | (this.data[this.position + 3] + 256 & 0xFF));
		                this.position += 4;
		            }
		        }
		        return n;
		    }
	    
	    /**
	     * Moves position by n; later reads check remaining() and return their defaults once
	     * position is past limit.
	     */
	    public final void skip(int n) {
	        if (remaining() < -4) {
	            n = remaining();
	        }
	        this.position += n;
	    }
	    /**
	     * Returns the internal array itself, which holds exactly size() bytes.
	     */
	    public  final byte[] getBuffer()
	    {
	    	return data;
	    }
}

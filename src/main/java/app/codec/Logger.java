/*
 * Static helpers used across the package: integer and text date stamps, number and duration
 * formatting, a hand-written UTF-8 byte decoder, Android verbose logging plus a log file appended
 * on external storage, bitmap loading through FileUtil, and lenient string conversions. Apart from
 * the log file, the only state a method touches between calls is the shared StringBuffer the
 * decoder may reuse, so the helpers need no call order. Several of them catch every Throwable and
 * fall back to null, 0, an empty string or their own input instead of throwing.
 */
package app.codec;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.Log;

import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.Date;

public final class Logger
{
	/**
	 * Scratch buffer the decoder reuses for short inputs instead of allocating a new one each
	 * call.
	 */
	public static StringBuffer stringBuffer = new StringBuffer();

	public static String NULL_STRING = "";
    static byte[] _utfX = new byte[50];
    static byte[] _utfY = new byte[50];
    static int[] unicodes = {0, 3, 2, 5, 0, 3, 5, 1, 4, 6, 2, 4};
    static int counter = 0;

    public static int absInt(int n) { return (n > 0) ? n : -n; }
    public static float absFloat(float n) { return (n > 0) ? n : -n; }

    /**
     * Packs the date into one int: the day sits in bits 0 to 7 and the month in bits 8 to 15 (both
     * always below 256), with the year shifted above them, so codes compare in date order as plain
     * ints.
     */
    public static int getCurrentDateCode() {
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date());
        int year = cal.get(Calendar.YEAR);
        // Calendar.MONTH counts from 0, so the 1 keeps January as 1.
        int month = cal.get(Calendar.MONTH) + 1;
        int day = cal.get(Calendar.DAY_OF_MONTH);
        return (year << 16) | (month << 8) | day;
    }

    /**
     * Returns the day of the year, 1 up to 366, not a packed code.
     */
    public static int getStartDateCode() {
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date());
        return cal.get(Calendar.DAY_OF_YEAR);
    }

    public static String getCurrentDate() {
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date());
        int year = cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH) + 1;
        int day = cal.get(Calendar.DAY_OF_MONTH);
        // Fields are not zero-padded and come in day/month/year order.
        return day + "/" + month + "/" + year;
    }

    public static String fmt(double n) {
        // Groups thousands with the default locale's separator and drops the fraction, so
        // 1234567.8 becomes "1,234,568".
        DecimalFormat formatter = new DecimalFormat("###,###,###,###");
        return formatter.format(n);
    }

    /**
     * Decodes length bytes from offset, taking each byte's high bits to choose the sequence length
     * and adding 6 payload bits per continuation byte; the range must hold whole sequences,
     * because continuation bytes are read without a bounds check.
     */
    public static String utf8_to_string(byte[] buf, int offset, int length) {
        if ((buf == null) || (length <= 0)) return "";
        
        StringBuffer sb = (length < stringBuffer.length() / 2) ? stringBuffer : (new StringBuffer());
        sb.setLength(0);
        
        int c, c1, c2, c3, c4, c5, s = 0;
        for ( int i = offset; i < offset + length; i++) {
            c = buf[i] & 0xff;
            if (c <= 127) {
                // 1 byte : 0zzzzzzz
                s = c;
            } else if (c >= 192 && c <= 223) {
                // 2 bytes : 110zzzzz 10zzzzzz
                c1 = buf[i + 1] & 0xff;
                i++;
                // Example: bytes 0xC3 0xA9 give 64 * (195 - 192) + (169 - 128) = 233.
                s = 64 * (c - 192) + (c1 - 128);
            } else if (c >= 224 && c <= 239) {
                // 3 bytes : 1110zzzz 10zzzzzz 10zzzzzz
                c1 = buf[i + 1] & 0xff;
                c2 = buf[i + 2] & 0xff;
                i += 2;
                s = 64 * 64 * (c - 224) + 64 * (c1 - 128) + (c2 - 128);
            } else if (c >= 240 && c <= 247) {
                // 4 bytes : 11110zzz 10zzzzzz 10zzzzzz 10zzzzzz
                c1 = buf[i + 1] & 0xff;
                c2 = buf[i + 2] & 0xff;
                c3 = buf[i + 3] & 0xff;
                i += 3;
                s = 64 * 64 * 64 * (c - 240) + 64 * 64 * (c1 - 128) + 64 * (c2 - 128) + (c3 - 128);
            } else if (c >= 248 && c <= 251) {
                // 5 bytes : 111110zz 10zzzzzz 10zzzzzz 10zzzzzz 10zzzzzz
                c1 = buf[i + 1] & 0xff;
                c2 = buf[i + 2] & 0xff;
                c3 = buf[i + 3] & 0xff;
                c4 = buf[i + 4];
                i += 4;
                s = 64 * 64 * 64 * 64 * (c - 248) + 64 * 64 * 64 * (c1 - 128)
                        + 64 * 64 * (c2 - 128) + 64 * (c3 - 128) + (c4 - 128);
            } else if (c >= 252 && c <= 253) {
                // 6 bytes : 1111110z 10zzzzzz 10zzzzzz 10zzzzzz 10zzzzzz 10zzzzzz
                c1 = buf[i + 1] & 0xff;
                c2 = buf[i + 2] & 0xff;
                c3 = buf[i + 3] & 0xff;
                c4 = buf[i + 4] & 0xff;
                c5 = buf[i + 5] & 0xff;
                i += 5;
                s = 64 * 64 * 64 * 64 * 64 * (c - 252) + 64 * 64 * 64 * 64 * (c1 - 128)
                        + 64 * 64 * 64 * (c2 - 128) + 64 * 64 * (c3 - 128) + 64 * (c4 - 128)
                        + (c5 - 128);
            } else {
                // Stray continuation bytes (128 to 191) and 254 or 255 decode to char 0 rather
                // than being skipped.
                s = 0;
            }
            sb.append((char) s);
        }
        return sb.toString();
    }
    
    public static void SYSLOG(String msg) {
    	// Uses one fixed tag so all app messages can be filtered together.
    	Log.v("MusicTube", msg);
	}
    
    public static void SYSLOG(String tag, String msg) {
    	Log.v(tag, msg);
	}

    /**
     * Turns a path or URL into a short file key: slashes and colons become underscores, then only
     * the last 25 characters are kept, so a 30-character name keeps characters 5 onward.
     */
    public static String get_key(String name) {
    		if(name == null) return ""; 
    		name = name.replace('/', '_');
    		name = name.replace(':', '_');
    		int begindx = 0;
    		if(name.length() > 25){
    			begindx = name.length()-25;    			
    		}
    		return name.substring(begindx);
 	}

    public static Bitmap loadBitmap(String url, String key) {
    	Bitmap b=null;
    	try{
    		// Empty or null paths return null before any file read; any failure while reading or
    		// decoding is printed and also yields null.
    		if(url==null || url.length()==0) return null;
    		ByteReader bs=FileUtil.readFile(url, key);
    		if(bs!=null) b=BitmapFactory.decodeByteArray(bs.getBuffer(), 0, bs.remaining());
    	}
    	catch(Throwable t){t.printStackTrace();}
    	return b;
    }

	@SuppressLint("DefaultLocale")
	public static String mksec(int sec){
		int hr=sec/3600;
		int min=(sec%3600)/60;
		sec=sec%60;
		return String.format("%d:%02d:%02d", hr, min,sec);
	}

	public static String mksec2(int sec){
		int hr=sec/3600;
		int min=(sec%3600)/60;
		sec=sec%60;
		// Leaves out the hour field when it is zero, so 125 becomes "02:05" and 3725 becomes
		// "1:02:05".
		if(hr==0) return String.format("%02d:%02d", min, sec);
		else return String.format("%d:%02d:%02d", hr, min,sec);
	}

    public static String urlencode(String s) {
    	try{
    		s=URLEncoder.encode(s, "utf-8");
    	}
    	catch(Throwable t){
    		
    	}
    	// If encoding fails the input comes back unchanged.
    	return s;
    }
    
    public static int parseInt(String s) {
    	int i=0;
    	try{
    		i=Integer.parseInt(s);
    	}
    	catch(Throwable t){
    		
    	}
    	// Returns 0 for null or unparsable text, which cannot be told apart from a real "0".
    	return i;
    }

	public static void skip() {
		return;
	}

    public static void log(String msg) {
    	try{
	  		// The log lives in a "vmtube" folder under external storage; every error on this path
	  		// is swallowed so logging never disturbs the caller.
	  		String path=Environment.getExternalStorageDirectory().getPath()+"/vmtube";
			ByteWriter writer=null;
			ByteReader r=FileUtil.readFile(path, "log.txt");
			if(r!=null){
				int size=r.size();
				// Once the existing log passes 131072 bytes, the size handed to the writer drops
				// to zero so the file is started over.
				if(r.size()>131072) size=0;
				writer=new ByteWriter(r.getBuffer(),0,size);
			}
			else writer=new ByteWriter(1024);
			// Each entry begins on a new line with a timestamp, and the message follows on that
			// same line.
			writer.writeBytes(("\n"+new Date().toString()).getBytes());
			writer.writeBytes(msg.getBytes());
			FileUtil.writeFile(writer,path,"log.txt");
    	}catch(Throwable t){}
	}

    
	/**
	 * Linear search that returns the first index whose entry equals str by compareTo, or -1 when
	 * either argument is null or nothing matches.
	 */
	public static int xOfIn(String str,String[] ar){
		if(str==null || ar==null) return -1;
		for(int i=0;i<ar.length;i++)
			if(ar[i].compareTo(str)==0) return i;
		return -1;
	}

}

/*
 * Downloads one URL on its own thread and reports progress to a DownloadListener through numbered
 * events. run() issues a synchronous GET, adding a Range header when sizeLimit is set, and hands
 * the reply to a BufferedResponseHandler subclass that reads the body into a ByteWriter in
 * 4096-byte chunks. Each chunk raises event 2, the first chunk also raises event 5, a finished
 * body raises event 3, and failures raise event 9. cancel() sets a volatile flag and interrupts
 * the thread, and the handler checks both before, during and after reading.
 */
package app.codec;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.SyncHttpClient;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpResponseException;
import org.apache.http.util.ByteArrayBuffer;

public final class DownloadThread extends Thread {
	/**
	 * Set from the first progress report and raised whenever more bytes than it have arrived; with
	 * an unknown length it starts at 1.
	 */
	public int totalLength;
   
	public final void resetOffset(boolean resetCounter) {
		this.offset = 0;		
	}
	
	/**
	 * A positive limit is sent as a Range header from that byte on, e.g. 1000 gives "bytes=1000-";
	 * run reads it, so it must be set before startDownload.
	 */
	public final void setSizeLimit(int limit) {
		this.sizeLimit = limit;
	}	
    
    public final void setRetrying(boolean value) {
    	this.retrying = value;
    }
    
    public final void startDownload() {
    	start();
    }    
    
    /**
     * Both the flag and the interrupt are tested by the handler's read loop and by result
     * delivery, so either one stops them.
     */
    public final void cancel() {
    	this.cancelled = true;
    	interrupt();
    }
    
    /**
     * Reads the reply body itself so that each chunk can be reported through onProgress and the
     * filling ByteWriter stays reachable from the subclass callbacks.
     */
    public abstract class BufferedResponseHandler extends AsyncHttpResponseHandler {
    	ByteWriter buffer;
    	
    	public BufferedResponseHandler() {
    		super();
    		buffer=null;
    	}

    	@Override
    	public final void sendResponseMessage(final HttpResponse response) throws IOException {
    		// An interrupt or cancel is checked before and after reading, so a cancelled thread
    		// delivers no result.
    		if(Thread.currentThread().isInterrupted() == false && cancelled == false) {
    			final StatusLine status = response.getStatusLine();
    			final byte[] responseBody = readEntity(response.getEntity());
    			
    			if(Thread.currentThread().isInterrupted() == false && cancelled == false) {
    				// Status 300 and above is a failure, so a 206 partial reply to a Range request
    				// counts as success.
    				if (status.getStatusCode() >= 300) {
    					sendFailureMessage(status.getStatusCode(), response.getAllHeaders(), responseBody,
    							new HttpResponseException(status.getStatusCode(), status.getReasonPhrase()));
    				} else {
    					sendSuccessMessage(status.getStatusCode(), response.getAllHeaders(), responseBody);
    				}
    			}
    		}
    	}
    	
        /**
         * Returns null when there is no entity or no content stream, leaving buffer null.
         */
        private final byte[] readEntity(final HttpEntity entity) throws IOException {
            InputStream instream = null;
            if (entity != null) {
                instream = entity.getContent();
                if (instream != null) {
                    long contentLength = entity.getContentLength();
                    // A declared length above Integer.MAX_VALUE cannot be held in one array.
                    if(contentLength > 2147483647L) {
                        throw new IllegalArgumentException("HTTP entity too large to be buffered in memory");
                    }                    
                    // Initial capacity is 4096 for an unknown or zero length, otherwise the
                    // declared length capped at maxBufferSize; e.g. 2,000,000 bytes starts at
                    // 524,288 and 1,000 bytes starts at 1,000.
                    int lower = contentLength<=0?4096:(int)contentLength;
                    int hi = DownloadThread.maxBufferSize;
                    lower = lower > hi?hi:lower;
                    this.buffer=new ByteWriter(lower);
                    this.buffer.growth=65536;
                    try {
                        try {
                        	int l;
                            final byte[] tmp = new byte[4096];
                            
                            // Stops at end of stream or as soon as an interrupt or cancel is seen,
                            // returning what was read so far, which sendResponseMessage then
                            // drops.
                            while ((l = instream.read(tmp)) != -1 && Thread.currentThread().isInterrupted() == false && cancelled == false){
                            	this.buffer.writeBytesRange(tmp, 0, l);
                            	// With no declared length the total passed is 1.
                            	onProgress(buffer.size, (int) (contentLength <= 0 ? 1 : contentLength));
                            }                       
                        } finally {
                        	// Closed in finally so the stream is released even when reading
                        	// throws.
                        	AsyncHttpClient.silentCloseInputStream(instream);
                        	AsyncHttpClient.endEntityViaReflection(entity);
                        }
                        
                        return this.buffer.buffer;
                    }catch(OutOfMemoryError errr2) {
                        System.gc();                    		
                        throw new IOException("File too large to fit into available memory");	
                    }
                }
            }
            return null;
        }
    	
    }
    
	@Override
	public final void run() {
		try {
			SyncHttpClient client = new SyncHttpClient();
			// A size limit is the byte count already on disk: only the rest is asked for.
			if (sizeLimit > 0) client.addHeader("Range", "bytes=" + sizeLimit + "-");
			// Inside this handler, buffer means the handler's ByteWriter, which shadows the outer
			// ByteArrayBuffer field.
			client.get(url, new BufferedResponseHandler() {
				@Override public final void onProgress(int downloadedBytes, int totalSize) {
					// Event 5 fires once, on the first chunk; e.g. with an unknown length it
					// reports 1, then the check below lifts totalLength to the 4096 bytes already
					// read.
					if(lengthKnown == false) {
						totalLength = totalSize;
						lengthKnown = true;
						// 5: total length known
						listener.onEvent(DownloadThread.this, 5, totalLength, null);
					}
					if(totalLength < downloadedBytes) totalLength = downloadedBytes;
					// 2: chunk downloaded
					listener.onEvent(DownloadThread.this, 2, totalSize, buffer);
				}
				
				// buffer is null only when no body stream was read; in that case the body passed
				// in is forwarded instead.
				@Override public final void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
					// 3: download completed
					if(buffer!=null)
						listener.onEvent(DownloadThread.this, 3, buffer.size, buffer.buffer);
					else
						listener.onEvent(DownloadThread.this, 3, totalLength, responseBody);
				}
				
				@Override public final void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
					// 9: error
					listener.onEvent(DownloadThread.this, 9, 0, null);
				}				
			});
		}catch(Throwable e) {
			e.printStackTrace();		
			this.listener.onEvent(this, 9, 0, null);
		} finally {
			// Set in finally so that isFinished turns true on every exit from run.
			finished = true;
		}
	}   
        
    DownloadListener listener;
    String url;
    volatile boolean cancelled=false;
    /**
     * Not the buffer the handler fills; see the anonymous handler in run.
     */
    ByteArrayBuffer buffer = new ByteArrayBuffer(50);
    int trynum=0;
    int pendingBytes=0;
    boolean finished=false;
    public int priority=0;
    public boolean paused=false;
    int sizeLimit=0;
    boolean retrying=false;
    int startOffset;
    int offset=0;
    boolean lengthKnown=false;
    /**
     * Caps the initial capacity of response buffers here and in HttpRequestThread.
     */
    public static int maxBufferSize=512 * 1024;
	int timeout=0;

	public final int getTimeout() {
		return timeout;
	}

	public final void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	public final boolean isFinished() {
		return finished;
	}   
	
	/**
	 * The thread is not started here; call startDownload after setting the size limit.
	 */
	public DownloadThread(DownloadListener listener, String url) {
		super();
		this.listener = listener;
		this.url = url;
	}
	
}

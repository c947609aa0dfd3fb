/*
 * Runs HTTP requests one after another on a single long-lived thread and reports each through a
 * DownloadListener with numbered events. startRequest stores the URL and raises the volatile
 * requested flag, starting the thread only from the stopped state; run polls that flag every 10
 * ms, sends the request, then streams the body into a ByteWriter kept between requests. Event 1
 * follows the reply, event 2 each chunk with the running byte count, event 3 the full body, and
 * event 9 an error. cancel only sets a flag that the read loop and the reporting steps check.
 */
package app.codec;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;

public final class HttpRequestThread extends Thread {
	
	public final void setResult(Object result) {
		this.result = result;
	}

	public final Object getResult() {
		return this.result;
	}
	
	public static void warmUp() {
	}

	public final void startRequest(String url, boolean post) {
		this.url = url;
		// the request is always sent as GET; the flag is not used
		this.method = "GET";
		// Only a stopped thread is started; while the loop runs, raising requested below is enough
		// for it to pick up the new URL.
		if(state == S_STOPPED) {
			state = S_BUSY;
			start();
		}
		requested = true;
	}

	@Override
	public final void run() {		
		state = S_BUSY;

		while (state != S_STOPPING) {
			try {
				// Both flags are cleared before work starts, so a cancel from an earlier request
				// does not stop this one, and a startRequest made during it queues another pass.
				if(this.requested) {
					this.requested = false;
					this.cancelled = false;
					
		            BasicHttpParams httpParameters = new BasicHttpParams();
		            // Allows 60 s to connect and 70 s per read; cancel does not interrupt, so a
		            // blocked read can last that long.
		            HttpConnectionParams.setConnectionTimeout(httpParameters, 60000);
		            HttpConnectionParams.setSoTimeout(httpParameters, 70000);
					DefaultHttpClient client=new DefaultHttpClient(httpParameters);
					client.setParams(httpParameters);
					InputStream st=null;
					BufferedInputStream is=null;
					try {
						HttpResponse response=null;
						if(this.method.equalsIgnoreCase("POST")==true) {
							HttpPost hpost=new HttpPost(url);
							if(this.formParams!=null) {
								UrlEncodedFormEntity formEntity=new UrlEncodedFormEntity(this.formParams);
								hpost.setEntity(formEntity);								
							}
							// a raw body, if present, replaces the form entity
							if (this.requestBody!=null && this.requestBody.size > 0) {
								// Only the first size bytes of the writer's array are sent.
								byte[] data = new byte[this.requestBody.size];
								System.arraycopy(this.requestBody.buffer, 0, data, 0, this.requestBody.size);
								ByteArrayEntity formEntity = new ByteArrayEntity(data);
								hpost.setEntity(formEntity);
							}
							
							response=client.execute(hpost);
						}else {
							HttpGet httpGet=new HttpGet(url);						
							response=client.execute(httpGet);
						}
						
						// 1: response received
						listener.onEvent(this, 1, response==null?0:1, null);
						// If the reply has no entity, the resulting exception is caught below and
						// reported as event 9.
						HttpEntity entity = response.getEntity();
						long contentLength = entity.getContentLength();
						st=entity.getContent();
						is = new BufferedInputStream(st, 8192);
						// The previous writer is reused unless none exists or it held fewer bytes
						// than the declared length; e.g. after a 10,000-byte reply, a 5,000-byte
						// one reuses it and a 20,000-byte one gets a new one. An unknown length of
						// -1 never forces a new writer.
						if(buffer == null || buffer.size < contentLength) {
							// An unknown length starts at 65536 bytes, a known one at its length
							// capped at maxBufferSize.
							int initialSize = contentLength <= 0 ? 65536 : (int) Math.min(contentLength, (long) DownloadThread.maxBufferSize);
							buffer = new ByteWriter(initialSize);
							buffer.growth = 65536;
						}
						
						// Resets the write position so the new body is written from the start over
						// the old one.
						buffer.size = 0;
						byte[] bytes = new byte[65536];					
						int totalRead=0, len=0;
						// The body is read unless its length is declared zero. With an unknown (-1)
						// length, as in a chunked reply, it is read to the end of the stream.
						while(cancelled == false && len != -1 && contentLength != 0) {
							len=is.read(bytes);						
							if(len>0){
								totalRead+=len;
								buffer.writeBytesRange(bytes, 0, len);
								
								// 2: chunk downloaded
								listener.onEvent(this, 2, totalRead, null);
							}
							// Pauses 10 ms after each read, which also gives a cancel time to be
							// seen.
							Thread.sleep(10);
						}
						
						// A cancelled request reports neither completion nor error.
						if(cancelled == false && listener!=null) {						
							// 3: download completed
							if(this.buffer!=null)
		            			this.listener.onEvent(this, 3, this.buffer.size, this.buffer.buffer);
		            		else
		            			this.listener.onEvent(this, 3, 0, null);
						}
						st.close();
						is.close();
					}catch(ClientProtocolException e){
						e.printStackTrace();

						// 9: error
						if(cancelled == false && listener!=null)
							this.listener.onEvent(this, 9, 0, null);
					}catch(IOException e){
						e.printStackTrace();
						
						if(cancelled == false && listener!=null)
							this.listener.onEvent(this, 9, 0, null);
					}catch(Throwable e){
						e.printStackTrace();

						if(cancelled == false && listener!=null)
							this.listener.onEvent(this, 9, 0, null);
					}
				}
			}catch(Throwable e){
				this.requested = false;
			}
			
			try {
				// Idle polling interval between checks of requested.
				Thread.sleep(10);
			}catch(Throwable e){}
		}//while
		
		// Reached only after state becomes S_STOPPING.
		state = S_STOPPED;	
	}

	public final void cancel() {
		// Does not interrupt; the current read finishes before the loop sees the flag.
		this.cancelled = true;
	}

	public HttpRequestThread(DownloadListener listener) {
		this.listener=listener;
	}

	DownloadListener listener;
	String url;
	String method;
	volatile boolean requested=false, cancelled=false;
	static final int S_STOPPED = 0, S_BUSY = 1, S_STOPPING = 3;	
	volatile int state=S_STOPPED;
	Object result=null;
	int pendingCount=0;
	/**
	 * Kept between requests and handed to the listener with event 3, so its contents change on the
	 * next request.
	 */
	ByteWriter buffer=null;
	/**
	 * Raw POST body; only its first size bytes are sent.
	 */
	ByteWriter requestBody;
	List<NameValuePair> formParams;
}

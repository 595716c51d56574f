/*
 * Sends library log lines to standard output, to per-thread in-memory buffers or to a registered
 * listener, and can send a thread's buffer to a server in encrypted form. startDebug opens a
 * buffer keyed by the current thread id. While that buffer exists, log, err and doDebug append
 * timestamped lines to it, and endDebug returns the text and normally drops the buffer.
 * startLogger registers buffers under a given id, and endDebug keeps those for getDebug. All state
 * is static and shared by every thread.
 */
package kr.co.solledor.sasapi.common;

import java.io.IOException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kr.co.solledor.sasapi.cert.CertImplements;
import kr.co.solledor.sasapi.crypt.KISA_SEED_CBC;
import kr.co.solledor.sasapi.http.HttpManager;
import kr.co.solledor.sasapi.util.Base64;
import kr.co.solledor.sasapi.util.Bytes;
import kr.co.solledor.sasapi.util.GZip;

public class Logger
{
    private static boolean debugEnabled = false;
    private static boolean retainDebug  = false;
    private static boolean loggerMode = false;
    private static SASLoggerListener listener = null;
    
    public static void setDebugMode(final boolean debugEnabled) {
        Logger.debugEnabled = debugEnabled;
    }
    
    public static void setLoggerMode(boolean loggerMode) {
    	Logger.loggerMode = loggerMode;
    }

    public static boolean isLogging() {
    	// A thread counts as logging only while a buffer exists under its id, from startDebug (or
    	// startLogger with that id) until endDebug removes it.
    	return debugBuffers.containsKey(Thread.currentThread().getId());
    }

    private static String formatLine(String info) {
    	// A new formatter is built on each call because SimpleDateFormat instances are not
    	// thread-safe; "SS" prints milliseconds with at least two digits.
    	SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd' 'HH':'mm':'ss':'SS");
    	return df.format(new Date()) + " " + info;
    }
    
    public static void log(final String s) {
    	final String str = "sasapi.log : [" + s + "]";
    	if (debugEnabled || isLogging()) {
    		if (debugEnabled) System.out.println(formatLine(str));
			doDebug(str);
    	} else if (loggerMode) {
	    	if (listener != null) listener.onSASLogger(formatLine(str));
    	}
    }
    
    public static void err(final String s) {
    	if (debugEnabled || isLogging()) {
	    	final String str = "sasapi.err : [" + s + "]";
	    	if (debugEnabled) System.out.println(formatLine(str));
			doDebug(str);
    	}
    }

    /**
     * Maps a thread id, boxed as Long, to that thread's StringBuilder of formatted lines.
     */
    private static ConcurrentHashMap debugBuffers = new ConcurrentHashMap();
    // The ids given to startLogger: endDebug keeps only their buffers, for getDebug.
    private static Set loggerIds = ConcurrentHashMap.newKeySet();
    public static void startDebug() {
    	long id = Thread.currentThread().getId();
    	debugBuffers.put(Long.valueOf(id), new StringBuilder());
    }
    
    public static void doDebug(String s) {
    	if (isLogging()) {
        	long id = Thread.currentThread().getId();
           	((StringBuilder)debugBuffers.get(Long.valueOf(id))).append(formatLine(s) + "\n");
    	}
    }

    public static String endDebug() {
    	long id = Thread.currentThread().getId();
    	// Needs an earlier startDebug or startLogger for this thread id; without one, sb is null
    	// and toString throws NullPointerException.
    	StringBuilder sb = (StringBuilder)debugBuffers.get(Long.valueOf(id));
    	String str = sb.toString();
    	
    	// The buffer is removed unless startLogger has turned on retention and registered this id.
    	if (!retainDebug || !loggerIds.contains(Long.valueOf(id))) {
    		sb.setLength(0);
    		debugBuffers.remove(Long.valueOf(id));
    	}
    	
    	return str;
    }
    
    public static void startLogger(long tid) {
    	if (debugEnabled) {
        	debugBuffers.put(Long.valueOf(tid), new StringBuilder());
        	loggerIds.add(Long.valueOf(tid));
        	// Once set, retainDebug stays true for the rest of the process; nothing here resets
        	// it.
        	retainDebug = true;
    	}
    }
    
    public static String getDebug(long tid) {
    	StringBuilder sb = new StringBuilder();
    	if (debugEnabled && retainDebug) {
	    	// An id with no buffer falls back to the fresh empty builder, so the result is "".
	    	sb = (StringBuilder)debugBuffers.getOrDefault(Long.valueOf(tid), sb);
    	}
    	String str = sb.toString();
    	// Empties a retained buffer after reading, so each getDebug returns only the lines added
    	// since the previous call.
    	sb.setLength(0);
    	return str;
    }
    
    public static void endDebugWithEnc(String sasId, String sasLogUrl, String sasPostData) {
		StringBuffer sb = new StringBuffer();
		SecureRandom sr = new SecureRandom();
		final String sBase = "a,b,c,d,e,f,g,h,i,j,k,l,m,n,o,p,q,r,s,t,u,v,w,x,y,z";
		String[] seeds = sBase.split(",");
		// Sixteen random lowercase letters give a 16-byte key, the 128-bit key size that SEED
		// uses.
		for(int i=0;i<16;i++) sb.append(seeds[sr.nextInt(seeds.length)]);
		String k = sb.toString();
		String iv = "PLACEHOLDER_IV16";
		String ret = "";
		try {
			// endDebug ends this thread's buffer; the text is compressed before it is encrypted.
			byte[] raw = GZip.zip(endDebug().getBytes());
			byte[] key = k.getBytes();
			byte[] ivs = iv.getBytes();
			byte[] enc = Base64.encode(KISA_SEED_CBC.SEED_CBC_Encrypt(key, ivs, raw, 0, raw.length));
			// The letter key is encrypted with RSA for sasId, so the receiver can recover it and
			// decrypt encLogMsg.
			k = new CertImplements().RSA_public_encrypt(sasId, k);

			sb = new StringBuffer();
			sb.append("{");
			sb.append("\"sk\":\"").append(k).append("\"");
			sb.append(", \"encLogMsg\":\"").append(new String(enc)).append("\"");
			sb.append("}");
			ret = sb.toString();
			
			// The JSON is URL-encoded and appended as logData to the form data the caller
			// supplies.
			ret = sasPostData + "&logData=" + new HttpManager().URLEncodeAll(ret, "UTF-8");
			new HttpManager().post(sasLogUrl, ret);
		} catch (Exception e) {
			// Any failure is printed and swallowed, and the log is then not posted.
			e.printStackTrace();
		}
    }
    
    public static String endDebugWithDec(String k, String iv, String enc) throws IOException {
		try {
			byte[] raw = Base64.decode(enc.trim());
			// Here the key and IV come in as hex strings, unlike the raw letter bytes used on the
			// encrypting side.
			raw = KISA_SEED_CBC.SEED_CBC_Decrypt(Bytes.hexStringToBytes(k), Bytes.hexStringToBytes(iv), raw, 0, raw.length);
			return new String(GZip.unzip(raw));
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Returns null when Base64 decoding, decryption or decompression fails.
		return null;
    }

	public static void addLoggerListener(SASLoggerListener l) {
		// Replaces any earlier listener; passing null turns listener output off.
		listener = l;
	}
}

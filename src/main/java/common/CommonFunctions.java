/*
 * Helper routines used by the rest of the program: an MD5 hex digest of a string, a form-encoded
 * HTTP POST that returns the response body as text, and conversion of a File to a URL. Each method
 * is static and keeps no state between calls.
 */
package common;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class CommonFunctions {
	public static String md5(String input) {
		
		MessageDigest md5 = null;
		try {
			md5 = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			
		}
		// The digest is computed over input.getBytes(), which uses the platform default charset,
		// so non-ASCII input can hash differently on different machines.
		md5.reset();
		md5.update(input.getBytes());
		byte [] result = md5.digest();
		
		StringBuffer hexString = new StringBuffer();
		for (int i=0;i<result.length;i++) {
			// Masking with 0xFF turns a negative byte such as -1 into 255 ("ff"). A value below
			// 16, such as 10, gives "a", which is padded to "0a", so the 16-byte digest becomes 32
			// hex characters.
			String res = Integer.toHexString(0xFF & result[i]);
			if (res.length() < 2)
				res = "0"+res;
		hexString.append(res);
		}
		return hexString.toString();
	}
	
	public static String openURL(String address, String postData) {
		StringBuffer sb = new StringBuffer();
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		PrintStream ps = new PrintStream(baos);
		try {
			URL url = new URL(address);
			URLConnection urlConn = url.openConnection();
			urlConn.setDoInput(true);
			urlConn.setDoOutput(true);
			urlConn.setUseCaches(false);
			urlConn.setRequestProperty("Content-Type",
			"application/x-www-form-urlencoded");
			DataOutputStream printout = new DataOutputStream
			(urlConn.getOutputStream());
			printout.writeBytes(postData);
			printout.flush();
			printout.close();
			BufferedReader reader = new BufferedReader(
			new InputStreamReader(urlConn.getInputStream()));
			
			// Response lines are joined with no separator between them.
			try {
				String line = null;
				while ((line = reader.readLine()) != null) {
					sb.append(line);
				}
			} catch (EOFException e) {
			}
			reader.close();
			
		} catch (IOException e) {
			// The stack trace goes into baos, not the console, so it can be returned below.
			e.printStackTrace(ps);
			
		}
		String out = sb.toString();
		// A response shorter than three characters is replaced by whatever was printed into baos,
		// which is the stack trace text or an empty string.
		if (out.length() < 3) {
			out = baos.toString();
		}return out;
		
	}
	
	public static URL fileToURL(File file) {
		URL url = null;
		
		try {
			url = file.toURI().toURL();
		} catch (MalformedURLException e) {
		}
		return url;
		
	}

}

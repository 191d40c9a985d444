package com.cyvevex.dp4mobile.common.utils;

import com.cyvevex.dp4mobile.common.exception.CodedException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

/**
 * Properties table read from a stream; unicode escape sequences in values are decoded.
 */
public abstract class StaticProperties extends Hashtable<String,String> {
	
	protected static StaticProperties instance;
	
	public static StaticProperties getInstance() {
		if (instance == null)
			throw new IllegalStateException("AbstractStaticProperties not initialized");
		
		return instance;
	}
	
	public void load(InputStream input) throws IOException {
		byte[] buffer = new byte[640];
		int pos = 0;
		
		while (true) {
			int c = input.read();
			// A line ends at end of stream, CR, LF or a full 640-byte buffer; CRLF produces an
			// empty line that storeLine ignores.
			if (c == -1 || c == '\n' || c == '\r' || pos >= 640) {
				storeLine(buffer, pos);
				
				if (c == -1)
					return;
				
				pos = 0;
			} else if (c == '#') {
				do {
					c = input.read();
				} while (c != -1 && c != '\r' && c != '\n');
				
				storeLine(buffer, pos);
				
				if (c == -1)
					return;
				
				pos = 0;
			} else if (c == '\\' && pos < 638) {
				boolean readChar = true;
				c = input.read();
				
				switch (c) {
				case '#':
					buffer[pos] = '#';
					break;
				case '\\':
					buffer[pos] = '\\';
					break;
				case 'n':
					buffer[pos] = '\n';
					break;
				case 'r':
					buffer[pos] = '\r';
					break;
				case 't':
					buffer[pos] = '\t';
					break;
				case 'u':
					if (pos >= 634)
						break;
					
					readChar = false;
					buffer[pos++] = '\\';
					buffer[pos++] = 'u';
					// The four hex digits are copied raw so that storeLine can decode them.
					input.read(buffer, pos, 4);
					pos += 4;
					break;
				// Any other character after a backslash is dropped together with the backslash.
				default:
					readChar = false;
					break;
				}
				
				if (readChar)
					pos++;
				
				// end of stream right after a backslash drops the pending line
				if (c == -1)
					return;
			} else {
				buffer[pos] = (byte) c;
				pos++;
			}
		}
	}
	
	private void storeLine(byte[] buffer, int pos) {
		String line;
		
		if (pos > buffer.length)
			pos = buffer.length;
		
		try {
			line = new String(buffer, 0, pos, "UTF-8");
		} catch (Exception e) {
			line = new String(buffer, 0, pos);
		}
		
		line = line.trim();
		if (line.length() == 0 || line.charAt(0) == '#')
			return;
		
		// Only the first '=' splits, so values may contain '='; a non-blank, non-comment line
		// without '=' throws IllegalArgumentException and ends the load.
		int separator = line.indexOf('=');
		if (separator == -1)
			throw new IllegalArgumentException();
		
		String name = line.substring(0, separator).trim();
		String value = line.substring(separator + 1).trim();
		int index;
		StringBuffer dest = new StringBuffer();
		do {
			index = value.indexOf("\\u");
			if (index != -1) {
				dest.append(value.substring(0, index));
				try {
					dest.append((char) Integer.parseInt(value.substring(index + 2, index + 6), 16));
				} catch (StringIndexOutOfBoundsException|NumberFormatException e) {
					// Not an escape (e.g. a Windows path): kept as written, and the rest is still read
					dest.append("\\u");
					value = value.substring(index + 2);
					continue;
				}
				value = value.substring(index + 6);
			} else {
				dest.append(value);
			}
		} while (index != -1);
		
		put(name, dest.toString());
	}
	
	public void loadFromResource() throws CodedException {
		InputStream input = null;
		
		try{
			// Uses the static instance rather than this, so instance must already be set; any
			// failure, a null instance included, is wrapped in CodedException.
			input = instance.openStream();
			instance.load(input);
		} catch (Exception e) {
			throw new CodedException("An internal error occured", e);
		} finally {
			if (input != null)
				try {
					input.close();
				} catch (IOException e){}
		}
	}
	
	public static String lookup(String key) {
		return getInstance().get(key);
	}
	
	protected abstract InputStream openStream() throws CodedException;
}

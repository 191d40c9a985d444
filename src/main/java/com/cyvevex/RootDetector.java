package com.cyvevex;

import android.os.Build;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Tells whether the device is rooted: an {@code su} binary in one of the usual places, a build
 * signed with test keys, or any sign that the signature text adds.
 * <p>
 * Signature text (the asset {@code conf/signature}, its lines joined without separators): entries
 * each ended by ';', either {@code f:PATH} (a file whose presence marks a rooted device) or
 * {@code t:TAG} (a build tag that does). Empty text adds nothing. A malformed entry makes the
 * detection fail with -4602; a check that cannot be made, with -4603.
 * </p>
 */
public final class RootDetector {

	private static final String[] SU_PATHS = {
			"/system/bin/su", "/system/xbin/su", "/system/sbin/su", "/su/bin/su", "/system/su",
			"/system/bin/.ext/.su", "/system/sd/xbin/su", "/data/local/su", "/data/local/bin/su",
			"/data/local/xbin/su", "/vendor/bin/su"};

	private RootDetector() {
	}

	public static RootCheckResult detect(String signatures) {
		List<String> files = new ArrayList<String>();
		List<String> tags = new ArrayList<String>();
		for (String path : SU_PATHS) {
			files.add(path);
		}
		tags.add("test-keys");

		String text = signatures == null ? "" : signatures.trim();
		if (text.length() > 0) {
			if (!text.endsWith(";")) {
				return new RootCheckResult(-4600, -4602);
			}
			for (String entry : text.split(";")) {
				entry = entry.trim();
				int colon = entry.indexOf(':');
				if (colon != 1 || entry.length() == 2) {
					return new RootCheckResult(-4600, -4602);
				}
				String value = entry.substring(2);
				switch (entry.charAt(0)) {
					case 'f':
						files.add(value);
						break;
					case 't':
						tags.add(value);
						break;
					default:
						return new RootCheckResult(-4600, -4602);
				}
			}
		}

		try {
			for (String path : files) {
				if (new File(path).exists()) {
					return new RootCheckResult(-4601, -4601);
				}
			}
			String buildTags = Build.TAGS;
			if (buildTags != null) {
				for (String tag : tags) {
					if (buildTags.contains(tag)) {
						return new RootCheckResult(-4601, -4601);
					}
				}
			}
		} catch (SecurityException e) {
			return new RootCheckResult(-4600, -4603);
		}
		return new RootCheckResult(0, 0);
	}
}

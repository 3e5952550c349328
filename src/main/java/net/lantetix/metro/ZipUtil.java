/*
 * Extracts a ZIP archive from a file path into a destination directory, creating parent folders as
 * needed. Every entry path passes through isInside first, so only names that resolve under the
 * destination are written.
 */
package net.lantetix.metro;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ZipUtil {
	private static String TAG = "ZipUtil";

	public void unzip(String unZipfileName, String mDestPath) {

		// The trailing slash lets entry names be appended directly, e.g. out plus a/b.txt gives
		// out/a/b.txt.
		if (!mDestPath.endsWith("/")) {
			mDestPath = mDestPath + "/";
		}
		byte[] buf = new byte[4096];
		try {
			ZipInputStream zipIn = new ZipInputStream(new BufferedInputStream(
					new FileInputStream(unZipfileName)));
			ZipEntry mZipEntry;
			File destDir = new File(mDestPath);
			while ((mZipEntry = zipIn.getNextEntry()) != null) {
				File temp = new File(mDestPath + mZipEntry.getName());
				// An entry such as ../x, whose canonical path leaves the destination, is skipped
				// without being written.
				if (!isInside(destDir, temp)) {
					zipIn.closeEntry();
					continue;
				}
				if (!mZipEntry.isDirectory()) {
					File fodler = temp.getParentFile();
					if (!fodler.exists()) {
						fodler.mkdirs();
					}

					FileOutputStream out = new FileOutputStream(temp);
					int len;
					while ((len = zipIn.read(buf)) > 0) {
						out.write(buf, 0, len);
					}
					out.close();
				} else {
					temp.mkdirs();
				}
				zipIn.closeEntry();
			}
			zipIn.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Compares canonical paths; the separator is added before startsWith so that a base of
	 * /data/out does not accept /data/output/f.
	 */
	private static boolean isInside(File base, File target) throws IOException {
		String basePath = base.getCanonicalPath();
		String targetPath = target.getCanonicalPath();
		if (targetPath.equals(basePath)) {
			return true;
		}
		if (!basePath.endsWith(File.separator)) {
			basePath = basePath + File.separator;
		}
		return targetPath.startsWith(basePath);
	}

}

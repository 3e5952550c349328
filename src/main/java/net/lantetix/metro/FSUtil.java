package net.lantetix.metro;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class FSUtil {
	private static final String TAG = "FileUtil";
	/**
	 * 建立資料夾
	 * @param path 資料夾路徑
	 * @return boolean result 是否建立成功
	 */
	public static boolean mkdir (String path) {
		// True only if the directory exists and a file can be created in it.
		boolean result = false;
		File file;
		
		file = new File(path);
		if (!file.isDirectory()) {
			if (file.mkdirs()) {
				Log.i(TAG, "建立 " + file + " 資料夾");
			} else {
				Log.i(TAG, "無法建立 " + file + " 資料夾");
				return false;
			}
		}
		// A probe file checks that the directory is writable; any leftover probe is deleted first
		// so createNewFile can succeed.
		file = new File(path, ".probe");
		file.delete();
		try {
			if (file.createNewFile()) {
				Log.i(TAG, path + " 資料夾已建立");
				//-- Remove the probe file.
				file.delete();
				result = true;
			} else {
				// An existing but unwritable directory also ends here and yields false.
				Log.i(TAG, path + " 檔案已存在");
			}
		} catch (IOException e) {}
		return result;
	} // mkdir
	/**
	 * 刪除資料夾
	 * @param path Path to delete
	 * @return result is program working well?
	 */
	public static boolean rmdir (String path) {
		boolean rmDir = false;
		File file = new File(path);
		if (file.exists()) {
			// The array form runs rm directly with no shell, so a path with spaces stays one
			// argument. Success means exit code 0.
			String[] command = {"rm", "-r", path};
			Runtime runtime = Runtime.getRuntime();
			try {
				Log.i(TAG, "移除 " + path);
				rmDir = runtime.exec(command).waitFor() == 0;
			} catch (Exception e) {
				Log.i(TAG, "錯誤 " + e);
			}
		} else {
			Log.i(TAG, path + " 不存在");
		}
		return rmDir;
	} // rmdir
	
	/**
	 * Move file to destination directory name
	 * @param srcfile - source file path
	 * @param destDesc - destination directory path
	 */
	public static boolean mv (String srcfile, String destDesc){
		File src, dest;
		boolean moved;	
		
		src = new File(srcfile);
		dest = new File(destDesc);
		// Keeps the source name inside the destination directory: "/a/x.txt" into "/b" gives
		// "/b/x.txt". Returns false if the rename fails, and nothing is copied.
		moved = src.renameTo(new File(dest, src.getName()));
		return moved;
	} // mv
	/**
	 * File Move
	 * @param src - source file obj
	 * @param destDesc - destination dir
	 */
	public static boolean mv (File src, String destDesc){
		File dest;
		boolean moved;	
		
		dest = new File(destDesc);
		moved = src.renameTo(new File(dest, src.getName()));
		return moved;
	} // mv
	
	/**
	 * 
	 * 複製檔案(srcFile) 到 目標檔名(destFile) 若該檔案已存在，則進行覆蓋
	 * @param srcFile 來源位置
	 * @param destFile 目的位置
	 */
    public static void cp (String srcFile, String destFile) {
         try {
			File sFile = new File(srcFile);
			// Running total logged per chunk: a 3000-byte file logs 1444, 2888, 3000.
			int bytesum = 0;	                    
			if(sFile.exists()){ 
				Log.i(TAG, srcFile + " 複製到 " + destFile);
				InputStream inStream = new FileInputStream(srcFile);
                // Opening the output stream truncates an existing destination, which gives the
                // overwrite.
                FileOutputStream fs = new FileOutputStream(destFile);
                byte[] buffer = new byte[1444];
                int byteread = 0; 
                while ((byteread = inStream.read(buffer)) != -1) {
                    bytesum += byteread;
                    Log.i(TAG,"(int) " + bytesum);
                    fs.write(buffer, 0, byteread);               
                }
                inStream.close();     
                fs.close();
			}
			else Log.i(TAG, srcFile + " 不存在");
		 } catch (Exception e) {
			// Errors are only logged; the caller gets no result and may be left with a partial
			// destination.
			Log.i(TAG, "錯誤: " + e); 
			e.printStackTrace();
		 }
    } // cp
	
    /**
     * 
     * 複製檔案(sFile) 到 目標檔名(destFile) 若該檔案已存在，則進行覆蓋
     * @param sFile 來源位置 - 檔案物件
     * @param destFile 目的位置
     */
    public static void cp (File sFile, String destFile) {
         try {
			// Same as cp(String, String) but takes the source as a File.
			int bytesum = 0;	                    
			if(sFile.exists()){ 
				Log.i(TAG, sFile + " 複製到 " + destFile);
				InputStream inStream = new FileInputStream(sFile);
                FileOutputStream fs = new FileOutputStream(destFile);
                byte[] buffer = new byte[1444];
                int byteread = 0; 
                while ((byteread = inStream.read(buffer)) != -1) {
                    bytesum += byteread;
                    Log.i(TAG,"(int) " + bytesum);
                    fs.write(buffer, 0, byteread);               
                }
                inStream.close();     
                fs.close();
			}
			else Log.i(TAG, sFile + " 不存在");
		 } catch (Exception e) {
			Log.i(TAG, "錯誤: " + e); 
			e.printStackTrace();
		 }
    } // cp
    
}

/*
 * Loads a text asset into a string that the instance holds, then lets callers replace text in it
 * and read it back.
 */
package net.lantetix.metro;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class DataBuilder {
	private String data;
	private final String TAG = "DataBuilder";
	public DataBuilder(){
		data = " ";
	}
	/**
	 * Reads the asset as UTF-8 line by line and joins the lines with no separator, so "a\nb"
	 * becomes "ab". On an IOException it returns false and leaves the previous data untouched.
	 */
	public boolean setData(Context mContext,String file){
		boolean success = false;
		AssetManager am = mContext.getAssets();
		try {
			BufferedReader in = new BufferedReader(
	                new InputStreamReader(am.open(file), "UTF-8"));
			StringBuilder buf = new StringBuilder();
			String str;
	        while ((str=in.readLine()) != null) {
	            buf.append(str);
	        }
	        in.close();
	        data = buf.toString();
	        success = true;
	    } catch (IOException e) {
	    }
	    return success;
	}
	public String getData(){
		return data;
	}
	public void repData(String target,String rep){
		data = data.replace(target, rep);
	}
}

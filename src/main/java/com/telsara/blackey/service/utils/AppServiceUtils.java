package com.telsara.blackey.service.utils;

public class AppServiceUtils {
	final static String TAG="BK_AppServUtils";
	public static int processCmd(String cmd){
		int rc = -1;
		try{
			Process process = Runtime.getRuntime().exec(cmd);
		    rc = process.waitFor();  //blocking function here, ensure this command is done.
	    	process.destroy();
		}catch (Exception ex) { 
			ex.printStackTrace(); 
		}
		return rc;
	}
}

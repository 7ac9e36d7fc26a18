/*
 * Downloads one FileDownloadData to its target file unless a file of the expected size is already
 * there, then clears its URL from DownloadService.downloadHistory; streams are closed on every
 * path.
 */
package com.brisaria.sukam.app;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

import javax.net.ssl.HttpsURLConnection;

public class FileDownloader {
	

	public void downloadFile(FileDownloadData notification) {
		InputStream input = null;
		OutputStream output = null;
		try {
			
            long currentFilesize = 0;
            long filesize = 0;
			File tocheck = new File(notification.getTargetDirectory().replace("file:/", "") +"/" +  notification.getFileName());
			if(tocheck.exists()){
				currentFilesize = tocheck.length();
			}
			
			if(notification.getFilesize() != null){
				// A non-numeric size throws NumberFormatException, which is not an IOException, so
				// it reaches the caller.
				filesize = Long.parseLong(notification.getFilesize());
			}
			
			//if the file has been loaded previous then skip loading 
			if (notification.getFilesize()== null || currentFilesize != filesize){
				// Only spaces are escaped, as %20.
				URL url = new URL(notification.getUrl().replace(" ", "%20"));
	            URLConnection connection = url.openConnection();
	            connection.connect();

	            // download the file
	            input = new BufferedInputStream(url.openStream());
	            output = new FileOutputStream(notification.getTargetDirectory().replace("file:/", "") +"/" +  notification.getFileName());

	            byte data[] = new byte[4096];
	            
	            int count;
	            while ((count = input.read(data)) != -1) {
	                output.write(data, 0, count);
	            }
			}
			// Reached after a download or a skip; an IOException skips this line, leaving the URL
			// pending.
			DownloadService.downloadHistory.remove(notification.getUrl());
            
		}catch (IOException e) {
			try {
				if(input != null)
					input.close();
				if(output!=null){
		            output.flush();
		            output.close();
				}
			} catch (IOException exp) {
				exp.printStackTrace();
			}
		    e.printStackTrace();
		    
		} finally {
			try{
				if(input != null)
					input.close();
				if(output!=null){
		            output.flush();
		            output.close();
				}
			} catch (IOException exp) {
				exp.printStackTrace();
			}
		}
	}
	
}

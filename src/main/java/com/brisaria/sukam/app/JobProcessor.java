/*
 * Consumes JobsQueue: run loops forever, and each pass blocks on the queue for the next JSON job.
 * It then calls the DataInventoryXML method named by the job's methodName, passing the job as the
 * single argument, on one instance bound to the jobs file.
 */
package com.brisaria.sukam.app;

import android.os.Environment;

import java.lang.reflect.Method;
import java.util.concurrent.BlockingQueue;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JobProcessor implements Runnable {

	protected BlockingQueue<JSONObject> queue = null;
	protected DataInventoryXML dixml = null;
	Logger log = LoggerFactory.getLogger(JobProcessor.class);
	static Class<?> cls=null;
	static {
        try {
				cls = Class.forName("com.brisaria.sukam.app.DataInventoryXML");
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			}
    }
	/**
	 * The file lives under the app's external data folder when Constants.Files_Folder_Name is set,
	 * and otherwise at the root of external storage.
	 */
	public JobProcessor(BlockingQueue<JSONObject> queue, String fileName) {
		this.queue = queue;
		if (Constants.Files_Folder_Name != null) {
			dixml = new DataInventoryXML(Environment.getExternalStorageDirectory().getPath()
					+ "/Android/data/" + Constants.PACKAGE_NAME + "/"
					+ Constants.Files_Folder_Name + "/" + fileName);
		} else {
			dixml = new DataInventoryXML(Environment.getExternalStorageDirectory().getPath()
					+ "/" + fileName);
		}
	}
	
	@Override
	public void run() {
		  // Errors are logged and the loop goes on, so the thread never exits on its own.
		  while(true) {
		    try {
			   process();
		    } catch(InterruptedException|JSONException ex) {
		    	log.error("Error inside run of consumer " + ex.getMessage());
		    }
		  }
	}
	
	 private void process() throws InterruptedException, JSONException {  
		
		JSONObject json = queue.take();
		// Jobs without methodName are taken off the queue and dropped, while a name with no
		// matching method, or a call that fails, is only logged.
		if (json.has("methodName")){
			try{
				if(cls==null){
					cls = Class.forName("com.brisaria.sukam.app.DataInventoryXML");
				}
				Method m = cls.getDeclaredMethod (json.get("methodName").toString(), new Class[] {JSONObject.class});
				m.invoke( dixml ,json);
			}catch(Exception ce ){
				log.error("Error while polling from queue "+ce.getMessage());
			}
		}
	  }
}

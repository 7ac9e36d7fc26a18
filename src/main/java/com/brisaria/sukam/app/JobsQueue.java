/*
 * Holds one static bounded queue shared by producers calling addJob and by the consumer threads
 * that startConsumer creates.
 */
package com.brisaria.sukam.app;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JobsQueue {
	/**
	 * Capacity is 250, and when the queue is full, put in addJob blocks the caller until a
	 * consumer takes a job.
	 */
	private static BlockingQueue<JSONObject> queue = new ArrayBlockingQueue<JSONObject>(250);
	static Logger log = LoggerFactory.getLogger(JobsQueue.class);
	public static void addJob(JSONObject json) {
		try {
			// Null or empty objects are skipped, so they never reach the consumer.
			if(json!=null && json instanceof JSONObject  && json.length()>0){
				queue.put(json);
			}
		} catch (InterruptedException e) {
			log.error("Error while putting jobs to the queue "+json.toString());
		}
	}
	
	public static JSONObject pollJob() {
		return queue.poll();
	}

	public static boolean removeJob(JSONObject json) throws ClassCastException, NullPointerException {
		return queue.remove(json);
	}
	
	public static boolean isQueueEmpty() {
		return queue.isEmpty();
	}
	
	public static int getQueueSize() {
		return queue.size();
	}
	
	/**
	 * Each call starts another consumer thread on the same queue, after which jobs may run
	 * concurrently.
	 */
	public static void startConsumer() {
		try {
			JobProcessor p = new JobProcessor(JobsQueue.queue,Constants.APPJOBS_FILE_NAME);
			new Thread(p).start();
			log.info("Jobs consumer thread Initialized.");
		}catch(Exception exp) {
			log.error("Error while starting jobs consumer thread. "+exp.getMessage());
		}
	}
	
}

/*
 * Holds pending downloads in a static bounded queue that the DownloadProcessor thread from
 * startDownloader consumes; addJob also records each URL in DownloadService.downloadHistory, so
 * isDownloaded reports it as pending.
 */
package com.brisaria.sukam.app;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DownloaderQueue
{
	/**
	 * Capacity 250: put in addJob blocks the caller while the queue is full.
	 */
	private static BlockingQueue<FileDownloadData> DownloadQ = new ArrayBlockingQueue<FileDownloadData>(250);
	static Logger log = LoggerFactory.getLogger(DownloaderQueue.class);
	
	public static void addJob(FileDownloadData obj)
	{
		try
		{
			if (obj != null && obj instanceof FileDownloadData) {
				DownloadService.downloadHistory.add(obj.getUrl());
				DownloadQ.put(obj);
			}
		}
		catch (InterruptedException e)
		{
			log.error("Error while putting jobs to the queue " + obj.toString());
		}
	}
	

	public static FileDownloadData pollJob()
	{
		// Returns null at once when empty instead of waiting.
		return DownloadQ.poll();
	}
	
	public static boolean removeJob(FileDownloadData fdd) throws ClassCastException, NullPointerException{
		return DownloadQ.remove(fdd);
	}
	
	public static boolean isQueueEmpty()
	{
		return DownloadQ.isEmpty();
	}
	
	public static int getQueueSize()
	{
		return DownloadQ.size();
	}
	
	
	public static void startDownloader()
	{
		try
		{
			// Each call starts another consumer thread on the same queue.
			DownloadProcessor DownProcessor = new DownloadProcessor(DownloadQ);
			new Thread(DownProcessor).start();
			log.info("Download thread Initialized.");
		}
		catch (Exception exp)
		{
			log.error("Error while starting downloader threads. " + exp.getMessage());
		}
	}
}

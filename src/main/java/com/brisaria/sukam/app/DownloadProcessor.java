/*
 * Takes FileDownloadData items off a shared blocking queue and hands each one to a static
 * fixed-size thread pool, where a new FileDownloader downloads it. run loops forever. Each process
 * call blocks on take until an item arrives, submits a task for it and returns, so the next take
 * can begin while downloads run in parallel. One pool is built at class load and shared by every
 * instance.
 */
package com.brisaria.sukam.app;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DownloadProcessor implements Runnable {
  protected BlockingQueue<FileDownloadData> DownloadQ = null;
  Logger log = null;
  
  private static int NUMBER_OF_CORES = 0;
  
  {
    log = LoggerFactory.getLogger(DownloadProcessor.class);
  }
  
  static ExecutorService threadExecutor = null;
  
  
  static {
    // The pool size is the processor count plus one; for example, 4 processors give 5 threads. The
    // default constant is used if the count is not positive or the call throws. Creating the pool
    // in finally means it is built on every path.
    try {
      NUMBER_OF_CORES = Runtime.getRuntime().availableProcessors();
      if (NUMBER_OF_CORES > 0) {
        NUMBER_OF_CORES = NUMBER_OF_CORES + 1;
      } else {
        NUMBER_OF_CORES = Constants.DEFAULT_DOWNLOAD_THREAD_COUNT;
      }
    } catch (Exception e) {
      NUMBER_OF_CORES = Constants.DEFAULT_DOWNLOAD_THREAD_COUNT;
      e.printStackTrace();
    } finally {
      threadExecutor = Executors.newFixedThreadPool(NUMBER_OF_CORES);
    }
  }
  
  
  public DownloadProcessor(BlockingQueue<FileDownloadData> DownloadQ) {
    this.DownloadQ = DownloadQ;
  }
  
  @Override
  public void run() {
    while (true) {
      try {
        process();
      } catch (InterruptedException | JSONException e) {
        log.error("Error inside run of consumer "+e.getMessage());
      }
    }
    
  }
  
  
  private void process() throws InterruptedException, JSONException {
    try {
      final FileDownloadData fdd = DownloadQ.take();
      Runnable task = new Runnable() {
        @Override
        public void run() {
          try {
            log.info("<<<< Download Thread ID " + Thread.currentThread().getId());
            FileDownloader fd = new FileDownloader();
            fd.downloadFile(fdd);
          } catch (Exception e) {
            e.printStackTrace();
          }
        }
      };
      threadExecutor.execute(task);
    } catch (Exception e) {
      log.error("Error while polling from queue "+e.getMessage());
    }
  }
  
}

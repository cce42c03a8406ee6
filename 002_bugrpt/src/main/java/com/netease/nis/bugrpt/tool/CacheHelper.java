/*
 * Keeps report bodies as files in a directory and uploads them later. writeCrashLog stores each
 * text in a new file. checkCrashLog schedules a CheckLogThread after delayTime, which reads each
 * file, sends it as CRASHINFO_UPLOAD and deletes it once sent. The singleton's one ReentrantLock
 * keeps a read and a write of file content from overlapping.
 */
package com.netease.nis.bugrpt.tool;

import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

public class CacheHelper {
	private ReentrantLock lock = new ReentrantLock();
	public long delayTime = 20000;
	private static CacheHelper INSTANCE = null;

	private CacheHelper(){
	}

	/**
	 * Creates the instance on first call and returns it afterwards, so all callers share one lock.
	 */
	public static CacheHelper getInstance(){
		if (INSTANCE == null) {
			INSTANCE = new CacheHelper();
		}
		return INSTANCE;
	}

	/**
	 * Takes seconds: setDelayTime(5) sets 5000 ms.
	 */
	public void setDelayTime(long time){
		this.delayTime = time*1000;
	}

	public class CheckLogThread extends Thread implements Runnable {
		private String uploadDir;
		private static final int MAX_SENDCNT = 10;
		/**
		 * 204800 characters; a body this long or longer is deleted unsent.
		 */
		private static final int MAX_CONTENT_LEN = 200*1024;

		public CheckLogThread(String dir) {
			this.uploadDir = dir;
		}
		@Override
		public void run() {
			try {
				Log.d("bugrpt","CheckLogThread Start...");
				boolean bRet = false;
				int nHaveSend =0;
				File logDir = new File(uploadDir);
				// listFiles gives null for a missing or unreadable directory, and it lists in no
				// fixed order.
				File [] listFiles = logDir.listFiles();
				if(listFiles!=null && listFiles.length>0){
					for(File f:listFiles) {
						if(f.isFile()){
							String fName = f.getAbsolutePath();
							String buf = readCrashLog(fName); //read cache from sdcard
							if (buf == null) {
								continue;
							}
							if(buf.length() < MAX_CONTENT_LEN) {
								bRet = HttpUtil.send(buf,HttpUtil.DataType.CRASHINFO_UPLOAD, true);
								if(bRet==false) {
									Log.d("bugrpt", "cache send failed");
									// Stops the whole pass at the first failed send; this file and
									// any not yet tried stay for a later call.
									break;
								}
								f.delete(); //del cache file from sdcard
								nHaveSend++;
								Log.d("bugrpt", "cache send success");
								// Only successful sends count; after 10 the rest wait for the next
								// pass.
								if(nHaveSend>=MAX_SENDCNT){
									break;
								}
							}else{
								f.delete();//invalid packet, drop
							}
						}
					}
				}
				Log.d("bugrpt","CheckLogThread end");
			} catch (Exception e) {
				// DO NOTHING
			}
		}
	}

	/**
	 * Each call makes its own one-thread scheduler; a missing directory only logs.
	 */
	public void checkCrashLog(String dir){
			if(Common.checkFileExist(dir)){
				//upload log
				ScheduledExecutorService executorService = Executors.newScheduledThreadPool(1);
				Thread upThread = new CheckLogThread(dir);
				executorService.schedule(upThread, delayTime, TimeUnit.MILLISECONDS);
				// the scheduled upload still runs; the thread ends after it
				executorService.shutdown();
			}else{
				Log.d("bugrpt","checkCrashLog:"+dir+" not exists");
			}
	}

	/**
	 * Returns the file as lines each ended by "\n", so "a\r\nb" comes back as "a\nb\n".
	 */
	private String readCrashLog(String filepath){
		String line = "";
		StringBuffer crashBuffer = new StringBuffer();
		BufferedReader br = null;
		try {
			lock.lock();
			br = new BufferedReader(new FileReader(filepath));
			while ( (line = br.readLine()) != null) {
				crashBuffer.append(line+"\n");
			}
		} catch (IOException e) {
			e.printStackTrace();
			// a log read only in part is no log: the caller keeps the file
			return null;
		} finally {
			lock.unlock();
			try {
				if (br != null) {
					br.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return crashBuffer.toString();
	}

	public boolean writeCrashLog(String text,String logdir) {
		boolean bRet = false;
		// text must not be null, since text.equals would throw.
		if (logdir == null || logdir.equals("") || text.equals(""))
			return false;

		File dir = new File(logdir);
		// mkdir makes only the last directory; if a parent is missing, creating the file throws
		// and false is returned.
		if (!dir.exists())
			dir.mkdir();

		long cur = System.currentTimeMillis();
		StringBuffer logPath = new StringBuffer();
		// The name is "log" plus the current millis, e.g. log12345; two writes in the same
		// millisecond share a name, and the second overwrites the first because the writer does
		// not append.
		logPath.append(logdir).append(File.separator).append("log").append(Long.valueOf(cur).toString());
		BufferedWriter bw = null;
		try {
			lock.lock();
			File logfile = new File(logPath.toString());
			if (!logfile.exists())
				logfile.createNewFile();

			bw = new BufferedWriter(new FileWriter(logfile, false));
			bw.write(text);
			bw.newLine();
			bw.flush();
			bRet = true;
			Log.d("bugrpt","post data cached:"+logPath.toString());
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			lock.unlock();
			try {
				if (bw != null) {
					bw.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}

		}

		return bRet;
	}

}

/*
 * Tracks temporary files so they are deleted either when their session is cleaned or an hour after
 * registration. All state is static and shared through the single instance from getInstance.
 * addFile first purges expired files, then appends the new name to an insertion-ordered list,
 * records its expiry time and adds it to the session's list. cleanTimeCache walks that list from
 * the front, while cleanSessionCache deletes one session's files and leaves their list entries for
 * the next time sweep to drop.
 */
package com.ec.frmw.report.model.web.jasper;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class TempFileCache {
	private Logger log = Logger.getLogger(TempFileCache.class.getName());

	//one hour expiration time
	public static final long expireTime = 1000*60*60;
	
	class TempFileCacheEntry {
		long expireTime;
		String fileName;
	}
	
	private static LinkedList<String> entryList = new LinkedList<String>();
	private static Map<String,Long> fileExpireTime = new HashMap<String,Long>();
	private static Map<String,List<String>> sessions = new HashMap<String,List<String>>();
	private static TempFileCache singletonObject;
	
	private TempFileCache() {}
	
	public void finalize() throws Throwable {
		//Wipe the cache if it's out of scope
		int n = entryList.size();
		for (int i = 0; i < n; i++) {
			String file = entryList.get(i);
			Long time = fileExpireTime.get(file);
			if (time != null) {
				removeFileFromCache(file);
			}
		}
		super.finalize();
	}
	
	private static int uniqueCounter=0;
	/**
	 * Prefixes combine the user with a counter shared across all calls, so user1 gets user1_1_ and
	 * the next request gets user1_2_.
	 */
	public synchronized String getUniquePrefix(String user) {
		uniqueCounter++;
		return user+"_"+uniqueCounter+"_";		
	}
	
	public static synchronized TempFileCache getInstance() {

		if (singletonObject==null) {
			singletonObject = new TempFileCache();
		}
		return singletonObject;
	}
	
	/**
	 * Drops the expiry entry and deletes the file; a failed delete is ignored, and entryList and
	 * sessions are left for the caller to update.
	 */
	private void removeFileFromCache(String file) {
		fileExpireTime.remove(file);
		File filePtr = new File(file);
		filePtr.delete();		
		log.debug("Removed file "+file);
	}
	
	public synchronized void cleanSessionCache(String sessionId) {
		//Delete files for a session
		List<String> userList = sessions.get(sessionId);
		if (userList != null) {
			int n = userList.size();
			if (log.isInfoEnabled()) log.info("Cleaning "+n+" files from sessionId "+sessionId+" cache");
			for (int i = 0; i < n; i++) {
				String file = userList.get(i);
				Long time = fileExpireTime.get(file);
				if (time != null) {
					removeFileFromCache(file);
				}				
			}
			userList.clear();			
			sessions.remove(sessionId);
		}	
	}
	
	public synchronized void cleanTimeCache() {
		if (!entryList.isEmpty()) {
			
			long time = System.currentTimeMillis();
			
			while (!entryList.isEmpty()) {
				String file = entryList.getFirst();
				
				Long expTimeLong = fileExpireTime.get(file);
				long expTime=0;
				if (expTimeLong != null) {
					expTime = expTimeLong;
					
				}				
				
				// Files are appended in registration order with a fixed lifetime, so the sweep
				// stops at the first file not yet expired and leaves the rest for a later call.
				if (time > expTime) {
					//Remove the head of the list
					entryList.removeFirst();
					// An entry without an expiry time was already removed through its session; it
					// is only dropped from the list here. An expired file leaves its session's list,
					// and a session with no files left is dropped.
					if (expTime > 0) {
						removeFileFromCache(file);					
						for (Iterator<List<String>> i = sessions.values().iterator(); i.hasNext();) {
							List<String> userList = i.next();
							if (userList.remove(file) && userList.isEmpty()) i.remove();
						}
					}
				} else {
					return;					
				}				
			}			
		}
	}
	
	public synchronized void addFile(String sessionId, String fullFileName) {
		cleanTimeCache();

		entryList.addLast(fullFileName);

		fileExpireTime.put(fullFileName, new Long(System.currentTimeMillis()+expireTime));
		
		List<String> userList = sessions.get(sessionId);
		if (userList==null) {
			userList = new ArrayList<String>();
			sessions.put(sessionId, userList);
		}
		userList.add(fullFileName);
	}	
}

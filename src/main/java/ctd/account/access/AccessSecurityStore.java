/*
 * Keeps per-user logon failure records and online markers. They go in the shared ActiveStore once
 * start() has connected one, and otherwise stay in this JVM only. Failure records live under
 * /access/<uid> as the text form of Access, and online markers under /online/<uid> hold the client
 * IP. Each method checks store at call time, so calls before a successful start() use the
 * in-memory cache or the session listener's user map. Store and encoding exceptions are caught and
 * dropped, leaving that operation undone.
 */
package ctd.account.access;

import ctd.mvc.controller.util.SecuritySessionListener;
import ctd.util.AppContextHolder;
import ctd.util.store.ActiveStore;
import ctd.util.store.StoreException;

import java.io.UnsupportedEncodingException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AccessSecurityStore {
	private static final Logger logger = LoggerFactory.getLogger(AccessSecurityStore.class);
	
	private static final String ROOT_DIR = "/access";
	private static final String ONLINE = "/online";
	public static final String CHARSET = "UTF-8";
	
	/**
	 * Single shared instance, created lazily by instance() under the class lock.
	 */
	private static AccessSecurityStore instance = null;
	
	private ActiveStore store;
	private final Map<String, Access> cache = new ConcurrentHashMap<String, Access>();
	
	private AccessSecurityStore(){
		instance = this;
	}

	public synchronized static AccessSecurityStore instance(){
		if(instance == null){
			instance = new AccessSecurityStore();
		}
		return instance;
	}
	
	public void start(){
		try {
			// When isZkOpen is false, store stays null and every method uses the local fallback.
			if (!AppContextHolder.isZkOpen())
				return;
			this.store = AppContextHolder.getActiveStore();
			if(this.store != null){
				// Both parent paths are made to exist before any user path is created beneath
				// them.
				if(!store.isPathExist(ROOT_DIR)){
					store.createPath(ROOT_DIR, null);
				}
				if(!store.isPathExist(ONLINE)){
					store.createPath(ONLINE, null);
				}
				logger.info("AccessStore is start");
			}else{
				logger.warn("ActiveStore is not inited...");
			}
		} catch (StoreException e) {
			// A failed setup clears store, so later calls fall back to local state.
			this.store = null;
			logger.error(e.getMessage(), e);
		}
	}
	
	public void online(String uid, String ip){
		if(this.store != null){
			try {
				String path = this.buildPathStr(ONLINE, "/", uid);
				// An existing marker is left unchanged, so the IP of the first session stays
				// recorded.
				if(!store.isPathExist(path)){
					store.createTempPath(path, ip.getBytes(CHARSET));
				}
			} catch (StoreException e) {
			} catch (UnsupportedEncodingException e) {
			}
		}
	}
	
	public void offline(String uid){
		if(this.store != null){
			try {
				String path = this.buildPathStr(ONLINE, "/", uid);
				store.delete(path);
			} catch (StoreException e) {
			}
		}
	}
	
	public boolean isOnline(String uid){
		boolean isOnline = false;
		if(this.store == null){
			// Without a shared store, online means the uid is a key in SecuritySessionListener's
			// user map in this JVM.
			isOnline = SecuritySessionListener.getUsers().containsKey(uid);
		}else{
			String path = this.buildPathStr(ONLINE, "/", uid);
			try {
				isOnline = store.isPathExist(path);
			} catch (StoreException e) {
			}
		}
		return isOnline;
	}
	
	/**
	 * Synchronized so two failures for the same user in this JVM are not read and written over
	 * each other.
	 */
	public synchronized void registry(String uid){
		try{
			if(this.store != null){
				String path = this.buildPathStr(ROOT_DIR, "/", uid);
				if(!store.isPathExist(path)){
					// The first failure stores a default Access; each later one raises the count
					// by one and stamps the current time.
					store.createPath(path, new Access().toString().getBytes(CHARSET));
				}else{
					Access ac = this.parseAccess(store.getData(path));
					if(ac != null){
						ac.setCount(ac.getCount() + 1);
						ac.setTime(System.currentTimeMillis());
						store.setData(path, ac.toString().getBytes(CHARSET));
					}
				}
			}else{
				Access ac = this.cache.get(uid);
				if(ac == null){
					this.cache.put(uid, new Access());
				}else{
					ac.setCount(ac.getCount() + 1);
					ac.setTime(System.currentTimeMillis());
				}
			}
		}catch(StoreException e) {
		} catch (UnsupportedEncodingException e) {
		}
	}
	
	public void reset(String uid){
		try {
			if(this.store != null){
				String path = this.buildPathStr(ROOT_DIR, "/", uid);
				// In store mode only an existing record is reset, while in cache mode a fresh
				// record is always put.
				if(store.isPathExist(path)){
					store.setData(path, new Access().toString().getBytes(CHARSET));
				}
			}else{
				this.cache.put(uid, new Access());
			}
		} catch (StoreException e) {
		} catch (UnsupportedEncodingException e) {
		}
	}
	
	public Access find(String uid){
		Access ac = null;
		try {
			if(this.store != null){
				String path = this.buildPathStr(ROOT_DIR, "/", uid);
				// An unknown user gets a default Access; null comes back only when decoding fails
				// or the store throws.
				if(!store.isPathExist(path)){
					ac = new Access();
				}else{
					ac = this.parseAccess(store.getData(path));
				}
			}else{
				ac = this.cache.get(uid);
				if(ac == null){
					ac = new Access();
				}
			}
		} catch (StoreException e) {
		}
		return ac;
	}
	
	public int getAccessCount(String uid){
		Access ac = this.find(uid);
		return (ac != null) ? ac.getCount() : 0;
	}
	
	public long getAccessTime(String uid){
		Access ac = this.find(uid);
		// With no record the current time is returned, so AccessForbidden sees zero elapsed time.
		return (ac != null) ? ac.getTime() : System.currentTimeMillis();
	}
	
	public void remove(String uid){
		if(this.store != null){
			try {
				String path = this.buildPathStr(ROOT_DIR, "/", uid);
				store.delete(path);
			} catch (StoreException e) {
			}
		}else{
			this.cache.remove(uid);
		}
	}
	
	private Access parseAccess(byte[] data){
		try {
			return new Access(new String(data, CHARSET));
		} catch (UnsupportedEncodingException e) {
			return null;
		}
	}
	
	private String buildPathStr(String...strings){
		// Joins the parts in order, so "/access", "/" and "u1" give "/access/u1".
		StringBuffer sb = new StringBuffer();
		for(String s:strings){
			sb.append(s);
		}
		return sb.toString();
	}
}

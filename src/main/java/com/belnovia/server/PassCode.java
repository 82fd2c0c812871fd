/*
 * Keeps an in-memory cache of pass codes. Each new PassCode registers itself in four static
 * concurrent maps, keyed by its own sequence id, device map id, user map id and, if not null, user
 * id; the static getters read from those maps. delete() removes an instance from all of them. Each
 * map holds one entry per key, so a later instance with the same device map id, user map id or
 * user id replaces the earlier one in that map, while every instance keeps its own sequence-id
 * entry.
 */
package com.belnovia.server;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class PassCode {
 
	/**
	 * A counter shared across all threads: the first PassCode gets id 1, the next gets 2, and so
	 * on.
	 */
	private static final AtomicLong passcodeID = new AtomicLong();

    private static final ConcurrentHashMap<Long, PassCode> id_curr_codes_ndx = new ConcurrentHashMap<Long, PassCode>(50, 12, 25); 
    private static final ConcurrentHashMap<Long, PassCode> id_devicemap_ndx = new ConcurrentHashMap<Long, PassCode>(50, 12, 25); 
    private static final ConcurrentHashMap<Long, PassCode> id_usermap_ndx = new ConcurrentHashMap<Long, PassCode>(50, 12, 25); 
    private static final ConcurrentHashMap<String, PassCode> userid_ndx = new ConcurrentHashMap<String, PassCode>(50, 12, 25);

	/**
	 * Assigned from the counter before the constructor body runs, so the id is already set when
	 * the instance indexes itself.
	 */
	long id_curr_codes = passcodeID.incrementAndGet();
	long id_devicemap;
	long id_usermap;
	long code;
	long creation;
	long expire;
	String userid;
	String domaincode;


	public PassCode(long id_devicemap, long id_usermap, long code, long creation, long expire, String userid, String domaincode) { 
		this.id_devicemap = id_devicemap;
		this.id_usermap = id_usermap;
		this.code = code;
		this.creation = creation;
		this.expire = expire;
		this.userid = userid;  
		this.domaincode = domaincode;

		//Put in Cache
		id_curr_codes_ndx.put(this.id_curr_codes, this); 
		id_devicemap_ndx.put(this.id_devicemap, this); 
		id_usermap_ndx.put(this.id_usermap, this);
		// ConcurrentHashMap rejects null keys, so a null userid is simply left out of this index.
		if (userid!=null) userid_ndx.put(this.userid, this); 
	}


	/**
	 * @return the id_curr_codes
	 */
	public long getId_curr_codes() {
		return id_curr_codes;
	}


	/**
	 * @param id_curr_codes the id_curr_codes to set
	 */
	public void setId_curr_codes(long id_curr_codes) {
		// Changes only the field. The maps keep the entry under the old value, and delete()
		// removes entries by the current values.
		this.id_curr_codes = id_curr_codes;
	}


	/**
	 * @return the id_devicemap
	 */
	public long getId_devicemap() {
		return id_devicemap;
	}


	/**
	 * @param id_devicemap the id_devicemap to set
	 */
	public void setId_devicemap(long id_devicemap) {
		this.id_devicemap = id_devicemap;
	}


	/**
	 * @return the code
	 */
	public long getCode() {
		return code;
	}


	/**
	 * @param code the code to set
	 */
	public void setCode(long code) {
		this.code = code;
	}


	/**
	 * @return the creation
	 */
	public long getCreation() {
		return creation;
	}


	/**
	 * @param creation the creation to set
	 */
	public void setCreation(long creation) {
		this.creation = creation;
	}


	/**
	 * @return the expire
	 */
	public long getExpire() {
		return expire;
	}


	/**
	 * @param expire the expire to set
	 */
	public void setExpire(long expire) {
		this.expire = expire;
	}


	/**
	 * @return the id_usermap
	 */
	public long getId_usermap() {
		return id_usermap;
	}


	/**
	 * @param id_usermap the id_usermap to set
	 */
	public void setId_usermap(long id_usermap) {
		this.id_usermap = id_usermap;
	}


	/**
	 * @return the userid
	 */
	public String getUserid() {
		return userid;
	}


	/**
	 * @param userid the userid to set
	 */
	public void setUserid(String userid) {
		this.userid = userid;
	}
        
        
	public static PassCode getById_devicemap(long id) {
            return id_devicemap_ndx.get(id); 
        }
        public static PassCode getById_curr_codes(long id) {
            return id_curr_codes_ndx.get(id); 
        }
        public static PassCode getById_usermap(long id) {
            return id_usermap_ndx.get(id); 
        }
        public static PassCode getByUserid(String userid) {
            return userid_ndx.get(userid); 
        }

        /**
         * Removes by key, not by instance. If A with device map 7 was replaced in that map by a
         * newer B with device map 7, then A.delete() removes B's entry for 7.
         */
        public void delete() {
            id_curr_codes_ndx.remove(this.id_curr_codes);
            id_devicemap_ndx.remove(this.id_devicemap);
            id_usermap_ndx.remove(this.id_usermap);
            if (this.userid!=null) userid_ndx.remove(this.userid);
        }
        
        /**
         * Returns the live map, not a copy, so removals made through it change the cache.
         */
        public static ConcurrentHashMap<Long, PassCode> getPasscodeQueue(){
            return id_curr_codes_ndx;
        }
}

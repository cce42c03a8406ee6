/*
 * An access-ordered map capped at 20 entries: a put that makes 21 evicts the entry least recently
 * read or written.
 */
package com.netease.nis.bugrpt.util;

import java.util.LinkedHashMap;
import java.util.Map;

public final class LruMap<K, V> extends LinkedHashMap<K, V> {

	private int maxSize = 20;
	private static final long serialVersionUID = 1L;
	
	public LruMap(){
	   super(16, 0.75f, true);		   
	}
	
	@Override
	public final boolean removeEldestEntry(Map.Entry<K, V> eldest){
        return size() > maxSize;
    }

}

/*
 * Carries a string-keyed map; one constructor stores the given map, the other builds a one-entry
 * HashMap.
 */
package com.welbera.interfaces.param;

import java.util.HashMap;
import java.util.Map;

public class MapParam implements InterfaceParam {

    public Map<String,Object> map;

    public MapParam(Map<String, Object> map) {
        this.map = map;
    }

    public MapParam(String key,Object value){
        this.map= new HashMap<>();
        this.map.put(key,value);
    }
}

/*
 * Lists the states of a distribution document, each with a numeric code, and turns a stored code
 * back into a state through fromCode. The static block runs once when the class initialises. It
 * numbers the constants 0 to 6 and fills the lookup map, so codes and lookups are ready before any
 * caller can use them.
 */
package ru.albeno.mtrade;

import java.util.Map;
import java.util.TreeMap;

enum E_DISTRIBS_STATE {
    E_DISTRIBS_STATE_CREATED,
    E_DISTRIBS_STATE_LOADED,
    E_DISTRIBS_STATE_ACKNOWLEDGED,
    E_DISTRIBS_STATE_COMPLETED,
    E_DISTRIBS_STATE_QUERY_CANCEL,
    E_DISTRIBS_STATE_CANCELED,
    E_DISTRIBS_STATE_UNKNOWN;

    /**
     * Filled only by the static block below, keyed by code; a TreeMap keeps the keys in ascending
     * code order.
     */
    private static Map<Integer, E_DISTRIBS_STATE> byCode = new TreeMap<>();

    static{
        for(int i = 0; i < E_DISTRIBS_STATE.values().length; i++){
            // The code is the constant's declaration position; it is written to the database and
            // sent to the server, so inserting or reordering constants changes it.
            E_DISTRIBS_STATE.values()[i].code = i;
            byCode.put(E_DISTRIBS_STATE.values()[i].code, E_DISTRIBS_STATE.values()[i]);
        }
    }

    /**
     * Not final because it is assigned in the static block, after the constants are built.
     */
    private int code;

    /**
     * Any code outside 0 to 6, such as -1, gives E_DISTRIBS_STATE_UNKNOWN, the same state the
     * importers give a state text they do not know.
     */
    public static E_DISTRIBS_STATE fromCode(int code){
        E_DISTRIBS_STATE result = byCode.get(code);
        if(result == null){
            return E_DISTRIBS_STATE_UNKNOWN;
        }
        return result;
    }

    public int getCode(){
        return code;
    }
}

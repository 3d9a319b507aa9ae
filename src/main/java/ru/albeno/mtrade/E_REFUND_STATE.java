/*
 * Lists the states of a refund, each with a numeric code, and turns a stored code back into a
 * state through fromCode. The static block runs once when the class initialises. It numbers the
 * nine constants 0 to 8 and fills the lookup map, so getCode and fromCode both work from the first
 * use of the enum.
 */
package ru.albeno.mtrade;

import java.util.Map;
import java.util.TreeMap;

enum E_REFUND_STATE {
    E_REFUND_STATE_CREATED,
    E_REFUND_STATE_LOADED,
    E_REFUND_STATE_ACKNOWLEDGED,
    E_REFUND_STATE_COMPLETED,
    E_REFUND_STATE_QUERY_CANCEL,
    E_REFUND_STATE_CANCELED,
    E_REFUND_STATE_WAITING_AGREEMENT,
    E_REFUND_STATE_UNKNOWN,
    E_REFUND_STATE_BACKUP_NOT_SAVED;

    /**
     * Filled only by the static block below, keyed by code; a TreeMap keeps the keys in ascending
     * code order.
     */
    private static Map<Integer, E_REFUND_STATE> byCode = new TreeMap<>();

    static{
        for(int i = 0; i < E_REFUND_STATE.values().length; i++){
            // The code is the constant's declaration position; it is written to the database and
            // sent to the server, so inserting or reordering constants changes it.
            E_REFUND_STATE.values()[i].code = i;
            byCode.put(E_REFUND_STATE.values()[i].code, E_REFUND_STATE.values()[i]);
        }
    }

    /**
     * Not final because it is assigned in the static block, after the constants are built.
     */
    private int code;

    /**
     * Any code outside 0 to 8, such as -1, gives E_REFUND_STATE_UNKNOWN, the same state the
     * importers give a state text they do not know.
     */
    public static E_REFUND_STATE fromCode(int code){
        E_REFUND_STATE result = byCode.get(code);
        if(result == null){
            return E_REFUND_STATE_UNKNOWN;
        }
        return result;
    }

    public int getCode(){
        return code;
    }
}

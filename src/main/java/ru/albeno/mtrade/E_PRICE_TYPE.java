/*
 * Price kinds numbered 0 to 3 by declaration position through getCode; unlike the state enums,
 * there is no lookup from a code back to a constant.
 */
package ru.albeno.mtrade;

enum E_PRICE_TYPE {
    E_PRICE_TYPE_ROZN,
    E_PRICE_TYPE_M_OPT,
    E_PRICE_TYPE_OPT,
    E_PRICE_TYPE_INCOM;

    static{
        for(int i = 0; i < E_PRICE_TYPE.values().length; i++){
            // The code is the constant's declaration position; it is written to the database and
            // sent to the server, so inserting or reordering constants changes it.
            E_PRICE_TYPE.values()[i].code = i;
        }
    }

    private int code;

    public int getCode(){
        return code;
    }
}

package ru.albeno.mtrade;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Map;
import java.util.TreeMap;

enum E_PRICE_TYPE implements Parcelable {
    E_PRICE_TYPE_ROZN,
    E_PRICE_TYPE_M_OPT,
    E_PRICE_TYPE_OPT,
    E_PRICE_TYPE_INCOM;

    private static Map<Integer, E_PRICE_TYPE> byCode = new TreeMap<>();

    static{
        for(int i = 0; i < E_PRICE_TYPE.values().length; i++){
            // The code is the constant's declaration position; it is written to the database and
            // sent to the server, so inserting or reordering constants changes it.
            E_PRICE_TYPE.values()[i].code = i+0;
            byCode.put(E_PRICE_TYPE.values()[i].code, E_PRICE_TYPE.values()[i]);
        }
    }

    private int code;

    /**
     * Any code outside 0 to 3 gives E_PRICE_TYPE_ROZN, the price type the client importer gives a
     * price type code it does not know; so does reading such a value from a parcel.
     */
    public static E_PRICE_TYPE fromCode(int code){
        E_PRICE_TYPE result = byCode.get(code);
        if(result == null){
            return E_PRICE_TYPE_ROZN;
        }
        return result;
    }

    public int getCode(){
        return code;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int i) {
        out.writeInt(code);
    }

    public static final Creator<E_PRICE_TYPE> CREATOR = new Creator<E_PRICE_TYPE>() {
        @Override
        public E_PRICE_TYPE createFromParcel(Parcel parcel) {
            return E_PRICE_TYPE.fromCode(parcel.readInt());
        }

        @Override
        public E_PRICE_TYPE[] newArray(int i) {
            return new E_PRICE_TYPE[i];
        }
    };
}

/*
 * Enumerates trade kinds with int codes that start at 1 rather than 0. Each value crosses a Parcel
 * as that single int and is read back through fromCode.
 */
package ru.albeno.mtrade;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Map;
import java.util.TreeMap;

enum E_TRADE_TYPE implements Parcelable{
    E_TRADE_TYPE_NAL,
    E_TRADE_TYPE_BEZNAL,
    E_TRADE_TYPE_CONSIGNATION,
    E_TRADE_TYPE_ROZN;

    private static Map<Integer, E_TRADE_TYPE> byCode = new TreeMap<>();

    static{
        for(int i = 0; i < E_TRADE_TYPE.values().length; i++){
            // Code is position plus one: NAL 1, BEZNAL 2, CONSIGNATION 3, ROZN 4.
            E_TRADE_TYPE.values()[i].code = i+1;
            byCode.put(E_TRADE_TYPE.values()[i].code, E_TRADE_TYPE.values()[i]);
        }
    }

    private int code;

    /**
     * There is no fallback here, so 0, a negative code or anything above 4 returns null, and
     * createFromParcel does the same for such an int.
     */
    public static E_TRADE_TYPE fromCode(int code) { return byCode.get(code); }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int i) {
        out.writeInt(code);
    }

    public static final Creator<E_TRADE_TYPE> CREATOR = new Creator<E_TRADE_TYPE>() {
        @Override
        public E_TRADE_TYPE createFromParcel(Parcel parcel) {
            return E_TRADE_TYPE.fromCode(parcel.readInt());
        }

        @Override
        public E_TRADE_TYPE[] newArray(int i) {
            return new E_TRADE_TYPE[i];
        }
    };

}

/*
 * Enumerates message kinds and gives each an int code equal to its declaration position. The code
 * is written to an Android Parcel as one int and turned back into a constant through fromCode.
 */
package ru.albeno.mtrade;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Map;
import java.util.TreeMap;

enum E_MESSAGE_TYPES implements Parcelable {
    E_MESSAGE_TYPE_MESSAGE,//текстовое сообщение
    E_MESSAGE_TYPE_PHOTO,  //фотография
    E_MESSAGE_TYPE_DEBT,
    E_MESSAGE_TYPE_SALES;

    private static Map<Integer, E_MESSAGE_TYPES> byCode = new TreeMap<>();

    static{
        // Codes are set once at class load: MESSAGE 0, PHOTO 1, DEBT 2, SALES 3. Reordering the
        // constants changes every code.
        for(int i = 0; i < E_MESSAGE_TYPES.values().length; i++){
            E_MESSAGE_TYPES.values()[i].code = i;
            byCode.put(E_MESSAGE_TYPES.values()[i].code, E_MESSAGE_TYPES.values()[i]);
        }
    }

    private int code;

    public static E_MESSAGE_TYPES fromCode(int code){
        // Codes past the last one fall back to code 0, so 7 gives E_MESSAGE_TYPE_MESSAGE. A
        // negative code finds no key and returns null.
        if(code >= byCode.size()){
            return byCode.get(0);
        }else{
            return byCode.get(code);
        }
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

    public static final Creator<E_MESSAGE_TYPES> CREATOR = new Creator<E_MESSAGE_TYPES>() {
        @Override
        public E_MESSAGE_TYPES createFromParcel(Parcel parcel) {
            return E_MESSAGE_TYPES.fromCode(parcel.readInt());
        }

        @Override
        public E_MESSAGE_TYPES[] newArray(int i) {
            return new E_MESSAGE_TYPES[i];
        }
    };
}

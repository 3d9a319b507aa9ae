/*
 * Enum with four constants that travel through Android Parcels as an int code, which the static
 * block sets to each constant's declaration index and registers in a lookup map.
 */
package ru.albeno.mtrade;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Map;
import java.util.TreeMap;

enum E_BW implements Parcelable {

    E_BW_UPR,
    E_BW_BOTH,
    E_BW_TARA,
    E_BW_BPZ;

    private static Map<Integer, E_BW> byCode;

    static {
        // Each code equals the constant's position, so reordering constants changes what written
        // parcels decode to.
        byCode = new TreeMap<>();
        for (int i = 0; i < E_BW.values().length; i++) {
            E_BW.values()[i].code = i;
            E_BW.byCode.put(E_BW.values()[i].code, E_BW.values()[i]);
        }
    }

    public static E_BW fromCode(int code) {
        // Returns null for codes outside 0 to 3, such as 7.
        return byCode.get(code);
    }

    private int code;

    public int getCode() {
        return code;
    }


    public static final Creator<E_BW> CREATOR = new Creator<E_BW>() {
        @Override
        public E_BW createFromParcel(Parcel in) {
            return E_BW.fromCode(in.readInt());
        }

        @Override
        public E_BW[] newArray(int size) {
            return new E_BW[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // createFromParcel reads this int back through fromCode.
        dest.writeInt(this.code);
    }
}

/*
 * Reads a JWAASPRN reply whose fields are indexed by the ordinals of the nested enum. Each isX
 * check compares the PRN fields with a fixed set of strings and returns false when the list is too
 * short to hold the fields it reads. The checks are independent of each other: isAuto reads only
 * the field at index 4, so it can be true together with any one PRN check.
 */
package com.jalnero.geode.messages;

import java.util.List;

public class JwaasprnMessage extends HemisphereMessage {
    public static final String TYPE = "JWAASPRN";

    /**
     * Ordinal equals field index: ID 0, PRN1 1, PRN2 2, PRN3 3, AUTO 4.
     */
    enum JWAASPRN {
        ID,
        PRN1,
        PRN2,
        PRN3,
        AUTO
    }

    protected JwaasprnMessage(List<String> parts) {
        mData = parts;
    }

    public boolean isNone() {

        // A size above 3 guarantees indexes 1 to 3 exist; comparisons are exact, so "00" does not
        // count as "0".
        if(mData.size() > JWAASPRN.PRN3.ordinal()){
            boolean prn1 = mData.get(JWAASPRN.PRN1.ordinal()).equals("0");
            boolean prn2 = mData.get(JWAASPRN.PRN2.ordinal()).equals("0");
            boolean prn3 = mData.get(JWAASPRN.PRN3.ordinal()).equals("0");

            return prn1 && prn2 && prn3;
        } else {
            return false;
        }
    }

    public boolean isEgnos() {
        if(mData.size() > JWAASPRN.PRN3.ordinal()){
            boolean prn1 = mData.get(JWAASPRN.PRN1.ordinal()).equals("120");
            boolean prn2 = mData.get(JWAASPRN.PRN2.ordinal()).equals("124");
            boolean prn3 = mData.get(JWAASPRN.PRN3.ordinal()).equals("126");

            return prn1 && prn2 && prn3;
        } else {
            return false;
        }
    }

    public boolean isGagan() {
        // Only PRN1 is checked, so whatever PRN2 and PRN3 hold is ignored, and two fields are
        // enough.
        if(mData.size() > JWAASPRN.PRN1.ordinal()){
            return mData.get(JWAASPRN.PRN1.ordinal()).equals("127");
        } else {
            return false;
        }
    }

    public boolean isSdcm() {
        if(mData.size() > JWAASPRN.PRN3.ordinal()){
            boolean prn1 = mData.get(JWAASPRN.PRN1.ordinal()).equals("125");
            boolean prn2 = mData.get(JWAASPRN.PRN2.ordinal()).equals("141");
            boolean prn3 = mData.get(JWAASPRN.PRN3.ordinal()).equals("140");

            return prn1 && prn2 && prn3;
        } else {
            return false;
        }

    }

    public boolean isMsas() {
        // Checks PRN1 and PRN2 only; PRN3 is ignored.
        if(mData.size() > JWAASPRN.PRN2.ordinal()){
            boolean prn1 = mData.get(JWAASPRN.PRN1.ordinal()).equals("129");
            boolean prn2 = mData.get(JWAASPRN.PRN2.ordinal()).equals("137");

            return prn1 && prn2;
        } else {
            return false;
        }
    }

    public boolean isWaas() {
        if(mData.size() > JWAASPRN.PRN3.ordinal()){
            boolean prn1 = mData.get(JWAASPRN.PRN1.ordinal()).equals("133");
            boolean prn2 = mData.get(JWAASPRN.PRN2.ordinal()).equals("135");
            boolean prn3 = mData.get(JWAASPRN.PRN3.ordinal()).equals("138");

            return prn1 && prn2 && prn3;
        } else {
            return false;
        }
    }

    public boolean isAuto() {
        // Needs five fields and matches "AUTO" case-sensitively.
        if(mData.size() > JWAASPRN.AUTO.ordinal()) {
            return mData.get(JWAASPRN.AUTO.ordinal()).equals("AUTO");
        } else {
            return false;
        }

    }

}

package com.jalnero.geode.messages;

import java.util.List;

public class JwaasprnMessage extends HemisphereMessage {
    public static final String TYPE = "JWAASPRN";

    /**
     * Ordinals double as field indexes: ID 0, PRN1 1, PRN2 2, PRN3 3, AUTO 4.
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

    /**
     * True only when all three PRN fields are exactly "0". Fewer than four fields gives false.
     */
    public boolean isNone() {

        if(mData.size() > JWAASPRN.PRN3.ordinal()){
            boolean prn1 = mData.get(JWAASPRN.PRN1.ordinal()).equals("0") ? true : false;
            boolean prn2 = mData.get(JWAASPRN.PRN2.ordinal()).equals("0") ? true : false;
            boolean prn3 = mData.get(JWAASPRN.PRN3.ordinal()).equals("0") ? true : false;

            return prn1 && prn2 && prn3 ? true : false;
        } else {
            return false;
        }
    }

    /**
     * Each of these checks is an exact, ordered string match. The same PRNs in another order, or
     * with leading zeros, do not match.
     */
    public boolean isEgnos() {
        if(mData.size() > JWAASPRN.PRN3.ordinal()){
            boolean prn1 = mData.get(JWAASPRN.PRN1.ordinal()).equals("120") ? true : false;
            boolean prn2 = mData.get(JWAASPRN.PRN2.ordinal()).equals("124") ? true : false;
            boolean prn3 = mData.get(JWAASPRN.PRN3.ordinal()).equals("126") ? true : false;

            return prn1 && prn2 && prn3 ? true : false;
        } else {
            return false;
        }
    }

    public boolean isGagan() {
        if(mData.size() > JWAASPRN.PRN1.ordinal()){
            return mData.get(JWAASPRN.PRN1.ordinal()).equals("127") ? true : false;
        } else {
            return false;
        }
    }

    public boolean isSdcm() {
        if(mData.size() > JWAASPRN.PRN3.ordinal()){
            boolean prn1 = mData.get(JWAASPRN.PRN1.ordinal()).equals("125") ? true : false;
            boolean prn2 = mData.get(JWAASPRN.PRN2.ordinal()).equals("141") ? true : false;
            boolean prn3 = mData.get(JWAASPRN.PRN3.ordinal()).equals("140") ? true : false;

            return prn1 && prn2 && prn3 ? true : false;
        } else {
            return false;
        }

    }

    /**
     * Only two PRNs are compared here, so three fields are enough.
     */
    public boolean isMsas() {
        if(mData.size() > JWAASPRN.PRN2.ordinal()){
            boolean prn1 = mData.get(JWAASPRN.PRN1.ordinal()).equals("129") ? true : false;
            boolean prn2 = mData.get(JWAASPRN.PRN2.ordinal()).equals("137") ? true : false;

            return prn1 && prn2 ? true : false;
        } else {
            return false;
        }
    }

    public boolean isWaas() {
        if(mData.size() > JWAASPRN.PRN3.ordinal()){
            boolean prn1 = mData.get(JWAASPRN.PRN1.ordinal()).equals("133") ? true : false;
            boolean prn2 = mData.get(JWAASPRN.PRN2.ordinal()).equals("135") ? true : false;
            boolean prn3 = mData.get(JWAASPRN.PRN3.ordinal()).equals("138") ? true : false;

            return prn1 && prn2 && prn3 ? true : false;
        } else {
            return false;
        }
    }

    /**
     * Needs a fifth field equal to "AUTO", and case matters.
     */
    public boolean isAuto() {
        if(mData.size() > JWAASPRN.AUTO.ordinal()) {
            boolean auto = mData.get(JWAASPRN.AUTO.ordinal()).equals("AUTO") ? true : false;

            return auto;
        } else {
            return false;
        }

    }

}

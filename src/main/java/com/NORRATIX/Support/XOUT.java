package com.NORRATIX.Support;

//an output parameter: the called method writes its result into Obj
public class XOUT<T> {

    public final XOBJ<T> Obj;

    public XOUT(XOBJ<T> parObj) {
        Obj = parObj;
    }
}

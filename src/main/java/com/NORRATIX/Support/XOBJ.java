package com.NORRATIX.Support;

//a mutable holder, so that a method can write its result into an object of the caller
public class XOBJ<T> {

    public T Value;

    public XOBJ() {
    }

    public XOBJ(T parValue) {
        Value = parValue;
    }

    public T get() {
        return Value;
    }

    public void set(T parValue) {
        Value = parValue;
    }

    public boolean isNull() {
        return Value == null;
    }

    public XOUT<T> Out() {
        return new XOUT<>(this);
    }
}

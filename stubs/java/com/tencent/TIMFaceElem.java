// Stands in for the Tencent IM SDK's face (emoticon) element.
package com.tencent;

public class TIMFaceElem extends TIMElem {
    private int index;

    public TIMFaceElem() {
        super(TIMElemType.Face);
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public int getIndex() {
        return index;
    }
}

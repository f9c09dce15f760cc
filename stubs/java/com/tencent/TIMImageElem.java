// Stands in for the Tencent IM SDK's image element; in the in-process store the image stays a local file path.
package com.tencent;

public class TIMImageElem extends TIMElem {
    private String path;

    public TIMImageElem() {
        super(TIMElemType.Image);
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }
}

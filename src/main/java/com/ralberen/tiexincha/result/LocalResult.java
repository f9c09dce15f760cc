/*
 * Result created inside the app rather than parsed from a reply; it marks itself type 2 and
 * carries a status and message.
 */
package com.ralberen.tiexincha.result;

public class LocalResult extends BaseResult {
    public int status = -1;
    public String message;

    public LocalResult(int status, String message) {
        type = 2;
        this.status = status;
        this.message = message;
    }
}

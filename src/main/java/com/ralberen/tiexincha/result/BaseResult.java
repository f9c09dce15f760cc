/*
 * Common base for result objects; type tells server results (1) from local ones (2).
 */
package com.ralberen.tiexincha.result;

public class BaseResult {
    public int type;
}

/*
 * Abstract area exposing a display label and an id.
 */
package com.ralberen.tiexincha.model;

public abstract class BaseArea {
    public abstract String getLabel();

    public abstract String getAreaId();
}

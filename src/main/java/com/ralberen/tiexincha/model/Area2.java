package com.ralberen.tiexincha.model;

public abstract class Area2 {
    public abstract String getLabel();

    public abstract String getAreaId();
}

/*
 * Base for models that expose images and build their own request.
 */
package com.ralberen.tiexincha.model;

import com.ralberen.tiexincha.request.BaseRequest;

import java.util.List;

public abstract class BaseModel {
    public abstract List<ProductImage> getImages();

    public abstract BaseRequest createRequest();
}

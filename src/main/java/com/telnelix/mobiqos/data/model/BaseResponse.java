/*
 * Response type that uses BaseModel's fields unchanged.
 */
package com.telnelix.mobiqos.data.model;

public class BaseResponse extends BaseModel {
}

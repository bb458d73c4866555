/*
 * Holds data describing one view: an address string, a RectF, an id, a URL, position, size and a
 * direction string. Plain getters and setters expose every field, and toString lists them all. The
 * public rectf and the separate X, Y, Width and Hight floats are stored independently, so setting
 * one leaves the others unchanged.
 */
package com.prisavo.wae.Animation;

import android.graphics.RectF;

public class JSViewInfo{
	
	/**
	 * address and rectf are public, so they can be read and written directly as well as through
	 * their accessors.
	 */
	public String address;
	public RectF rectf;
	private String Id;
	private String Url;
	private float X;
	private float Y;
	private float Width;
	private float Hight;
	private String direction;
	
	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public RectF getRectf() {
		return rectf;
	}

	public void setRectf(RectF rectf) {
		this.rectf = rectf;
	}

	public String getId() {
		return Id;
	}
	public void setId(String id) {
		Id = id;
	}
	public String getUrl() {
		return Url;
	}
	public void setUrl(String url) {
		Url = url;
	}
	public float getX() {
		return X;
	}
	public void setX(float x) {
		X = x;
	}
	public float getY() {
		return Y;
	}
	public void setY(float y) {
		Y = y;
	}
	public float getWidth() {
		return Width;
	}
	public void setWidth(float width) {
		Width = width;
	}
	public float getHight() {
		return Hight;
	}
	public void setHight(float hight) {
		Hight = hight;
	}
	public String getDirection() {
		return direction;
	}
	public void setDirection(String direction) {
		this.direction = direction;
	}
	@Override
	public String toString() {
		return "JSViewInfo [address=" + address + ", rectf=" + rectf + ", Id="
				+ Id + ", Url=" + Url + ", X=" + X + ", Y=" + Y + ", Width="
				+ Width + ", Hight=" + Hight + ", direction=" + direction + "]";
	}
}

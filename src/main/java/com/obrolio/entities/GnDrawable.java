/*
 * Holds a plain drawable and an optional nine-patch drawable side by side. Callers can read either
 * one directly, or ask for the nine-patch first with the plain drawable as fallback.
 */
package com.obrolio.entities;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;

public class GnDrawable{
	private Drawable drawable;
	private NinePatchDrawable ninePatchDrawable;
	public GnDrawable (Drawable dr) {
		drawable = dr;
	}
	public GnDrawable(NinePatchDrawable npd){
		ninePatchDrawable = npd;
	}
	public GnDrawable(Drawable dr, NinePatchDrawable npd){
		drawable = dr;
		ninePatchDrawable = npd;
	}
	public Drawable getDrawable(){
		return drawable;
	}
	/**
	 * 
	 * @return if there is NinePatchDrawable, it returns it, otherwise it returns the drawable
	 */
	public Drawable getDrawableVal() {
		// A set nine-patch always wins, even when a plain drawable is also set; with neither set
		// this returns null.
		return ninePatchDrawable == null ? drawable : ninePatchDrawable;
	}
	public NinePatchDrawable getNinePatchDrawable(){
		return ninePatchDrawable;
	}
	public void setDrawable(Drawable dr){
		drawable = dr;
	}
	public void setNinePatchDrawable(NinePatchDrawable npd){
		ninePatchDrawable = npd;
	}
}

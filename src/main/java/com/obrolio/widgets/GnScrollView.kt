/*
 * Lets layout attributes style a ScrollView. invokeObrolioMethod handles a scrollbar style named
 * as a View constant and a thumb color, returning true for those two and false otherwise. All
 * other hooks are empty, and both configuration maps are null.
 */
package com.obrolio.widgets

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.os.Build
import android.view.View
import android.widget.ScrollView

import app.actions.ActionRunner
import com.obrolio.layout.XmlLayoutInflater
import com.obrolio.widgets.configuration.GnWidgetLifeCycle

import java.lang.reflect.Field
import java.lang.reflect.Method

class GnScrollView(context: Context) : ScrollView(context),
    GnWidgetLifeCycle {

    override fun setupWidget() {
    }

    override fun removeWidget() {
    }

    override fun backLoad() {
    }

    override fun onSetTagComplete(tag: Any?) {
    }

    override fun invokeObrolioMethod(
        appId: String?,
        androidElement: View?,
        attributeName: String?,
        attributeValue: String?,
        parser: XmlLayoutInflater?
    ): Boolean {
        // A null parser or a null lookup leaves the style unchanged. A non-Int result throws from
        // the cast.
        when (attributeName) {
            "gn:scrollBarStyle" -> {
                (parser?.findConstant(View::class.java, attributeValue) as Int?)?.let {
                    scrollBarStyle = it
                }
                return true
            }
            "gn:scrollBarColor" -> {
                // parseColor runs outside the try, so a bad color string throws to the caller on
                // every API level.
                val scrollbarDrawable = ColorDrawable(Color.parseColor(attributeValue))
                // From API 29, the thumb drawable has a public setter.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    this.verticalScrollbarThumbDrawable = scrollbarDrawable
                } else {
                    // Older platforms have no public API for the thumb drawable, so it is set through reflection
                    try {
                        // Walks View's scroll cache to its scrollbar object and invokes
                        // setVerticalThumbDrawable. A null step skips the rest, while a missing
                        // field or method throws into the catch.
                        val mScrollCache = View::class.java.getDeclaredField("mScrollCache");
                        mScrollCache.isAccessible = true;
                        val mScrollCacheObject = mScrollCache.get(this);
                        val scrollBarField: Field? =
                            mScrollCacheObject?.let { it.javaClass.getDeclaredField("scrollBar") };
                        scrollBarField?.isAccessible = true;
                        val scrollBarObject: Any? =
                            scrollBarField?.get(mScrollCacheObject);
                        val setVerticalThumbDrawable: Method? =
                            scrollBarObject?.let {
                                it.javaClass.getDeclaredMethod(
                                    "setVerticalThumbDrawable",
                                    Drawable::class.java
                                )
                            };
                        setVerticalThumbDrawable?.isAccessible = true;
                        setVerticalThumbDrawable?.invoke(scrollBarObject, scrollbarDrawable);
                    } catch (e: Exception) {
                        // On failure, the thumb stays as it was, and the attribute still returns
                        // true.
                        e.printStackTrace();
                    }
                }
                return true
            }
            else -> return false
        }
    }

    override fun onAllMethodsInvoked(androidElement: View?) {
    }

    override fun setGlobalEventHandlerReference(glEvHandler: ActionRunner?) {
    }

    override fun storageConfiguration(): MutableMap<Any, Any>? = null

    override fun layoutConfiguration(): MutableMap<Any, Any>? = null
}

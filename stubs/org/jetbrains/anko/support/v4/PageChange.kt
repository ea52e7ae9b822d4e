// Stand-in for Anko's ViewPager listener helper (not served by any registry here).
package org.jetbrains.anko.support.v4

import androidx.viewpager.widget.ViewPager

fun ViewPager.onPageChangeListener(init: PageChangeListener.() -> Unit) =
    addOnPageChangeListener(PageChangeListener().apply(init))

class PageChangeListener : ViewPager.SimpleOnPageChangeListener() {
    private var pageSelected: ((Int) -> Unit)? = null

    fun onPageSelected(handler: (Int) -> Unit) {
        pageSelected = handler
    }

    override fun onPageSelected(position: Int) {
        pageSelected?.invoke(position)
    }
}

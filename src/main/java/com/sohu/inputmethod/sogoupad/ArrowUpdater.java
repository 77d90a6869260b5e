/*
 * Lets candidate containers be told to refresh their paging arrow buttons.
 */
package com.sohu.inputmethod.sogoupad;

interface ArrowUpdater {
    public void updateArrowStatus();
}

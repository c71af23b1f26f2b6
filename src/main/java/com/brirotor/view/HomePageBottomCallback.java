/*
 * Callback contract combining a back-press hook with the Context access inherited from IView.
 */
package com.brirotor.view;

public interface HomePageBottomCallback extends IView {
    public void onBackPress();
}

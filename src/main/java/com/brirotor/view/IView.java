/*
 * Minimal view contract whose only member supplies an Android Context to callers.
 */
package com.brirotor.view;

import android.content.Context;

public interface IView {
    Context getContext();
}

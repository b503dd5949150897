/*
 * Single-method contract for stopping background work, implemented by BaseAsyncTask.
 */
package com.evbedor.anfang.util;

public interface IAsyncTaskControler {

    public void stop();
}

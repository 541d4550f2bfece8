/*
 * Callback with three onSuccess overloads; downloads use the FileData one.
 */
package com.game.bolach5;

public interface VolleyCallback {
    void onSuccess(String result);
    void onSuccess(FileData result);
    void onSuccess(String result, String type);
}

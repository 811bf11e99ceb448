/*
 * Declares one unit of work with no arguments and no result.
 */
package com.lorvevel.utapp.sdk.connect;

public interface Task {
    void execute();
}

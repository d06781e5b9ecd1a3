/*
 * Stand-in for the permissions library that no registry here serves: only the members this
 * app calls. Handler run when every asked permission is granted.
 */
package com.nabinbhandari.android.permissions;

public abstract class a {

    /**
     * Runs when every permission is granted.
     */
    public abstract void a();
}

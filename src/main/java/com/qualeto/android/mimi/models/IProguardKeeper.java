package com.qualeto.android.mimi.models;

/**
 * Marker interface.
 */
public interface IProguardKeeper {

}

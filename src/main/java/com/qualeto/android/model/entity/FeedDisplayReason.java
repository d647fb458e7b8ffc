/*
 * Feed display reasons carrying no data; OrgSecret converts server values to them by name.
 */
package com.qualeto.android.model.entity;

public enum FeedDisplayReason {

    UNKNOWN(),
    FRIEND(),
    FOF(), 
    CIRCLE(), 
    LBF(), 
    HOT(),
    NEARBY(),
    TOPIC(), 
    SCHOOLMATE(), 
    COLLEAGUE();
}

/*
 * A circle of the crowd kind. It adds no fields, but it has its own class for type checks, equals
 * and Jackson's class marker. It also offers converters from server MobileCrowd objects.
 */
package com.qualeto.android.mimi.models.entities.circle;

import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.qualeto.mimi.model.domain.mobile.MobileCrowd;

import java.util.ArrayList;
import java.util.List;

@JsonTypeInfo(use=JsonTypeInfo.Id.MINIMAL_CLASS)
public class Crowd extends Circle {

    private static final long serialVersionUID = 6216106968654670566L;

    public Crowd(){
        super();
    }

    public Crowd(String crowdId, String crowdName){
        super(crowdId, crowdName);
    }

    public static Crowd parseCrowd(MobileCrowd mobileCrowd){
        // A null MobileCrowd gives null, so callers must check the result before using it.
        return mobileCrowd == null ? null : new Crowd(mobileCrowd.getId(), mobileCrowd.getName());
    }

    /**
     * The list itself must not be null, or the loop throws. Null entries become null elements, so
     * the result matches the input's size and order.
     */
    public static List<Crowd> parseList(List<MobileCrowd> mobileCrowdList){
        List<Crowd> result = new ArrayList<Crowd>();
        for(MobileCrowd mobileCrowd : mobileCrowdList){
            result.add(parseCrowd(mobileCrowd));
        }
        return result;
    }
}

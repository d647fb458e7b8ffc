package com.qualeto.mimi.model.domain.mobile;

import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.io.Serializable;
import java.util.Date;

/**
 * Base of every chat message. MINIMAL_CLASS writes the subclass name into the JSON, so a list of
 * messages is read back into the right subclasses.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.MINIMAL_CLASS)
public abstract class MobileChatMessage implements Serializable {
    private static final long serialVersionUID = 1L;
    private String id;
    private Date time;

    MobileChatMessage() {
    }

    public MobileChatMessage(String id, Date time) {
        this.id = id;
        this.time = time;
    }

    public String getId() {
        return id;
    }

    public Date getTime() {
        return time;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setTime(Date time) {
        this.time = time;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((id == null) ? 0 : id.hashCode());
        result = prime * result + ((time == null) ? 0 : time.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null || !(obj instanceof MobileChatMessage))
            return false;
        MobileChatMessage other = (MobileChatMessage) obj;
        if (id == null) {
            if (other.id != null)
                return false;
        } else if (!id.equals(other.id))
            return false;
        if (time == null) {
            if (other.time != null)
                return false;
        } else if (!time.equals(other.time))
            return false;
        return true;
    }

    @Override
    public String toString() {
        return "MobileChatMessage [id=" + id + ", time=" + time + "]";
    }
}

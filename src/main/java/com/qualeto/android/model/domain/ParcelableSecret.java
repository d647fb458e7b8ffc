/*
 * Lets a MobileSecret be passed through an Android Parcel. The constructors fill the inherited
 * fields directly, or copy them from any MobileSecret. writeToParcel writes the eight fields in a
 * fixed order, and CREATOR reads them back in that same order, so the two must always be changed
 * together.
 */
package com.qualeto.android.model.domain;

import android.os.Parcel;
import android.os.Parcelable;

import com.qualeto.mimi.model.domain.mobile.MobileSecret;

public class ParcelableSecret extends MobileSecret implements Parcelable {
    public ParcelableSecret(String id){
        // Only the id is set; content and imageUrl are null, and the rest take the defaults of the
        // next constructor.
        this(id, null, null);
    }
    
    public ParcelableSecret(String id, String content, String imageUrl){
        // Defaults: no source, zero like and comment counts, not liked by the current user, and
        // commenting allowed.
        this(id, content, imageUrl, null, 0, 0, false, true);
    }
    
    public ParcelableSecret(String id, String content, String imageUrl, String source,
            long likedCounts, long commentCounts, boolean likedByCurUser, boolean canComment){
        this.id = id;
        this.content = content;
        this.imageUrl = imageUrl;
        this.source = source;
        this.likedCounts = likedCounts;
        this.commentCounts = commentCounts;
        this.likedByCurUser = likedByCurUser;
        this.canComment = canComment;
    }
    
    /**
     * Copies each field through the getters; a null argument throws NullPointerException.
     */
    public ParcelableSecret(MobileSecret mobileSecret){
        this.id = mobileSecret.getId();
        this.content = mobileSecret.getContent();
        this.imageUrl = mobileSecret.getImageUrl();
        this.source = mobileSecret.getSource();
        this.likedCounts = mobileSecret.getLikedCounts();
        this.commentCounts = mobileSecret.getCommentCounts();
        this.likedByCurUser = mobileSecret.isLikedByCurUser();
        this.canComment = mobileSecret.canComment();
    }

    // ========== Parcelable methods ==========

    @Override
    public int describeContents() {
        // 0 means the flattened data holds no special objects such as file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(content);
        dest.writeString(imageUrl);
        dest.writeString(source);
        dest.writeLong(likedCounts);
        dest.writeLong(commentCounts);
        // Booleans are stored as the ints 1 or 0, and the reader treats only 1 as true.
        dest.writeInt(likedByCurUser ? 1 : 0);
        dest.writeInt(canComment ? 1 : 0);
    }
    
    public static final Parcelable.Creator<ParcelableSecret> CREATOR
        = new Parcelable.Creator<ParcelableSecret>() {
            @Override
            public ParcelableSecret createFromParcel(Parcel in) {
                // Java evaluates arguments left to right, so the reads consume values in the order
                // writeToParcel wrote them: id, content, imageUrl, source, then the counts and
                // flags.
                return new ParcelableSecret(in.readString(), in.readString(), in.readString(),
                        in.readString(), in.readLong(), in.readLong(), in.readInt() == 1,
                        in.readInt() == 1);
            }

            @Override
            public ParcelableSecret[] newArray(int size) {
                return new ParcelableSecret[size];
            }
    };
}

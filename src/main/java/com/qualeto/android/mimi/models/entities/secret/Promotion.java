/*
 * Client-side, serializable copy of a MobilePromotion: parsePromotion copies each field across,
 * converting the two images through Image.parseImage, and parsePromotions applies that to a whole
 * list. After creation only the display position can be changed; every other field is read-only
 * from outside the class.
 */
package com.qualeto.android.mimi.models.entities.secret;

import com.qualeto.android.mimi.models.entities.Image;
import com.qualeto.mimi.model.domain.mobile.MobilePromotion;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Promotion implements Serializable {

	private static final long serialVersionUID = -5289437308441544859L;
	
	private String id;
	private String content;
	private String shareContent;
	private Image image;
	private Image shareImage;
	private String reason;
    private int displayPosition;
    private String url;
    private boolean openInterior;
    private String sharePath;
    private boolean shareable;
    
    /**
     * Used by parsePromotion, which fills every field directly right after creating the instance.
     */
    Promotion() {}

    public Promotion(String id, String content, String shareContent, Image image, Image shareImage, String reason,
			int displayPosition, String url, boolean openInterior, String sharePath, boolean shareable) {
		this.id = id;
		this.content = content;
		this.shareContent = shareContent;
		this.image = image;
		this.shareImage = shareImage;
		this.reason = reason;
		this.displayPosition = displayPosition;
		this.url = url;
		this.openInterior = openInterior;
		this.sharePath = sharePath;
		this.shareable = shareable;
	}

	public String getId() {
        return id;
    }

    public String getContent() {
        return content;
    }

    public String getShareContent() {
        return shareContent;
    }
    
    public Image getImage() {
		return image;
	}
    
    public Image getShareImage() {
		return shareImage;
	}

    public String getReason() {
		return reason;
	}
    
    public int getDisplayPosition() {
		return displayPosition;
	}
    
    /**
     * The only setter, letting callers move a promotion's slot after it has been parsed.
     */
    public void setDisplayPosition(int displayPosition) {
		this.displayPosition = displayPosition;
	}
    
	public String getUrl() {
		return url;
	}
	
	public boolean isOpenInterior() {
		return openInterior;
	}
	
	public String getSharePath() {
		return sharePath;
	}
	
	public boolean isShareable() {
		return shareable;
	}
	
	@Override
	public String toString() {
		return "Promotion [id=" + id + ", content=" + content + ", shareContent=" + shareContent + ", image=" + image
				+ ", shareImage=" + shareImage + ", reason=" + reason + ", displayPosition=" + displayPosition
				+ ", url=" + url + ", openInterior=" + openInterior + ", sharePath=" + sharePath + ", shareable="
				+ shareable + "]";
	}

    /**
     * Returns null for a null input; otherwise builds a fresh Promotion on every call, with no
     * caching or sharing between calls.
     */
    public static Promotion parsePromotion(MobilePromotion promotion) {
        if(promotion == null) {
            return null;
        }
        Promotion p = new Promotion();
        p.id = promotion.getId();
        p.content = promotion.getContent();
        p.shareContent = promotion.getShareContent();
        // Image conversion is delegated, so whatever Image.parseImage returns for a missing image
        // is what image and shareImage end up holding.
        p.image = Image.parseImage(promotion.getImage());
        p.shareImage = Image.parseImage(promotion.getShareImage());
        p.reason = promotion.getReason();
        p.displayPosition = promotion.getDisplayPosition();
        p.url = promotion.getUrl();
        p.openInterior = promotion.isOpenInterior();
        p.sharePath = promotion.getSharePath();
        p.shareable = promotion.isShareable();
        return p;
    }


    /**
     * Maps one for one and keeps order: the result has the same size as the input, and a null
     * element becomes a null entry rather than being dropped. The input list itself must not be
     * null, since the for-each loop dereferences it.
     */
    public static List<Promotion> parsePromotions(
            List<MobilePromotion> mobilePromotions) {
        List<Promotion> ps = new ArrayList<Promotion>();
        for (MobilePromotion mobilePromotion : mobilePromotions) {
            Promotion p = parsePromotion(mobilePromotion);
            ps.add(p);
        }
        return ps;
    }

}

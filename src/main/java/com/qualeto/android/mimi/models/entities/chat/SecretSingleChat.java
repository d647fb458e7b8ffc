/*
 * Holds a one-to-one chat that is tied to a secret. It adds the secret's id, text, image url, an
 * all-blocked flag and an owner flag to the timer, blocking and converser fields it inherits from
 * SingleChatBase.
 */
package com.qualeto.android.mimi.models.entities.chat;

public class SecretSingleChat extends SingleChatBase {

    private static final long serialVersionUID = -4780765100308934519L;

    /*
     * 秘密Id
     */
    String secretId;

    /*
     * 秘密内容
     */
    String secretContent;
    
    /*
     * 秘密图片url
     */
    String secretImageUrl;
    
    /*
     * 是否全部否决
     */
    boolean allBlocked;
    
    /*
     * 是否是秘密的主人
     */
    boolean isSecretOwner;
    
    /**
     * Every field, including the inherited ones, keeps its default here, so secretId is null and
     * totalTimeInMs starts at 300000 ms.
     */
    public SecretSingleChat()
	{
		
	}
	
	/**
	 * super() sets up the inherited fields at their defaults: remainTimeInMs is null and
	 * totalTimeInMs is 300000 ms, so only the secret fields come from the arguments.
	 */
	public SecretSingleChat(String secretId, String secretContent, String secretImageUrl, boolean allBlocked, boolean isSecretOwner)
	{
		super();
		this.secretId = secretId;
		this.secretContent = secretContent;
		this.secretImageUrl = secretImageUrl;
		this.allBlocked = allBlocked;
		this.isSecretOwner = isSecretOwner;
	}
	
    public String getSecretId()
    {
        return secretId;
    }
    
    public void setSecretId(String secretId)
    {
        this.secretId = secretId;
    }
    
    public String getSecretContent()
    {
        return secretContent;
    }
    
    public void setSecretContent(String secretContent)
    {
        this.secretContent = secretContent;
    }
    
    public String getSecretImageUrl()
    {
        return secretImageUrl;
    }
    
    public void setSecretImageUrl(String secretImageUrl)
    {
        this.secretImageUrl = secretImageUrl;
    }

	public boolean isAllBlocked() {
		return allBlocked;
	}

	public void setAllBlocked(boolean allBlocked) {
		this.allBlocked = allBlocked;
	}

	public boolean isSecretOwner() {
		return isSecretOwner;
	}

	/**
	 * The setter is named setSecretOwner to pair with isSecretOwner(), not after the field name.
	 */
	public void setSecretOwner(boolean isSecretOwner) {
		this.isSecretOwner = isSecretOwner;
	}
}

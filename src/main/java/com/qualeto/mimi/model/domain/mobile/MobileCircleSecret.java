/*
 * Deprecated pair of a secret and a circle; both references can be read and replaced through
 * getters and setters.
 */
package com.qualeto.mimi.model.domain.mobile;

@Deprecated
public class MobileCircleSecret {
    private MobileSecret secret;
    private MobileCircle circle;

    /**
     * The package-private no-argument constructor leaves both references null.
     */
    MobileCircleSecret() {
    }

    public MobileCircleSecret(MobileSecret secret, MobileCircle circle) {
        this.secret = secret;
        this.circle = circle;
    }

    public MobileSecret getSecret() {
        return secret;
    }

    public void setSecret(MobileSecret secret) {
        this.secret = secret;
    }

    public MobileCircle getCircle() {
        return circle;
    }

    public void setCircle(MobileCircle circle) {
        this.circle = circle;
    }

    @Override
    public String toString() {
        return "MobileCircleSecret [secret=" + secret + ", circle=" + circle + "]";
    }
}

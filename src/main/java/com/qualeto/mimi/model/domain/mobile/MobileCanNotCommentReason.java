/*
 * Lists the reasons the current user may be refused commenting on a secret.
 */
package com.qualeto.mimi.model.domain.mobile;

/*** 当前用户不能对秘密发表评论的原因*/
public enum MobileCanNotCommentReason {
    NOT_IN_CIRCLE,
    BLOCKED_BY_SECRET_AUTHOR /*被秘密创建者不允许进行点赞和评论*/
}

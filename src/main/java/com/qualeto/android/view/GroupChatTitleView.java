/*
 * Shows a group chat's title with its member count, and animates a "+N" badge when the count
 * grows. The constructor inflates the layout and builds one AnimatorSet that is reused.
 * startAnimation compares the old and new counts and either plays the set or reports the end to
 * the listener right away, and updateTitle rewrites the title text on its own. The listener is
 * called without a null check on both paths.
 */
package com.qualeto.android.view;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.animation.OvershootInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.qualeto.android.mimi.R;
import com.qualeto.android.util.Utils;

public class GroupChatTitleView extends FrameLayout {

    private TextView groupTitle;
    private TextView groupInc;
    private AnimatorSet increaseAnimatorSet;
    private DisplayMetrics displayMetrics;
    private OnAnimationEndListener listener;
    private ImageView homeView;

    /**
     * Also sets the initial title text.
     */
    public GroupChatTitleView(Context context, String title, int groupMemberCount,
            OnAnimationEndListener listener) {
        this(context, listener);
        updateTitle(title, groupMemberCount);
    }

    public GroupChatTitleView(Context context, OnAnimationEndListener listener) {
        super(context);
        this.listener = listener;
        this.inflate(context, R.layout.group_chat_group_title, this);
        homeView = (ImageView) this.findViewById(R.id.action_bar_home);
        groupTitle = (TextView) this.findViewById(R.id.group_title);
        groupInc = (TextView) this.findViewById(R.id.group_inc);
        initAnimation();
    }

    /**
     * The first phase runs three animators together for 1000 ms: groupInc moves from 35dp down to
     * 3dp above the title's y, fades in, and grows from size 1 to 16. Then a 2000 ms fade-out
     * follows. The end position uses groupTitle.getY() read at build time.
     */
    private void initAnimation() {
        displayMetrics = getResources().getDisplayMetrics();
        ObjectAnimator animatorYUp = ObjectAnimator
                .ofFloat(
                        groupInc,
                        "y",
                        Utils.dipToPixels(displayMetrics, 35),
                        groupTitle.getY()
                                - Utils.dipToPixels(displayMetrics, 3));
        animatorYUp.setDuration(1000);

        ObjectAnimator animatorShow = ObjectAnimator
                .ofFloat(groupInc, "alpha", 0f, 1f);
        animatorShow.setInterpolator(new OvershootInterpolator());
        animatorShow.setDuration(1000);

        ObjectAnimator animatorTextSizeSmallToBig = ObjectAnimator
                .ofFloat(groupInc, "textSize", 1f, 16f);
        animatorTextSizeSmallToBig.setInterpolator(new OvershootInterpolator());
        animatorTextSizeSmallToBig.setDuration(1000);

        ObjectAnimator animatorHide = ObjectAnimator
                .ofFloat(groupInc, "alpha", 1f, 0f);
        animatorHide.setInterpolator(new OvershootInterpolator());
        animatorHide.setDuration(2000);

        increaseAnimatorSet = new AnimatorSet();
        increaseAnimatorSet.play(animatorYUp).with(animatorShow)
                .with(animatorTextSizeSmallToBig).before(animatorHide);
        // The listener is attached to the fade-in, so onAnimationEnd fires about 1000 ms in, while
        // the fade-out is still running.
        animatorShow.addListener(new Animator.AnimatorListener() {

            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                listener.onAnimationEnd();
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }
        });
    }

    public void startAnimation(final int lastGroupMemberCount,
            final int groupMemberCount) {
        // For example, counts of 10 then 13 give "+3" and play the set; a drop reports the end at
        // once without animating, and an equal count does nothing.
        int incCount = groupMemberCount - lastGroupMemberCount;
        if (incCount > 0) {
            groupInc.setText("+" + incCount);
            increaseAnimatorSet.start();
        } else if (incCount < 0) {
            listener.onAnimationEnd();
        }
    }

    public void updateTitle(String title, int groupMemberCount) {
        // For example, "Team" with 12 members gives "Team(12人)".
        groupTitle.setText(title + "(" + groupMemberCount + "人)");
    }

    public ImageView getHomeView() {
        return homeView;
    }

    public interface OnAnimationEndListener {
        public void onAnimationEnd();
    }
}

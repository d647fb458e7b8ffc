/*
 * Binds one secret row on top of the shared base binding: it adds a countdown for secrets that
 * remove themselves, and sets the content text after a short delay whenever the row starts showing
 * a different secret. The content view's tag holds the bound secret's id; it gates the delayed
 * write and lets a rebind of the same secret skip it.
 */
package com.qualeto.android.controller.adapter;

import android.os.Handler;
import android.view.View;

import com.qualeto.android.mimi.R;
import com.qualeto.android.model.entity.Secret;
import com.qualeto.android.util.Utils;
import com.qualeto.android.view.SecretCountDownView;

public class SecretCardViewHolder extends BaseSecretCardViewHolder {
	private final SecretCountDownView secretCountdownView;
    private Handler handler;

	public SecretCardViewHolder(View container, int screenWidth) {
		super(container, screenWidth);
		secretCountdownView = (SecretCountDownView)container.findViewById(R.id.secret_countdown_text);
        // Created on the constructing thread, so posted runnables run on that thread's looper.
        handler = new Handler();
	}

    private static abstract class DelaySetText implements Runnable {
        Secret secret;

        DelaySetText(Secret secret) {
            this.secret = secret;
        }
    }
	
	public void display(final Secret secret, Boolean allowConversation, SecretCountDownView.SecretCountdownCallback secretCountdownCallback) {
		displaySecretCard(secret);
		if (!secret.isAutoRemove()) {
			Utils.setVisibility(secretCountdownView, View.INVISIBLE);
		}
		else {
			Utils.setVisibility(secretCountdownView, View.VISIBLE);
			secretCountdownView.setTag(secret);
			secretCountdownView.setCountdownCallback(secretCountdownCallback);
			// The stored remaining time minus what has passed since it was computed: 60000 ms
			// remaining, computed 10000 ms ago, counts down from 50000.
			secretCountdownView.countDown(secret.getRemainTimeInMs() - (System.currentTimeMillis() - secret.getLastCalRemainTimeInMs()));
		}
        if (!secret.getId().equals(secretContentView.getTag())) {
            Utils.setVisibility(secretContentView, View.INVISIBLE);
            secretContentView.setTag(secret.getId());
            handler.postDelayed(new DelaySetText(secret) {
                @Override
                public void run() {
                    // A recycled row may be bound to another secret within the 150 ms, so only a
                    // tag that still matches gets the text.
                    if (secret.getId().equals(secretContentView.getTag())) {
                        Utils.setVisibility(secretContentView, View.VISIBLE);
                        secretContentView.setText(secret.getContent());
                    }
                }
            }, 150);
        }
	}
	
}

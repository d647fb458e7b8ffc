package com.qualeto.android.mimi.ui.activities.chat;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.qualeto.android.mimi.api.HandlerRegistry;
import com.qualeto.android.mimi.models.AppModels;

import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;
import java.util.function.Predicate;

/** Steps on the chat screens of these tests: rows of a list, the dialogs the screens open. */
public final class ChatScreens {

	private ChatScreens() {
	}

	/** Loads the chat tab's previews, which put the user's chats in the cache the screens read. */
	static void loadPreviews(final String chatId) throws Exception {
		HandlerRegistry.getInstance().getChatMessageManager().loadChatPreviews();
		ChatTestSupport.waitFor(() -> AppModels.getInstance().getChatBaseCache().getBase(chatId) != null);
	}

	static View find(View view, Predicate<View> test) {
		if (test.test(view)) {
			return view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = find(((ViewGroup) view).getChildAt(i), test);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	static boolean shows(View view, String text) {
		return find(view, v -> v instanceof TextView && ((TextView) v).getText().toString().contains(text)) != null;
	}

	/** The row of the list (headers too) that shows the text, or null. */
	public static View rowShowing(ListView list, String text) {
		if (list.getAdapter() == null) {
			return null;
		}
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			if (row != null && shows(row, text)) {
				return row;
			}
		}
		return null;
	}

	/** Picks the item with this label in the latest dialog. */
	static void clickItem(String label) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull("no dialog", dialog);
		CharSequence[] items = shadowOf(dialog).getItems();
		int index = Arrays.asList(items).indexOf(label);
		if (index < 0) {
			throw new AssertionError(label + " not in " + Arrays.toString(items));
		}
		shadowOf(dialog).clickOnItem(index);
	}

	/** Presses the positive button of the latest dialog. */
	static void confirm() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull("no dialog", dialog);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}
}

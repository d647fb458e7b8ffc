package com.qualeto.android.mimi.ui.activities.chat;

import static com.qualeto.android.mimi.ui.activities.chat.ChatTestSupport.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.webkit.MimeTypeMap;
import android.widget.EditText;

import com.qualeto.android.mimi.R;
import com.qualeto.android.mimi.models.entities.circle.Circle;
import com.qualeto.android.mimi.models.entities.secret.FeedType;
import com.qualeto.android.mimi.ui.creategroup.GroupPermissionFragment;
import com.qualeto.android.mimi.ui.widgets.FeedCircleSelection;
import com.qualeto.android.mimi.ui.widgets.actionmenu.ActionMenuItem;
import com.qualeto.stub.server.ChatStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

/** The create-group wizard: name, description and icon, then permissions, then the group is created. */
@RunWith(RobolectricTestRunner.class)
public class CreateGroupChatActivityTest {

	@Test
	public void createsTheGroupOnTheServer() throws Exception {
		final String[] alice = ChatTestSupport.startAs("13900000401", "Alice");
		ChatTestSupport.login("13900000401", alice);
		// the platform's table, which Robolectric leaves empty
		shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("jpg", "image/jpeg");
		File icon = new File(RuntimeEnvironment.getApplication().getCacheDir(), "icon.jpg");
		ImageIO.write(new BufferedImage(40, 40, BufferedImage.TYPE_INT_RGB), "jpg", icon);

		Intent intent = new Intent(RuntimeEnvironment.getApplication(), CreateGroupChatActivity.class);
		intent.putExtra("quota", 3);
		intent.putExtra("circleSelectorType", new FeedCircleSelection(FeedType.FRIEND, new Circle("0", "Friends")));
		final CreateGroupChatActivity activity = Robolectric.buildActivity(CreateGroupChatActivity.class, intent)
				.setup().get();

		// step 1: the group's info; the icon comes back from the image picker
		Fragment info = activity.getSupportFragmentManager().findFragmentById(R.id.container);
		((EditText) info.getView().findViewById(R.id.name_et)).getText().append("Runners");
		((EditText) info.getView().findViewById(R.id.desc_et)).getText().append("Mornings by the river");
		info.onActivityResult(10, Activity.RESULT_OK, new Intent().putExtra("path", icon.getPath()));
		activity.onItemSelected(new ActionMenuItem("menuNextStep"));

		// step 2: permissions as they come, then create
		waitFor(() -> activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof GroupPermissionFragment);
		activity.onItemSelected(new ActionMenuItem("menuNextStep"));

		waitFor(() -> ChatStandIn.groupsOwnedBy(alice[0]).contains("Runners"));
	}
}

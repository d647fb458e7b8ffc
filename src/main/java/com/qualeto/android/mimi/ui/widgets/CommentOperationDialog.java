/*
 * Shows one shared dialog with actions for a comment laid out three to a row. show keeps the
 * anchor, comments and listener, builds a Dialog 90% of the screen wide and fills it with the
 * given operations. Tapping an icon goes to onClick, which passes the stored state and the
 * operation to CommentOperationListener.handleOperation and then dismisses. onDismiss clears the
 * dialog and listener, and show ignores calls while a dialog exists, so only one is open at a
 * time. The listener maps each operation to a method that subclasses override; only copy and
 * report do anything by default.
 */
package com.qualeto.android.mimi.ui.widgets;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qualeto.android.mimi.R;
import com.qualeto.android.mimi.app.MainApplication;
import com.qualeto.android.mimi.models.entities.Violation;
import com.qualeto.android.mimi.models.entities.secret.Comment;
import com.qualeto.android.mimi.ui.EventBus;
import com.qualeto.android.mimi.ui.ReportDialog;
import com.qualeto.android.mimi.util.AppUtils;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CommentOperationDialog implements DialogInterface.OnDismissListener, View.OnClickListener{
	private static final Logger logger = LoggerFactory.getLogger(CommentOperationDialog.class);
	
	/**
	 * Label and icon per operation; BLOCK and UNBLOCK share an icon.
	 */
	public static enum CommentOperation{
		REPLY("回复" , R.drawable.ic_comment_operation_dialog_item_reply),
		CHAT("私聊" , R.drawable.ic_comment_operation_dialog_item_chat),
		COPY("复制" , R.drawable.ic_comment_operation_dialog_item_copy),
		BLOCK("禁止评论", R.drawable.ic_comment_operation_dialog_item_forbid),
		UNBLOCK("允许评论", R.drawable.ic_comment_operation_dialog_item_forbid),
		REMOVE("删除" , R.drawable.ic_comment_operation_dialog_item_delete),
		REPORT("举报" , R.drawable.ic_comment_operation_dialog_item_report);
		
		String label;
		int iconRes;
		
		private CommentOperation(String label , int iconRes){
			this.label = label;
			this.iconRes = iconRes;
		}
	}
	
	/**
	 * Built when the class loads; the constructor reads MainApplication's resources, so that
	 * instance must already exist.
	 */
	public static CommentOperationDialog instance = new CommentOperationDialog();
	
	private int dialogWidth;
	
	private Dialog dialog;
	private Rect anchorRect;
	private Comment comment;
	private Comment targetComment;
	private CommentOperationListener listener;
	private LinearLayout.LayoutParams containerParams;
	private LinearLayout.LayoutParams itemParams;

	private CommentOperationDialog() {
		// 90% of the screen width, e.g. 1080 px gives 972 px.
		dialogWidth = (int) (MainApplication.getInstance().getResources().getDisplayMetrics().widthPixels * 0.9);
		containerParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		// Zero width with weight 1 splits each row equally among its cells.
		itemParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
		itemParams.weight = 1;
	}
	
	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.close){
			dismiss();
			return;
		}
		
		// Only icons of real operations carry a tag and this listener; padding cells never reach
		// here.
		CommentOperation operation = (CommentOperation) v.getTag();
		
		if(operation == null || listener == null){
			dismiss();
			return;
		}
		
		// Dismissing afterwards triggers onDismiss, which clears the listener once it has been
		// used.
		listener.handleOperation(anchorRect , comment , targetComment , operation);
		dismiss();
	}
	
	@Override
	public void onDismiss(DialogInterface dialog) {
		// Clearing the dialog lets the next show build a new one.
		listener = null;
		this.dialog = null;
	}

	public static class CommentOperationListener {
		
		private Context context;
		private EventBus eventBus;
		private DisplayMetrics displayMetrics;
		
		public CommentOperationListener(Context context, EventBus eventBus) {
			this.context = context;
			this.eventBus = eventBus;
			this.displayMetrics = context.getResources().getDisplayMetrics();
		}

		public void handleOperation(Rect anchorRect, Comment comment, Comment targetComment,
				CommentOperation operation) {
			switch (operation) {
			case REPLY:
				reply(anchorRect, comment, targetComment);
				break;
			case CHAT:
				chat(targetComment);
				break;
			case COPY:
				copy(targetComment);
				break;
			case BLOCK:
			case UNBLOCK:
				// Both directions go to one method, which receives no hint of which was chosen.
				toggleBlock(targetComment);
				break;
			case REMOVE:
				deleteComment(comment , targetComment);
				break;
			case REPORT:
				// Anonymity comes from the comment's user only when comment and target share an
				// id; otherwise the report is treated as anonymous, which selects the report types
				// offered.
				boolean isIntoObject = comment != null && targetComment != null && comment.getId().equals(targetComment.getId());
				boolean isAnonymous = isIntoObject? comment.getScopedUser().isAnonymous(): true;
				report(targetComment , isAnonymous);
				break;
			}
		}
		
		/**
		 * Empty hooks; they do nothing unless a subclass overrides them.
		 */
		protected void reply(Rect anchorRect, Comment comment, Comment targetComment){}
		
		protected void chat(Comment comment){}
		
		protected void copy(Comment comment){
			// Receives targetComment from handleOperation, so the target's text is copied.
			AppUtils.copyToClipboard(comment.getContent());
		}
		
		protected void toggleBlock(Comment comment){}
		
		protected void deleteComment(Comment comment , Comment targetComment){}
		
		protected void report(Comment comment , boolean isAnonymous){
			ReportDialog dialog = new ReportDialog(context, displayMetrics , eventBus);
			// Reports under "comment/report" with the comment id sent as "cid".
			dialog.showReportDialog("comment/report" , "cid", comment.getId() , Violation.getReportTypeAboutComment(isAnonymous));
		}
	}
	
	public void show(Context context, Rect anchorRect, Comment comment , Comment targetComment, List<CommentOperation> operations, CommentOperationListener listener) {
		// An empty list is logged and ignored, which also ensures populateItems makes at least one
		// row.
		if(operations == null || operations.isEmpty()){
			logger.error("Comment operation items can not be empty!!!");
			return;
		}
		
		// While a dialog exists the call is dropped whole, including its comment and listener.
		if (dialog == null) {
			this.anchorRect = anchorRect;
			this.comment = comment;
			this.targetComment = targetComment;
			this.listener = listener;
			
			dialog = new Dialog(context, R.style.SecretCommentOperationDialogStyle);
			dialog.setContentView(R.layout.dialog_comment_operation);
			dialog.setCanceledOnTouchOutside(true);
			dialog.setCancelable(true);
			dialog.setOnDismissListener(this);
			
			WindowManager.LayoutParams layoutParams= new WindowManager.LayoutParams();
			// Starts from the window's current attributes and changes only the width.
			layoutParams.copyFrom(dialog.getWindow().getAttributes());
			layoutParams.width = dialogWidth;
			dialog.getWindow().setAttributes(layoutParams);
			
			populateItems(context, operations);
			dialog.show();
		}
	}
	
	private void dismiss(){
		if(dialog != null && dialog.isShowing()){
			dialog.dismiss();
		}
	}
	
	private void populateItems(Context context, List<CommentOperation> operations) {
		dialog.findViewById(R.id.close).setOnClickListener(this);
		
		LinearLayout container = (LinearLayout) dialog.findViewById(R.id.container);
		LinearLayout itemViewRow = null;
		for(int i = 0 ; i < operations.size() ; i++){
			CommentOperation operation = operations.get(i);
			
			// A new row starts at indices 0, 3, 6 and so on.
			if(i % 3 == 0){
				itemViewRow = createRow(context);
				container.addView(itemViewRow);
			}
			
			View itemView = createItemView(context, operation);
			itemViewRow.addView(itemView);
		}
		
		int count = itemViewRow.getChildCount();
		// Pads the last row with blank cells so its items keep the width of full rows: 4
		// operations leave one in the last row, so two blanks are added. With two operations there
		// is no padding and each takes half the width.
		if(count < 3 && operations.size() > 2){
			int add = 3 - count;
			for(int i = 0 ; i < add ; i++){
				View itemView = createItemView(context, null);
				itemViewRow.addView(itemView);
			}
		}
	}
	
	private LinearLayout createRow(Context context) {
		LinearLayout linearLayout = new LinearLayout(context);
		linearLayout.setOrientation(LinearLayout.HORIZONTAL);
		linearLayout.setLayoutParams(containerParams);
		return linearLayout;
	}
	
	private View createItemView(Context context, CommentOperation operation){
		// Inflated with no parent, so the shared weighted params are set directly.
		View itemView = LayoutInflater.from(context).inflate(R.layout.dialog_item_comment_operation, null);
		itemView.setLayoutParams(itemParams);
		
		if(operation != null){
			ImageView iconView = (ImageView) itemView.findViewById(R.id.icon);
			TextView labelView = (TextView) itemView.findViewById(R.id.label);
			
			iconView.setImageResource(operation.iconRes);
			labelView.setText(operation.label);
			// Tag and listener sit on the icon only, so tapping the label does nothing.
			iconView.setTag(operation);
			
			iconView.setOnClickListener(this);
		}
		
		return itemView;
	}
	
}

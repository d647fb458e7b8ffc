/*
 * Shows topics two per list row, each half with a rounded-corner image and a title. getCount
 * halves the topic count and rounds up, and getItem maps row p to the topics at indexes 2p and 2p
 * + 1, using null when the right one is missing. getView binds each half through displayTopicItem,
 * which hides an empty half and tags a filled one with its topic. Row height is fixed from the
 * item width when a row is first inflated. setTopics keeps the caller's list by reference and
 * refreshes the list.
 */
package com.qualeto.android.controller.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.qualeto.android.mimi.R;
import com.qualeto.mimi.model.domain.mobile.MobileTopic;

import java.util.ArrayList;
import java.util.List;

public class DiscoverSecretTopicAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private List<MobileTopic> topics;
	private int itemHeight;
	private DisplayImageOptions displayImageOptions;

	public DiscoverSecretTopicAdapter(Context context, int itemWidth) {
		inflater = LayoutInflater.from(context);
		topics = new ArrayList<MobileTopic>();

		// The options round image corners by the topic corner radius, cache in memory and on disk,
		// and decode as RGB_565, which uses half the memory of ARGB_8888 and has no alpha.
		displayImageOptions = new DisplayImageOptions.Builder()
				.displayer(
						new RoundedBitmapDisplayer(context.getResources()
								.getDimensionPixelSize(R.dimen.discover_secret_topic_item_corner_radius)))
				.cacheInMemory(true).cacheOnDisk(true)
				.bitmapConfig(Bitmap.Config.RGB_565).build();
		// Height follows a 1.37:1 width-to-height ratio, truncated to an int, so a width of 274
		// gives 200 pixels.
		itemHeight = (int) (itemWidth / 1.37);
	}

	public void setTopics(List<MobileTopic> topics) {
		this.topics = topics;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		// Rounds up: 5 topics give 2 + 1 = 3 rows, and the last row holds a single topic.
		return topics.size() / 2 + topics.size() % 2;
	}

	@Override
	public MobileTopic[] getItem(int position) {
		MobileTopic[] topicPair = new MobileTopic[2];
		int posLeft = position * 2;
		int posRight = posLeft + 1;
		topicPair[0] = topics.get(posLeft);
		// With 5 topics, row 2 has posLeft 4 and posRight 5, which equals the size, so the right
		// half is null. With an even count, posRight is always in range.
		topicPair[1] = topics.size() == posRight ? null : topics.get(posRight);
		return topicPair;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		if (convertView == null) {
			convertView = inflater.inflate(
					R.layout.discover_secret_topic_list_item, parent, false);
			// The height is set only on a fresh inflate, because recycled rows already carry it.
			// Passing parent to inflate is what gives the view layout params to change.
			convertView.getLayoutParams().height = itemHeight;
			viewHolder = new ViewHolder(convertView);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		MobileTopic[] topics = getItem(position);
		displayTopicItem(viewHolder.leftViewHolder, topics[0]);
		displayTopicItem(viewHolder.rightViewHolder, topics[1]);
		return convertView;
	}

	private void displayTopicItem(TopicViewHolder viewHolder,
			MobileTopic topic) {
		// INVISIBLE rather than GONE keeps the empty half's layout space. A later bind with a
		// topic makes it visible again.
		if (topic == null) {
			viewHolder.container.setVisibility(View.INVISIBLE);
		} else {
			// The topic is stored under secret_topic_tag so code holding the half's view can tell
			// which topic it shows.
			viewHolder.container.setTag(R.id.secret_topic_tag, topic);
			viewHolder.container.setVisibility(View.VISIBLE);
			viewHolder.titleView.setText(topic.getName());
			ImageLoader.getInstance().displayImage(topic.getImageUrl(),
					viewHolder.imageView, displayImageOptions);
		}
	}

	private static class TopicViewHolder {
		private View container;
		private ImageView imageView;
		private TextView titleView;

		public TopicViewHolder(View convertView) {
			// The container is the half view itself, so tags and visibility apply to the whole
			// half.
			container = convertView;
			imageView = (ImageView) convertView.findViewById(R.id.image);
			titleView = (TextView) convertView.findViewById(R.id.title);
		}
	}

	private static final class ViewHolder {
		private TopicViewHolder leftViewHolder;
		private TopicViewHolder rightViewHolder;

		private ViewHolder(View view) {
			leftViewHolder = new TopicViewHolder(
					view.findViewById(R.id.left_item));
			rightViewHolder = new TopicViewHolder(
					view.findViewById(R.id.right_item));
		}
	}

}

/*
 * Shows one article's comment thread as a list below a header that gives its title and author.
 * onResume first fills the adapter from the local store through showStored. It then starts
 * FetchCommentsTask, which downloads only the comments newer than the last stored one, adds them
 * to the store and calls showStored again on the main thread. The store is the list's single
 * source: taps, mark-all and fetches all write to it and then reread the whole thread. When
 * postedCommentId is set, the next fetch marks that comment read and scrolls to it.
 */
package com.cynevo.android;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.cynevo.android.model.Article;
import com.cynevo.android.model.Comment;
import com.cynevo.android.model.Query;
import com.cynevo.android.model.SBNApi;
import com.cynevo.android.util.JSONParser;
import com.cynevo.android.util.SQLManager;
import com.cynevo.android.util.Util;

import java.util.ArrayList;

/**
 * The threaded comments of one entry, fan post or update. The stored thread shows at once; the
 * comments after the last stored one are fetched in the background, stored and shown.
 */
public class CommentFrag extends Fragment {

	/**
	 * These are the bundle keys that onCreate reads. The fragment needs arguments, because
	 * onCreate reads them without a null check.
	 */
	public static final String ARG_ARTICLEID = "articleId";
	public static final String ARG_ARTICLETYPE = "articleType";

	/** Set by CommentActivity.onActivityResult to the id of a comment just posted. */
	int postedCommentId = 0;

	SQLManager sql;
	SBNApi api;
	SBNApplication app;
	CommentActivity commentActivity;

	/**
	 * Both are copied from the arguments once. articleId keys every store and api call, and
	 * articleType decides whether and how the comment total is stored.
	 */
	int articleId;
	int articleType;

	View v;
	ListView commentList;
	View emptyView;
	TextView unreadNum;
	TextView unreadText;
	View refreshButton;
	View refreshProgress;
	View nextUnreadContainer;
	CommentAdapter adapter;
	/** Position of the last comment that next unread went to. */
	int lastUnreadShown = -1;

	@Override
	public void onCreate(Bundle savedInstanceBundle) {
		super.onCreate(savedInstanceBundle);
		sql = SQLManager.getInstance();
		api = SBNApi.getInstance();
		app = (SBNApplication) getActivity().getApplication();
		// Both casts assume the host is a CommentActivity inside an SBNApplication; any other host
		// fails here with a ClassCastException.
		commentActivity = (CommentActivity) getActivity();
		Bundle args = getArguments();
		articleId = args.getInt(ARG_ARTICLEID);
		articleType = args.getInt(ARG_ARTICLETYPE);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		v = inflater.inflate(R.layout.commentfrag, container, false);
		commentList = (ListView) v.findViewById(R.id.comment_list);
		emptyView = v.findViewById(R.id.empty_comments);
		unreadNum = (TextView) v.findViewById(R.id.comment_unread_num);
		unreadText = (TextView) v.findViewById(R.id.comment_unread_text);
		refreshButton = v.findViewById(R.id.comment_refresh_button);
		refreshProgress = v.findViewById(R.id.refresh_progress);
		nextUnreadContainer = v.findViewById(R.id.next_unread_container);

		View header = inflater.inflate(R.layout.comment_header, commentList, false);
		Article article = commentActivity.article;
		// article may be null, and then the header keeps its layout's own texts.
		if (article != null) {
			((TextView) header.findViewById(R.id.comment_item_title)).setText(article.title);
			((TextView) header.findViewById(R.id.comment_item_author)).setText("By "
					+ article.authorName + " | " + article.communityName);
		}
		// The header is added before setAdapter and made unselectable, so list position 0 is
		// always the header and comment i sits at i + getHeaderViewsCount(). Every position
		// conversion in this class relies on this.
		commentList.addHeaderView(header, null, false);
		adapter = new CommentAdapter();
		commentList.setAdapter(adapter);

		// Tapping a comment opens its options and marks it read.
		commentList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View row, int position, long id) {
				// Click positions count the header, so the header count is subtracted before
				// indexing the adapter's own list.
				Comment c = adapter.getItem(position - commentList.getHeaderViewsCount());
				// This toggles: tapping the open comment again closes its options. No separate
				// notify is needed, because markRead always ends in showStored, which notifies the
				// adapter and redraws the options row.
				adapter.opened = (adapter.opened == c.id) ? -1 : c.id;
				markRead(c);
			}
		});

		refreshButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				fetchComments();
			}
		});
		v.findViewById(R.id.comment_mark_unread).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Every stored comment of this article is marked read, then the thread is reread
				// so the count drops to 0 and the next-unread bar hides.
				sql.setAllCommentsRead(articleId);
				showStored();
			}
		});
		v.findViewById(R.id.comment_goto_bottom).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// getCount includes the header, so count - 1 is the last comment row; with no
				// comments it selects the header.
				commentList.setSelection(commentList.getCount() - 1);
			}
		});
		v.findViewById(R.id.next_unread_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showNextUnread();
			}
		});
		v.findViewById(R.id.add_new_comment_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// -1 asks the activity for a new top-level comment, where a reply passes the
				// parent's id instead.
				commentActivity.setCommentId(-1);
			}
		});
		return v;
	}

	@Override
	public void onResume() {
		super.onResume();
		// The stored thread shows before the network answers, so the list is filled even when
		// offline.
		showStored();
		// Fetches on every showing, which covers the return from a successful post.
		fetchComments();
	}

	/** Shows the stored thread and its unread count. */
	void showStored() {
		// The whole stored thread is reread every time rather than patching the list, so read
		// flags and new comments always match the store.
		adapter.comments = sql.getComments(articleId, 0);
		adapter.notifyDataSetChanged();
		// For example, 4 stored comments with one read gives 3, shown as "3" and "unread
		// comments"; exactly 1 takes the singular.
		int unread = Comment.getNumUnread(adapter.comments);
		unreadNum.setText(Integer.toString(unread));
		unreadText.setText(unread == 1 ? "unread comment" : "unread comments");
		nextUnreadContainer.setVisibility(unread > 0 ? View.VISIBLE : View.GONE);
		emptyView.setVisibility(adapter.comments.isEmpty() ? View.VISIBLE : View.GONE);
	}

	void markRead(Comment c) {
		// Only an unread comment is written, but the list is reread either way so that the toggled
		// options show.
		if (!c.read) {
			sql.setCommentRead(c.id);
		}
		showStored();
	}

	/** Scrolls to the first unread comment after the one it went to last, from the top again at the end. */
	void showNextUnread() {
		// With no comments, count is 0 and the loop never runs, so the modulo never divides by
		// zero.
		int count = adapter.getCount();
		for (int i = 1; i <= count; i++) {
			// The search starts just after the last comment shown and wraps. With 4 comments and
			// lastUnreadShown 2 it checks 3, 0, 1, 2; from -1 it checks 0 to 3. If none is unread,
			// nothing scrolls and lastUnreadShown stays as it was.
			int position = (lastUnreadShown + i) % count;
			if (!adapter.getItem(position).read) {
				lastUnreadShown = position;
				commentList.setSelection(position + commentList.getHeaderViewsCount());
				return;
			}
		}
	}

	void fetchComments() {
		new FetchCommentsTask().execute();
	}

	private class FetchCommentsTask extends AsyncTask<Void, Void, Boolean> {

		@Override
		protected void onPreExecute() {
			// The button is swapped for the spinner while fetching; onPostExecute swaps them back
			// whenever the fragment is still attached.
			refreshButton.setVisibility(View.GONE);
			refreshProgress.setVisibility(View.VISIBLE);
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			// When offline, no request is made and false leads to the connection-error toast.
			if (!app.isNetworkAvailable()) return false;
			try {
				// Only comments after the last stored one are requested, so repeated fetches
				// download just the new ones.
				int afterId = sql.getLastComment(articleId);
				String json = api.commentsIndex(articleId, -1, afterId, null).executeInThread();
				ArrayList<Comment> comments = JSONParser.parseCommentIndex(json);
				// A second request fetches only the ids of all comments. Their count becomes the
				// stored total, however many new comments arrived.
				int[] ids = JSONParser.parseCommentIds(api.commentsOnlyIds(articleId, null)
						.executeInThread());
				// A null from either parse counts as a failure, and nothing is stored.
				if (comments == null || ids == null) return false;
				sql.addComments(comments, articleId);
				// the user's own just-posted comment is not unread
				if (postedCommentId > 0) sql.setCommentRead(postedCommentId);
				// Fan posts get no stored count. For entries and updates, the last argument tells
				// setNumComments whether articleId is an update.
				if (articleType != EntryFrag.ARTICLE_FANPOST)
					sql.setNumComments(articleId, ids.length, articleType == EntryFrag.ARTICLE_UPDATE);
			} catch (Query.ConnectionException e) {
				// A failed request leaves the store untouched, since addComments runs only after
				// both requests have succeeded.
				return false;
			}
			return true;
		}

		@Override
		protected void onPostExecute(Boolean fetched) {
			// The task can finish after the fragment is detached, and then no view is touched.
			if (getActivity() == null) return;
			refreshProgress.setVisibility(View.GONE);
			refreshButton.setVisibility(View.VISIBLE);
			if (!fetched) {
				app.toastConnectionError();
				return;
			}
			showStored();
			// Once the just-posted comment is in the reread list, the list scrolls to it. The id
			// is then cleared, so later fetches neither scroll to it nor mark it again.
			if (postedCommentId > 0) {
				for (int i = 0; i < adapter.getCount(); i++) {
					if (adapter.getItem(i).id == postedCommentId) {
						commentList.setSelection(i + commentList.getHeaderViewsCount());
					}
				}
				postedCommentId = 0;
			}
		}
	}

	/**
	 * Holds the list that showStored replaces wholesale; its positions are the list's indexes
	 * without the header.
	 */
	private class CommentAdapter extends BaseAdapter {

		ArrayList<Comment> comments = new ArrayList<Comment>();
		/** Id of the comment whose options are open, or -1. */
		int opened = -1;

		@Override
		public int getCount() {
			return comments.size();
		}

		@Override
		public Comment getItem(int position) {
			return comments.get(position);
		}

		@Override
		public long getItemId(int position) {
			return comments.get(position).id;
		}

		@Override
		public View getView(int position, View row, ViewGroup parent) {
			// Rows are recycled and inflated only when no old row is passed. Every text,
			// visibility and listener below is set on each call, so nothing carries over from the
			// comment the row showed before.
			if (row == null) {
				row = getActivity().getLayoutInflater().inflate(R.layout.comment_item, parent, false);
			}
			final Comment c = getItem(position);
			((TextView) row.findViewById(R.id.comment_title)).setText(c.title);
			((TextView) row.findViewById(R.id.comment_body)).setText(Html.fromHtml(c.body));
			((TextView) row.findViewById(R.id.comment_author)).setText(c.username);
			((TextView) row.findViewById(R.id.comment_date)).setText(Util.getDateString(c.createdOn));
			// One line for each level below the top, at most five.
			int[] lines = { R.id.divline1, R.id.divline2, R.id.divline3, R.id.divline4, R.id.divline5 };
			for (int i = 0; i < lines.length; i++) {
				// generation 1 (top level) shows no line, generation 3 shows lines one and two,
				// and generation 6 or deeper shows all five.
				row.findViewById(lines[i]).setVisibility(i < c.generation - 1 ? View.VISIBLE : View.GONE);
			}
			// An unread row stays tinted until markRead or mark-all changes the stored flag and
			// showStored redraws the list.
			row.setBackgroundResource(c.read ? R.color.white : R.color.unreadYellow);
			row.findViewById(R.id.comment_options).setVisibility(
					c.id == opened ? View.VISIBLE : View.GONE);
			// The reply button hands this comment's id to the activity as the new comment's
			// parent. c is final, so each row's listener keeps its own comment.
			row.findViewById(R.id.reply_button).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					commentActivity.setCommentId(c.id);
				}
			});
			row.findViewById(R.id.close_button).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Closing only clears opened and redraws; it leaves the read flag alone.
					opened = -1;
					notifyDataSetChanged();
				}
			});
			return row;
		}
	}
}

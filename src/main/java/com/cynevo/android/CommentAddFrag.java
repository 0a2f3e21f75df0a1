/*
 * Provides the compose form for a comment or reply. Pressing submit builds the create-comment
 * query on the UI thread, which stops early with a toast if the user is not logged in or the input
 * is rejected. SendCommentTask then runs that query in the background and parses the new comment's
 * id. On success it hands the id back through CommentAddActivity.goBackWithResult. A text watcher
 * shows the body's length as the user types, and the title and body text are saved with the
 * instance state.
 */
package com.cynevo.android;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.cynevo.android.model.Query;
import com.cynevo.android.model.SBNApi;
import com.cynevo.android.util.SQLManager;
import com.cynevo.android.util.SharedPrefsManager;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class CommentAddFrag extends Fragment {
	SQLManager sql;
	SBNApplication app;
	SBNApi api;
	CommentAddActivity aa;
	SharedPrefsManager sharedPrefs;

	EditText title, body;
	TextView charCount;

	View v;
	/**
	 * Built by the submit handler and read by SendCommentTask, so it must be set before the task
	 * starts.
	 */
	Query q;
	TextWatcher tw;

	int entryId;
	/**
	 * Parent comment id from the arguments: -1 for a top-level comment when opened by
	 * CommentActivity's add button.
	 */
	int commentId;
	String tText, bText;

	public void onActivityCreated(Bundle savedState) {
		super.onActivityCreated(savedState);
		if(savedState != null) {
			tText = savedState.getString("title");
			bText = savedState.getString("body");
		}
	}

	public void onCreate(Bundle savedInstanceBundle) {
		super.onCreate(savedInstanceBundle);
		app = (SBNApplication) getActivity().getApplication();
		api = SBNApi.getInstance();
		aa = (CommentAddActivity) getActivity();
		sharedPrefs = SharedPrefsManager.getInstance();

		Bundle b = getArguments();
		commentId = b.getInt("parentId");
		entryId = b.getInt("entryId");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {

		// With no container the fragment has no view; title, body and charCount then stay null.
		if (container == null) {
			return null;
		} else {
			v = inflater.inflate(R.layout.commentaddfrag, container, false);

			title = (EditText) v.findViewById(R.id.comment_add_title);
			body = (EditText) v.findViewById(R.id.comment_add_body);
			charCount = (TextView) v.findViewById(R.id.comment_character_count);

			v.findViewById(R.id.comment_add_submit_button).setOnClickListener(
					new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							String titleText = title.getText().toString();
							String bodyText = body.getText().toString();

							// Building the query here means a login or input error is reported
							// before any progress dialog appears. An IllegalArgumentException from
							// the builder is shown as a missing title or body.
							try {
								q = api.commentsCreate(entryId, commentId,
										titleText, bodyText, null);
							} catch (SBNApi.NotLoggedInException e) {
								Toast.makeText(
										getActivity(),
										"Please sign in to comment on a story.",
										Toast.LENGTH_SHORT).show();
								return;
							} catch (IllegalArgumentException e) {
								Toast.makeText(
										getActivity(),
										"Please provide a title or body for your comment.",
										Toast.LENGTH_SHORT).show();
								return;
							}

							addComment();
						}

					});

			v.findViewById(R.id.comment_add_cancel_button).setOnClickListener(
					new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							((CommentAddActivity) getActivity())
									.goBackWithResult(Activity.RESULT_CANCELED,
											null);
						}

					});

			return v;
		}
	}

	public void onResume() {
		super.onResume();

		// The count follows only the body field, and the body field must already be inflated by
		// onCreateView.
		tw = new TextWatch();
		body.addTextChangedListener(tw);
	}

	/**
	 * Reads the form fields, so it depends on onCreateView having created them.
	 */
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("title",title.getText().toString());
		outState.putString("body",body.getText().toString());
	}

	private void addComment() {
		new SendCommentTask(getActivity()).execute();
	}

	private class TextWatch implements TextWatcher {
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			if(charCount != null) {
				charCount.setText(Integer.toString(s.length()));
			}
		}

		@Override
		public void afterTextChanged(Editable s) { }

	}

	/**
	 * result starts as RESULT_OK and turns to RESULT_CANCELED on a connection or JSON error. The
	 * response is read as an object with a "comment" object holding an integer "id".
	 */
	private class SendCommentTask extends AsyncTask<Void, Void, Void> {

		ProgressDialog pd;
		Context c;
		int result;
		/**
		 * Id of the newly created comment. It shadows the fragment's parent id, which is why the
		 * reply check below qualifies it with CommentAddFrag.this.
		 */
		int commentId = 0;

		public SendCommentTask(Context c) {
			this.c = c;
			this.result = Activity.RESULT_OK;
		}

		@Override
		protected void onPreExecute() {
			pd = new ProgressDialog(c);
			pd.setMessage("Posting Comment...");
			pd.setIndeterminate(true);
			pd.setCancelable(false);
			pd.show();
		}

		@Override
		protected Void doInBackground(Void... v) {
			try  {
				String json = q.executeInThread();
				JSONObject jcomment = (JSONObject) new JSONTokener(json).nextValue();
				commentId = jcomment.getJSONObject("comment").getInt("id");
			} catch (Query.ConnectionException e) {
				result=Activity.RESULT_CANCELED;
			}  catch (JSONException e) {
				result=Activity.RESULT_CANCELED;
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void v) {
			pd.dismiss();
			if (result == Activity.RESULT_OK) {
				Toast.makeText(c, "Comment Posted", Toast.LENGTH_SHORT).show();
				FlurryAgent.logEvent("commentPosted");
				// A positive parent id means this comment is a reply
				if(CommentAddFrag.this.commentId > 0) FlurryAgent.logEvent("replyToComment");
				Intent data = new Intent();
				data.putExtra("commentId", commentId);
				((CommentAddActivity) getActivity()).goBackWithResult(result, data);
			} else {
				Toast.makeText(c, "An Error occurred while posting your comment", Toast.LENGTH_SHORT).show();
			}
		}

	}

}

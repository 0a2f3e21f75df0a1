/*
 * Shows the comment list for one article and lets the user add a comment only after a server-side
 * membership check. onCreate takes the article from the intent extras and passes its id and type
 * to the list fragment. Adding a comment, through addClicked or setCommentId, starts a CheckMember
 * task. That task either opens one explanatory dialog or starts CommentAddActivity for a result.
 * The new comment's id comes back through onActivityResult into the list fragment. The membership
 * and article fields are shared: CheckMember fills membership, and joinPopup reads both fields, so
 * it relies on a check having already run.
 */
package com.cynevo.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.cynevo.android.model.Article;
import com.cynevo.android.model.Membership;
import com.cynevo.android.model.Query;
import com.cynevo.android.model.QueryCallback;
import com.cynevo.android.model.SBNApi;
import com.cynevo.android.util.JSONParser;
import com.cynevo.android.util.SQLManager;
import com.cynevo.android.util.SharedPrefsManager;

public class CommentActivity extends SBNFragmentActivity implements
		ActionBarFrag.CommentsActionListener,
		ActionBarFrag.ActionBarInitializer,
		ActionBarFrag.HomeActionListener {

	Context context = this;

	FragmentManager fm;
	AccountFrag accountFrag;
	AboutFrag aboutFrag;
	ActionBarFrag actionbarFrag;
	CommentFrag commentFrag;

	/**
	 * Parent comment id for the next new comment, sent as "parentId"; -1 marks a top-level
	 * comment, the value addClicked sets.
	 */
	int commentId = -1;

	SQLManager sql;
	SBNApplication app;
	SharedPrefsManager sharedPrefs;
	SBNApi api;

	/**
	 * Written by CheckMember on its background thread and read on the UI thread by onPostExecute
	 * and joinPopup; it stays null until a check returns a parsed membership.
	 */
	Membership membership;
	Article article;

	/**
	 * Article id from the extras, sent to the list fragment as "articleId" and to
	 * CommentAddActivity as "entryId" whatever the article type.
	 */
	int id;
	View v;

	@Override
	public void onCreate(Bundle savedInstanceBundle) {
		super.onCreate(savedInstanceBundle);
		setContentView(R.layout.main);

		// The shared main layout has a tab strip that this screen hides.
		findViewById(R.id.tabs_container).setVisibility(View.GONE);
		api = SBNApi.getInstance();
		app = (SBNApplication) getApplication();
		sql = SQLManager.getInstance();
		sharedPrefs = SharedPrefsManager.getInstance();

		// The branches below call containsKey on this bundle, so the starting intent is expected
		// to carry extras.
		Bundle b = getIntent().getExtras();

		// Entry, fan post or update: the first matching extra wins. If none is present,
		// id stays 0 and article stays null.
		int articleType = EntryFrag.ARTICLE_ENTRY;
		if (b.containsKey("entryId")) {
			id = b.getInt("entryId");
			article = sql.getEntry(id, true);
		} else if (b.containsKey("fanpostId")) {
			id = b.getInt("fanpostId");
			article = sql.getFanPost(id);
			articleType = EntryFrag.ARTICLE_FANPOST;
		} else if (b.containsKey("updateId")) {
			id = b.getInt("updateId");
			article = sql.getUpdate(id);
			articleType = EntryFrag.ARTICLE_UPDATE;
		}

		fm = getSupportFragmentManager();
		actionbarFrag = new ActionBarFrag();
		commentFrag = new CommentFrag();
		Bundle args = new Bundle();
		args.putInt("articleId", id);
		args.putInt("articleType", articleType);
		commentFrag.setArguments(args);
		accountFrag = new AccountFrag();
		aboutFrag = new AboutFrag();
		// The list fragment reads "articleId" and "articleType" from the arguments set above, so
		// those must be set before this commit. After recreation the fragment manager restores
		// both fragments itself, and the restored list is the one a posted comment goes to.
		if (savedInstanceBundle == null) {
			FragmentTransaction ft = fm.beginTransaction();
			ft.add(R.id.action_bar_container, actionbarFrag);
			ft.add(R.id.content_container, commentFrag);
			ft.commit();
		} else {
			commentFrag = (CommentFrag) fm.findFragmentById(R.id.content_container);
		}

	}

	/**
	 * CommentActivity reads data only on RESULT_OK. The cancel button and back navigation return
	 * RESULT_CANCELED, and the cancel button passes null data. A missing "commentId" extra gives
	 * 0.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == Activity.RESULT_OK) {
			Log.d("DEBUG",
					"Got activity result commentId "
							+ data.getIntExtra("commentId", 0));
			commentFrag.postedCommentId = data
					.getIntExtra("commentId", 0);
		}
	}

	/**
	 * Shown when the membership record says the confirmation email link has not been clicked; its
	 * only button dismisses the dialog.
	 */
	public void showConfirmPopup(final Context c) {
		AlertDialog.Builder helpBuilder = new AlertDialog.Builder(this);
		helpBuilder.setTitle("Welcome to CyneVo!").setCancelable(true);

		helpBuilder.setMessage("Please check your email for confirmation");
		helpBuilder.setPositiveButton("Ok",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});

		AlertDialog helpDialog = helpBuilder.create();
		helpDialog.show();
	}

	/**
	 * Shown when the membership query cannot be built because the user is not logged in; "Ok"
	 * opens AccountActivity through the given context.
	 */
	public void showPopup(final Context c) {
		AlertDialog.Builder helpBuilder = new AlertDialog.Builder(this);
		helpBuilder.setTitle("Welcome to CyneVo!").setCancelable(true);

		helpBuilder.setMessage("Please log in.");
		helpBuilder.setPositiveButton("Ok",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent(c, AccountActivity.class);
						c.startActivity(intent);
					}
				}).setNegativeButton("Cancel",
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						dialogInterface.cancel();
					}
				});

		AlertDialog helpDialog = helpBuilder.create();
		helpDialog.show();
	}

	/**
	 * Shown to a logged-in non-member; "Join" chains into joinPopup, which needs membership and
	 * article to be set.
	 */
	public void commentPopup(final Context c) {
		AlertDialog.Builder helpBuilder = new AlertDialog.Builder(this);
		helpBuilder.setTitle("Comment").setCancelable(true);

		helpBuilder
				.setMessage("You cannot post because you are not a member of this community. Would you like to join?");
		helpBuilder.setPositiveButton("Join",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						joinPopup(c);
					}
				}).setNegativeButton("Cancel",
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						dialogInterface.cancel();
					}
				});

		AlertDialog helpDialog = helpBuilder.create();
		helpDialog.show();
	}

	public void waitingPop(final Context c) {
		AlertDialog.Builder helpBuilder = new AlertDialog.Builder(this);
		helpBuilder.setTitle("In Waiting Period").setCancelable(true);

		helpBuilder
				.setMessage("You cannot post because you are in this community's waiting period");
		helpBuilder.setPositiveButton("OK",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});

		AlertDialog helpDialog = helpBuilder.create();
		helpDialog.show();
	}

	/**
	 * Both membership and article must be non-null here. Example: a wait period of 1 gives "Wait
	 * Time: 1 day", while 3 or 0 gives "3 days" or "0 days".
	 */
	public void joinPopup(final Context c) {
		AlertDialog.Builder helpBuilder = new AlertDialog.Builder(this);
		String days = "day";
		if (membership.provisionalWaitPeriod != 1)
			days = "days";

		helpBuilder.setTitle("Join").setCancelable(true);
		helpBuilder.setMessage("Community: " + article.communityName
				+ "\r\nWait Time: " + membership.provisionalWaitPeriod + " "
				+ days + "\r\nTOS: " + membership.termsOfAgreement + "\r\n");
		helpBuilder.setPositiveButton("Join",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// If the user is not logged in, q stays null and no join request is sent.
						// The request runs in the background; a failed one gives a null result.
						Query q = null;
						try {
							q = api.membershipsCreate(article.communityId, new QueryCallback() {
								@Override
								public void onFinished(String result) {
									if (result == null)
										app.toastConnectionError();
								}
							});
						} catch (SBNApi.NotLoggedInException e) {

						}
						if (q != null) {
							q.execute();
						}

					}
				}).setNegativeButton("Cancel",
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						dialogInterface.cancel();
					}
				});

		AlertDialog helpDialog = helpBuilder.create();
		helpDialog.show();
	}

	/**
	 * Shown when the community membership index returned a record whose member flag is false.
	 */
	public void banPop(final Context c) {
		AlertDialog.Builder helpBuilder = new AlertDialog.Builder(this);
		helpBuilder.setTitle("Comment").setCancelable(true);

		helpBuilder
				.setMessage("You cannot post because you are banned");
		helpBuilder.setPositiveButton("OK",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});

		AlertDialog helpDialog = helpBuilder.create();
		helpDialog.show();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean rval;
		Intent intent;

		switch (item.getItemId()) {
			case R.id.about_menu_item:
				intent = new Intent(this, AboutActivity.class);
				startActivity(intent);
				rval = true;
				break;
			case R.id.account_menu_item:
				intent = new Intent(this, AccountActivity.class);
				startActivity(intent);
				rval = true;
				break;
			default:
				rval = super.onOptionsItemSelected(item);
		}
		return rval;
	}

	/**
	 * Starts a top-level comment: parent -1, then the membership check.
	 */
	@Override
	public void addClicked() {
		setCommentId(-1);
	}

	@Override
	public int initialActionBarState() {
		return ActionBarFrag.COMMENTS_ACTIONS;
	}

	@Override
	public String initialActionBarTitle() {
		return "Comments";
	}

	@Override
	public void homeClicked() {
		onBackPressed();
	}

	/**
	 * Each call starts a new CheckMember task, so the dialog or compose screen that follows always
	 * uses this parent id.
	 */
	public void setCommentId(int id) {
		commentId = id;
		checkMember();
	}

	public void checkMember() {
		new CheckMember(this).execute();
	}

	/**
	 * Runs the membership check in three steps. onPreExecute builds the query on the UI thread,
	 * doInBackground runs and parses it, and onPostExecute picks one dialog or opens the compose
	 * screen.
	 */
	public class CheckMember extends AsyncTask<Void, Void, String> {
		private Context c;
		ProgressDialog pd;
		Query m;
		boolean banned = false;

		public CheckMember(Context c) {
			this.c = c;
		}

		@Override
		protected void onPreExecute() {
			try {
				m = api.membershipsIndex(article.communityId, null);
			} catch (SBNApi.NotLoggedInException e) {
				showPopup(c);
				// Cancelling inside onPreExecute makes AsyncTask skip onPostExecute. This matters
				// because pd has not been created on this path.
				cancel(true);
				return;
			}

			pd = new ProgressDialog(c);
			pd.setMessage("Checking Membership. Please wait...");
			pd.setIndeterminate(true);
			pd.setCancelable(false);
			pd.show();
		}

		/**
		 * A connection failure or missing network returns early or falls through without assigning
		 * membership, so onPostExecute only dismisses the progress dialog unless an earlier run
		 * left a value.
		 */
		@Override
		protected String doInBackground(Void... v) {
			if (app.isNetworkAvailable()) {
				try {
					m.executeInThread();
				} catch (Query.ConnectionException e) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							app.toastConnectionError();
						}
					});
					return null;
				}

				Log.d("TEST", m.getResult());
				membership = JSONParser.parseMembership(m.getResult());

				// If the community index gives no membership, the entry-specific membership is
				// tried instead. banned stays false on that path, so a non-member found there gets
				// the join offer rather than the ban message.
				if (membership == null) {
					try {
						membership = JSONParser.parseEntryMembership(api
								.entriesMembership(article.id, null)
								.executeInThread());
					} catch (Query.ConnectionException e) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								app.toastConnectionError();
							}
						});
					} catch (SBNApi.NotLoggedInException e) {
					}

				} else {
					// A record from the community index with member false counts as banned.
					if (!membership.member)
						banned = true;
				}
			} else {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(c, "No Network Connectivity",
								Toast.LENGTH_SHORT).show();
					}
				});
			}
			return null;
		}

		@Override
		protected void onPostExecute(String v) {
			// The checks run in a fixed order. A record that is both banned and in its waiting
			// period shows the waiting-period dialog. A member who has not clicked the
			// confirmation email sees the confirmation dialog, not the compose screen.
			pd.dismiss();
			if (membership != null) {
				if (membership.inWaitingPeriod) {
					waitingPop(c);
				} else if (banned) {
					banPop(c);
				} else if (!membership.confEmailClicked) {
					showConfirmPopup(c);
				} else if (!membership.member) {
					commentPopup(c);
				} else {
					// The article id goes as "entryId" and the parent as "parentId". The result
					// arrives in onActivityResult, and the request code 0 is not checked there.
					Intent intent = new Intent(context,
							CommentAddActivity.class);
					intent.putExtra("entryId", id);
					intent.putExtra("parentId", commentId);
					startActivityForResult(intent, 0);
				}
			}

		}
	}

	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		return;
	}
}

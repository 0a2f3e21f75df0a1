/*
 * Renders the app's top bar in one of five modes, each a set of visible child views, and routes
 * taps on its buttons to whichever listener interfaces the host activity implements. The host must
 * implement ActionBarInitializer; onAttach stores it and onCreateView asks it for the starting
 * mode, while the comment count and stream flag for entry mode come from fragment arguments read
 * in onCreate. Each show method first hides every mode group via goneEverything, and hosts can
 * call them later to switch modes.
 */
package com.cynevo.android;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.cynevo.android.util.SQLManager;

import java.util.ArrayList;

public class ActionBarFrag extends Fragment {

	EntryActionListener entryListener;
	CommentsActionListener commentsListener;
	LineupActionListener lineupListener;
	HomeActionListener homeListener;
	ActionBarInitializer initializer;

	SQLManager sql;

	ImageView fullLogo;
	View titleView;
	TextView titleText;
	
	View starButton;

	View entryActions;
	View entryShare;
	View entryComments;

	View commentsActions;
	View commentsAdd;

	View lineupActions;
	View lineupAdd;
	View lineupTrash;
	View lineupTrashDivider;

	int comments; // number of comments if this is an entry
	boolean isStream; // is this a stream?

	/**
	 * Mode codes returned by ActionBarInitializer.initialActionBarState; any other value falls
	 * back to the full logo.
	 */
	public static final int FULL_LOGO = 0, TITLE_VIEW = 1, ENTRY_ACTIONS = 2,
			COMMENTS_ACTIONS = 3, LINEUP_ACTIONS = 4;

	/**
	 * Argument keys read in onCreate; missing keys or no arguments at all give 0 comments and not
	 * a stream.
	 */
	public static final String ARG_NUMCOMMENTS = "numComments";
	public static final String ARG_ISSTREAM = "isStream";

	@Override
	public void onCreate(Bundle savedInstanceBundle) {
		super.onCreate(savedInstanceBundle);

		sql = SQLManager.getInstance();

		Bundle args = getArguments();
		if (args != null) {
			comments = getArguments().getInt(ARG_NUMCOMMENTS, 0);
			isStream = getArguments().getBoolean(ARG_ISSTREAM, false);
		} else {
			comments = 0;
			isStream = false;
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Each optional listener is kept only if the activity implements it; a tap on a button
		// whose listener is missing would throw NullPointerException in the shared click handler.
		if (activity instanceof LineupActionListener) {
			lineupListener = (LineupActionListener) activity;
		}
		if (activity instanceof EntryActionListener) {
			entryListener = (EntryActionListener) activity;
		}
		if (activity instanceof CommentsActionListener) {
			commentsListener = (CommentsActionListener) activity;
		}
		if (activity instanceof HomeActionListener) {
			homeListener = (HomeActionListener) activity;
		}
		// Unlike the listeners, ActionBarInitializer is required: this cast throws
		// ClassCastException for a host that lacks it.
		initializer = (ActionBarInitializer) activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		ArrayList<View> clickables = new ArrayList<View>();

		View v = inflater.inflate(R.layout.actionbarfrag, container, false);

		fullLogo = (ImageView) v.findViewById(R.id.actionbar_full_logo);
		titleView = v.findViewById(R.id.title_view_container);
		titleText = (TextView) titleView.findViewById(R.id.actionbar_title_text);
		starButton = titleView.findViewById(R.id.actionbar_star_logo); // clicking star returns home

		clickables.add(starButton);

		entryActions = v.findViewById(R.id.actionbar_entry_actions);
		entryShare = entryActions.findViewById(R.id.actionbar_entry_share);
		entryComments = entryActions
				.findViewById(R.id.actionbar_entry_comments);

		clickables.add(entryShare);
		clickables.add(entryComments);

		commentsActions = v.findViewById(R.id.actionbar_comments_actions);
		commentsAdd = commentsActions.findViewById(R.id.actionbar_comments_add);

		clickables.add(commentsAdd);

		lineupActions = v.findViewById(R.id.actionbar_lineup_actions);
		lineupTrashDivider = lineupActions
				.findViewById(R.id.actionbar_lineup_trash_divider);
		lineupTrash = lineupActions.findViewById(R.id.actionbar_lineup_trash);
		lineupAdd = lineupActions.findViewById(R.id.actionbar_lineup_add);

		clickables.add(lineupTrash);
		clickables.add(lineupAdd);

		// One handler serves all six buttons, telling them apart by identity against the stored
		// view fields.
		View.OnClickListener listener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (v == starButton) {
					homeListener.homeClicked();
				}
				if (v == entryShare) {
					entryListener.shareClicked();
				}
				if (v == entryComments) {
					entryListener.commentsClicked();
				}
				if (v == commentsAdd) {
					commentsListener.addClicked();
				}
				if (v == lineupTrash) {
					lineupListener.trashClicked();
				}
				if (v == lineupAdd) {
					lineupListener.addClicked();
				}
			}
		};

		for (View clickable : clickables) {
			clickable.setOnClickListener(listener);
		}

		// Runs after the views are found, since each show method touches them; for example
		// AccountActivity returns TITLE_VIEW with the title Account.
		switch (initializer.initialActionBarState()) {
		case FULL_LOGO: showFullLogo();
		break;
		case TITLE_VIEW: showTitle(initializer.initialActionBarTitle());
		break;
		case ENTRY_ACTIONS: showEntryActions(comments, isStream);
		break;
		case COMMENTS_ACTIONS: showCommentsActions();
		break;
		case LINEUP_ACTIONS: showLineupActions(sql.hasItemsInLineup());
		break;
		default: showFullLogo();
		}

		return v;
	}

	/**
	 * Hides the five mode groups so each show method starts from a blank bar; it changes the
	 * groups only, not the buttons inside them.
	 */
	private void goneEverything() {
		fullLogo.setVisibility(View.GONE);
		titleView.setVisibility(View.GONE);
		entryActions.setVisibility(View.GONE);
		commentsActions.setVisibility(View.GONE);
		lineupActions.setVisibility(View.GONE);
	}

	public void showFullLogo() {
		goneEverything();
		fullLogo.setVisibility(View.VISIBLE);
	}

	public void showTitle(String title) {
		goneEverything();
		titleText.setText(title);
		titleView.setVisibility(View.VISIBLE);
	}

	public void showEntryActions(int numComments, boolean isStream) {
		// Entry mode keeps the title view visible but empty, then also shows the entry buttons.
		showTitle("");
		TextView comments = (TextView) entryComments;
		// Counts of 1000 or more are shortened to whole thousands by integer division, so 2500
		// becomes 2k+ while 999 shows as 999.
		if (numComments < 1000) {
			comments.setText(Integer.toString(numComments));
		} else {
			comments.setText(Integer.toString(numComments / 1000) + "k+");
		}
		if (isStream) {
			// streams have no comments button
			entryComments.setVisibility(View.GONE);
		}
		entryActions.setVisibility(View.VISIBLE);
	}

	public void showCommentsActions() {
		showTitle("Comments");
		commentsActions.setVisibility(View.VISIBLE);
	}

	/**
	 * Lineup mode shows the full logo plus the lineup buttons; the trash button and its divider
	 * appear only when showTrash is true, which onCreateView takes from whether the lineup has
	 * items.
	 */
	public void showLineupActions(boolean showTrash) {
		showFullLogo();
		int visibility = (showTrash) ? View.VISIBLE : View.GONE;
		lineupTrashDivider.setVisibility(visibility);
		lineupTrash.setVisibility(visibility);
		lineupActions.setVisibility(View.VISIBLE);
	}

	public interface EntryActionListener {
		public void shareClicked();

		public void commentsClicked();
	}

	public interface CommentsActionListener {
		public void addClicked();
	}

	public interface LineupActionListener {
		public void addClicked();

		public void trashClicked();
	}
	
	public interface HomeActionListener {
		public void homeClicked();
	}

	public interface ActionBarInitializer {
		public int initialActionBarState();

		public String initialActionBarTitle();
	}

}

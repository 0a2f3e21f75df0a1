/*
 * Shows the about screen's content and makes its attribution image open a fixed web address in
 * whichever app handles viewing that URI.
 */
package com.cynevo.android;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class AboutFrag extends Fragment {
	View view;
	View willowTree;
	
	Uri uriUrl = Uri.parse("http://attribution.example/mobile");

	@Override
	public void onCreate(Bundle savedInstanceBundle) {
		super.onCreate(savedInstanceBundle);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.aboutfrag, container, false);
		willowTree = view.findViewById(R.id.attribution_image);
		
		willowTree.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// ACTION_VIEW with the parsed URI lets the system choose the app that opens it;
				// the view is rebuilt on each onCreateView, so the listener is set again each
				// time.
				Intent launchBrowser = new Intent(Intent.ACTION_VIEW, uriUrl);
				 startActivity(launchBrowser);
			}
		});

		return view;
	}
}

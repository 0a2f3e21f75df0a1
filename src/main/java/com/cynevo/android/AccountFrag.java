/*
 * Builds the account list and chooses its sign-in row's behaviour from the stored session token:
 * with a non-empty token the row reads Sign Out and sign-up is hidden, otherwise taps go to the
 * hosting activity. Taps reach the activity through AccountActionsListener, which the host must
 * implement.
 */
package com.cynevo.android;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cynevo.android.util.SharedPrefsManager;
import com.cynevo.android.widget.SBNTextView;

public class AccountFrag extends Fragment {

	SharedPrefsManager sharedPrefs;
	
	AccountActivity aa;
	AccountActionsListener listener;

	SBNTextView signinText;
	View signup, signin, v;

	@Override
	public void onCreate(Bundle savedInstanceBundle) {
		super.onCreate(savedInstanceBundle);
		
		sharedPrefs = SharedPrefsManager.getInstance();
		aa = (AccountActivity) getActivity();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		v = inflater.inflate(R.layout.accountfrag, container, false);
		// The cast throws ClassCastException if the host activity does not implement
		// AccountActionsListener.
		listener = (AccountActionsListener) getActivity();

		signup = v.findViewById(R.id.signup_list_item);
		signin = v.findViewById(R.id.signin_list_item);
		signinText = (SBNTextView) v.findViewById(R.id.signin_textview);
		
		// A null or empty token both count as signed out.
		if (sharedPrefs.getSessionToken() != null && !sharedPrefs.getSessionToken().equals("")) {
			signinText.setText("Sign Out");
			v.findViewById(R.id.signup_list_item).setVisibility(View.GONE);
			signin.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View view) {
					// Signing out clears the token, shows sign-up again and rebinds this row so
					// its next tap asks the listener to sign in, without rebuilding the view.
					sharedPrefs.setSessionToken(null);
					v.findViewById(R.id.signup_list_item).setVisibility(View.VISIBLE);
					signinText.setText("Sign In");
					signin.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View view) {
							listener.signInClicked();
						}
					});
				}
			});
		} else {
			signin.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View view) {
					listener.signInClicked();
				}
			});
		}
		
		signup.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				listener.signUpClicked();
			}
		});
		
		return v;
	}

	public interface AccountActionsListener {
		public void signInClicked();
		public void signUpClicked();
	}

}

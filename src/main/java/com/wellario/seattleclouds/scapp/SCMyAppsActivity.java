package com.wellario.seattleclouds.scapp;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.facebook.android.SessionEvents;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.GooglePlayServicesAvailabilityIOException;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.oauth2.Oauth2;
import com.google.api.services.oauth2.model.Userinfo;
import com.wellario.seattleclouds.App;
import com.wellario.seattleclouds.AppStarterActivity;
import com.wellario.seattleclouds.R;
import com.wellario.seattleclouds.SCActivity;
import com.wellario.util.DialogUtil;
import com.wellario.util.HTTPUtil;
import com.wellario.util.JObjectUtil;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All login state is kept in static App fields rather than in this activity, so it survives
 * recreation of the activity and can be read elsewhere through App.
 */
public class SCMyAppsActivity extends SCActivity {	
	private static final String TAG = "SCMyAppsActivity";
	private static final boolean LOGV = false;
	
	/**
	 * Read once when the class is initialised; every request URL and the WebView base URL are
	 * built from this host and mAuthRequestProtocol.
	 */
	private static final String AUTH_HOST_NAME = App.SC_HOST_NAME;
	
	private WebView mWebView;
	
	/**
	 * Static, so one Facebook instance and its session are shared by every instance of this
	 * activity; getFacebook() creates it on first use.
	 */
	static Facebook facebook = null;
	
	/**
	 * Set by LoadAppListAsyncTask when the server request failed, so onResume retries the whole
	 * screen when the user comes back.
	 */
	private boolean mNeedsRefresh = false;

	/**
	 * Scheme prefix shared by the auth, Facebook, Google and app-list endpoints and by the WebView
	 * base URL.
	 */
	private String mAuthRequestProtocol = "https";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		 progressIndicator = new ProgressBar(this);
		 
		 // The Google credential and user-info service are only built in previewer mode with an
		 // empty publisher id; otherwise both fields stay null.
		 if ( App.isPreviewer && App.publisherId.equals("") ) {
		     // Google Account Credential Initialization
		     credential = GoogleAccountCredential.usingOAuth2(this, "https://www.googleapis.com/auth/userinfo.email","https://www.googleapis.com/auth/userinfo.profile");
		
		     // Per-activity preferences; a null account name means haveGooglePlayServices() will
		     // open the account picker instead of authenticating straight away.
		     SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
		     credential.setSelectedAccountName(settings.getString(PREF_ACCOUNT_NAME, null));

		     // Google User Info Initialization
		     infoService = new Oauth2.Builder(transport, jsonFactory, credential).setApplicationName(getResources().getString(R.string.app_name)).build();
		 }
		
		// Builds either the login or the app-list layout, depending on the current authentication
		// state.
		refresh();
	}
	
    Oauth2 infoService;
    GoogleAccountCredential credential;
    /**
     * These request codes tell onActivityResult which step of the Google sign-in chain is
     * returning.
     */
    static final int REQUEST_GOOGLE_PLAY_SERVICES = 0;
    static final int REQUEST_AUTHORIZATION = 1;
    static final int REQUEST_ACCOUNT_PICKER = 2;
    private static final String PREF_ACCOUNT_NAME = "accountName";

    ProgressBar progressIndicator;
    /**
     * Field initialisers run before onCreate's body, so transport and jsonFactory already exist
     * when infoService is built there.
     */
    final HttpTransport transport = AndroidHttp.newCompatibleTransport();
    final JsonFactory jsonFactory = new GsonFactory();		
	
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Play services fixed: continue sign-in; otherwise check again and show the error dialog.
        // Authorization granted: rerun the Google task; refused: pick another account. A cancelled
        // account picker ends the flow with no message.
        switch (requestCode) {
          case REQUEST_GOOGLE_PLAY_SERVICES:
            if (resultCode == Activity.RESULT_OK) {
              haveGooglePlayServices();
            } else {
              checkGooglePlayServicesAvailable(true);
            }
            break;
          case REQUEST_AUTHORIZATION:
            if (resultCode == Activity.RESULT_OK) {
                executeAuthWithGoogleAsyncTask();
            } else {
              chooseAccount();
            }
            break;
          case REQUEST_ACCOUNT_PICKER:
            if (resultCode == Activity.RESULT_OK && data != null && data.getExtras() != null) {
              String accountName = data.getExtras().getString(AccountManager.KEY_ACCOUNT_NAME);
             
              if (accountName != null) {
                credential.setSelectedAccountName(accountName);
              }
              // Runs even if the extras carry no account name, in which case the previously
              // selected account is used.
              executeAuthWithGoogleAsyncTask();
            }
            break;
        }
    }
  
    @Override
    protected void onResume() {
    	super.onResume();
    	// Only retries after a failed list load; a normal return to the activity keeps the current
    	// view.
    	if (mNeedsRefresh) {
    		refresh();
    	}
    }
    
	private void startApp(final String url) {
		String[] paths = url.split("/");
		
		App.appId = paths[paths.length-1];
		
		JObjectUtil.clean();
		
		Log.v(TAG, "Starting app: " + App.username + "." + App.appId); 
		Intent intent = new Intent(this, AppStarterActivity.class);
		intent.putExtra("startedInApp", true);
		startActivity(intent);
	}
	
	private void refresh() {
		// Cleared first so that only a failure in the list load started below sets it again.
		mNeedsRefresh = false;

		if (App.isAuthenticated) {
			setContentView(R.layout.myapps);
			
			Button logoutBtn = (Button)findViewById(R.id.logoutBtn);
			logoutBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					// remove apps list cache
					FileUtils.deleteQuietly(getAppListCacheFile());
					
					App.isAuthenticated = false;
					
					// After an admin had logged in as another user, the login form is refilled
					// with the admin's own name.
					if (App.allowLoginAs) {
						App.username = App.adminUserName;
					}
					
					App.password = "";
					((App)getApplication()).saveLoginInfo();
					// isAuthenticated is now false, so this rebuilds the screen as the login
					// layout.
					refresh();
				}
			});
			
			LinearLayout adminContainerBar = (LinearLayout)findViewById(R.id.admin_container);
			// The admin bar is only made visible here; otherwise it keeps the visibility set in
			// the layout.
			if (App.allowLoginAs) {
				adminContainerBar.setVisibility(View.VISIBLE);

				TextView adminLabel = (TextView)findViewById(R.id.admin_user_label);
				adminLabel.setText(App.adminUserName + " as " + App.username);
			}
			
			Button loginAsBtn = (Button)findViewById(R.id.login_as_btn);
			loginAsBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					// The prompt is prefilled with the current username, and an empty entry is
					// ignored.
					DialogUtil.showPrompt(SCMyAppsActivity.this, "Log in as user:", null, true, App.username, "Log in", new DialogUtil.PromptListener() {
									
									@Override
									public void onStringInput(final String str) {
										if (!str.equals("")) {
											App.username = str;
											// Switching user keeps isAuthenticated true and clears
											// the password, so the reloaded list is requested for
											// the new username with an empty passoraccesscode.
											App.password = "";
											((App)getApplication()).saveLoginInfo();
											refresh();
										}
									}
									@Override
									public void onCancel() {
										// do nothing
									} });					
				}
			});
			
			mWebView = (WebView)findViewById(R.id.myappsWebView);
			mWebView.setVerticalScrollbarOverlay(true);
			mWebView.setBackgroundColor(Color.TRANSPARENT);
			// Caching is turned off and the cache cleared so each load shows what the server
			// returns now.
			mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
			mWebView.clearCache(true);		
		    mWebView.setWebViewClient(new WebViewClient() {
		        @Override
		        public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
		        	WebView.HitTestResult hr = view.getHitTestResult();
		        	int hit = WebView.HitTestResult.UNKNOWN_TYPE;
		        	if (hr != null) {
		        		hit = hr.getType();
		        	}
		        	if ((hit == WebView.HitTestResult.ANCHOR_TYPE || hit == WebView.HitTestResult.IMAGE_ANCHOR_TYPE || hit == WebView.HitTestResult.IMAGE_TYPE ||
		        			hit == WebView.HitTestResult.SRC_ANCHOR_TYPE || hit == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE || hit == WebView.HitTestResult.UNKNOWN_TYPE
		        		 ) && url.startsWith("app://")) {
		        		startApp(url);
		        	} else {
		        		view.loadUrl(url);
		        	}
		            return true;
		        }
		    });	
		    
		    // Built after the WebView is configured, because the task's onPreExecute hides
		    // mWebView and onPostExecute loads into it.
		    new LoadAppListAsyncTask().execute();
		} else {
			setContentView(R.layout.login);	
			
			EditText usernameEdit = (EditText) findViewById(R.id.usernameTextEdit);
			usernameEdit.setText(App.username);
			
			EditText passwordEdit = (EditText) findViewById(R.id.passwordTextEdit);			
			passwordEdit.setText(App.password);
			// Typeface and masking are set in code so the password field shows the default font
			// with hidden characters.
			passwordEdit.setTypeface(Typeface.DEFAULT); 
			passwordEdit.setTransformationMethod(new PasswordTransformationMethod());
			// Any editor action, such as the keyboard's done or enter key, submits the same as the
			// login button, and returning true consumes the action.
			passwordEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				@Override
				public boolean onEditorAction(final TextView v, final int actionId, final KeyEvent event) {
					executeAuthTask();
						
					return true;
				}
			});
			
			Button loginBtn = (Button)findViewById(R.id.login_button);
			loginBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					executeAuthTask();
				}
			});		
			
			// Builds with a publisher id hide all social login; only the username and password
			// form remains.
			if (!App.publisherId.equals("")) {
				View socialContainer = findViewById(R.id.social_login_container);
				socialContainer.setVisibility(View.GONE);
			} else {
				// FaceBook login button action
				final TextView loginWithFacebookBtn = (TextView)findViewById(R.id.facebook_login_button);
				loginWithFacebookBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(final View v) {
						loginToFacebook();
					}
				});	
				
				// Google+ login button action
		      final TextView loginWithGoogleBtn = (TextView)findViewById(R.id.google_login_button);
		      
			  // Checked without a dialog while the screen is built, so the button is hidden only
			  // on a user-recoverable error. The click handler checks again with a dialog.
			  if (checkGooglePlayServicesAvailable(false)) {
			  	loginWithGoogleBtn.setOnClickListener(new View.OnClickListener() {
		          @Override
		          public void onClick(final View v) {
		            if (checkGooglePlayServicesAvailable(true)) {
		              haveGooglePlayServices();
		            }
		          }
		        });
			  } else {
				  loginWithGoogleBtn.setVisibility(View.GONE);
			  }
			}
		}
	}

	/**
	 * Both values are trimmed before being sent, so surrounding spaces in the password are not
	 * part of what the server receives.
	 */
	private void executeAuthTask() {
		EditText et = (EditText)findViewById(R.id.usernameTextEdit);
		String usernameVal = et.getText().toString().trim();
		
		et = (EditText)findViewById(R.id.passwordTextEdit);
		String passwordVal = et.getText().toString().trim();
		
		new AuthAsyncTask().execute(new String[]{usernameVal, passwordVal});	
	}
	
	private File getAppListCacheFile() {
		return new File(App.getUserProtectedStoragePath() + "/_previewer/appList/cache.html");
	}
	
	/**
	 * Takes {username, password} and returns the server's raw text reply, or null when the request
	 * threw.
	 */
	private class AuthAsyncTask extends AsyncTask<String, Void, String> {
		@Override
		protected void onPreExecute() {
			setLoginButtonsEnabled(false);
			
			// hide keyboard
			InputMethodManager im = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			// getCurrentFocus() can be null when no view has focus; the keyboard is then left
			// alone.
			if (getCurrentFocus() != null) {
				im.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			}
		}

		@Override
		protected String doInBackground(final String... params) {
			String usernameParam = params[0];			
			String passwordParam = params[1];			
			
			Map<String, String> requestParams = new HashMap<String, String>();
			requestParams.put("publisherid", App.publisherId);
			requestParams.put("username", usernameParam);
			requestParams.put("password", passwordParam);
			requestParams.put("userestriction", "true");
			requestParams.put("apiversion", "1.0");
			
			String response = null;			
			try {
				String requestUrl = mAuthRequestProtocol + "://" + AUTH_HOST_NAME + "/auth.ashx";
				response = HTTPUtil.performPostRequest(requestUrl, requestParams);
			} catch (final SecurityException e) {
				Log.w(TAG, "Error performing auth request: " + e);
			} catch (final IOException e) {
				Log.w(TAG, "Error performing auth request: " + e, e);
    	    }
			
			// A reply starting with "OK" is success, and a ":1" after the first colon marks an
			// admin. "OK:1" gives index 2 and substring "1", so the user is an admin. "OK" or
			// "OK:0" leave the user a normal user.
			if ((response != null) && (response.startsWith("OK"))) {
				App.username = usernameParam;
				App.password = passwordParam;
				App.isAuthenticated = true;
				
				// Reset before parsing so admin rights from an earlier login can't carry over to
				// this one.
				App.adminUserName = "";
				App.allowLoginAs = false;
				
				int index = response.indexOf(":");
				if (index != -1) {
					String adminRespStr = response.substring(index + 1, response.length());
					if ( (adminRespStr != null) && (adminRespStr.equals("1")) ) {
						App.adminUserName = App.username;
						App.allowLoginAs = true;
					}
				}
				
				((App)getApplication()).saveLoginInfo();	
			}  
			// Runs on the background thread; onPostExecute receives this value on the UI thread.
			return response;	
		}

		@Override
		protected void onPostExecute(final String response) {
			setLoginButtonsEnabled(true);
			
			Context ctx = SCMyAppsActivity.this;
			
			// A null reply means the request failed, and the toast separates a connected but
			// failing network from no network at all.
			if (response == null) {
				ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
				if ( (cm.getActiveNetworkInfo() != null) && (cm.getActiveNetworkInfo().isConnected())) {
					Toast.makeText(ctx, R.string.common_network_error, Toast.LENGTH_LONG).show();	
				} else {
					Toast.makeText(ctx, R.string.common_no_network, Toast.LENGTH_LONG).show();
				}
			} else if ( response.equals("username does not exist") || response.equals("username exists, but specified password is incorrect") ) {
				Toast.makeText(ctx, R.string.login_auth_error, Toast.LENGTH_LONG).show();
			} else if (!response.startsWith("OK")) {
				Toast.makeText(ctx, response, Toast.LENGTH_LONG).show();
			} else {
				// Success: refresh() now sees isAuthenticated and shows the app list.
				refresh();
			}
		}
	}
	
	/**
	 * Uses clickable rather than enabled because this login control is a TextView.
	 */
	private void setFacebookLoginButtonEnabled (final boolean value) {
		TextView fbLoginButton = (TextView)findViewById(R.id.facebook_login_button);
		
        fbLoginButton.setClickable(value);
	}
	
	/**
	 * All three views are looked up in the login layout, so it must be the current content view.
	 */
	private void setLoginButtonsEnabled (final boolean value) {
		Button loginButton = (Button)findViewById(R.id.login_button);
		loginButton.setEnabled(value);
		
		setFacebookLoginButtonEnabled(value);
		
		TextView googleLoginButton = (TextView)findViewById(R.id.google_login_button);
		googleLoginButton.setClickable(value);
	}
	
	private void loginToFacebook() {
        String[] permissions = new String[] {"user_about_me"};
        // Asks only for the user_about_me permission; the listener below receives the outcome of
        // the Facebook login.
        getFacebook().authorize(this, permissions, -1, new FBLoginDialogListener());
    }

    /**
     * A completed login starts the server-side sign-in, errors are recorded and shown as a toast,
     * and a cancel is only recorded.
     */
    private final class FBLoginDialogListener implements Facebook.DialogListener {
    	Context ctx = SCMyAppsActivity.this;
    	
        @Override
		public void onComplete(final Bundle values) {
            SessionEvents.onLoginSuccess();
            executeAuthWithFacebookTask();
        }

        @Override
		public void onFacebookError(final FacebookError error) {
            SessionEvents.onLoginError(error.getMessage());
            Toast.makeText(ctx, error.getMessage(), Toast.LENGTH_LONG).show();
        }
        
        @Override
		public void onError(final DialogError error) {
            SessionEvents.onLoginError(error.getMessage());
            Toast.makeText(ctx, error.getMessage(), Toast.LENGTH_LONG).show();
        }

        @Override
		public void onCancel() {
            SessionEvents.onLoginError("Action Canceled");
        }
    }
    
    /**
     * Lazily creates the shared static instance with App.fbApiKey and reuses it after that.
     */
    private Facebook getFacebook() {
    	if (facebook == null) {
    		Log.v(TAG, "FBID: " + App.fbApiKey);
    		facebook = new Facebook(App.fbApiKey);
    	}
    	return facebook;
    }
    
	private void executeAuthWithFacebookTask() {
		new AuthWithFacebookAsyncTask().execute(new String[]{});
	}
	
	/**
	 * Reads the Facebook profile, posts it to fbmobauth.ashx, and reads a JSON reply with resp,
	 * username and password, or error.
	 */
	private class AuthWithFacebookAsyncTask extends AsyncTask<String, Void, String> {
		@Override
		protected void onPreExecute() {
			setFacebookLoginButtonEnabled(false);
			
			// hide keyboard
			InputMethodManager im = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			if (getCurrentFocus() != null) {
				im.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			}
			
			// A fresh spinner is added to login_container each time and the form is hidden;
			// onPostExecute removes the spinner from its parent again.
			progressIndicator = new ProgressBar(SCMyAppsActivity.this);
			LinearLayout containerLayout = (LinearLayout)findViewById(R.id.login_container);
			
			LinearLayout childLayout = (LinearLayout)findViewById(R.id.login_form_content);
			childLayout.setVisibility(View.GONE);
			containerLayout.addView(progressIndicator);
			progressIndicator.setVisibility(View.VISIBLE);
		}
		
		@Override
		protected String doInBackground(final String... params) {
			String response = null;
			
			Facebook fb = getFacebook();
			if (fb != null) {
				try {
					// With no valid session, nothing is requested and null is returned, which
					// onPostExecute reports as a network problem.
					if (fb.isSessionValid()) {
						String meJson = fb.request("me");
						JSONObject jObj = new JSONObject(meJson);
						
						Map<String, String> requestParams = new HashMap<String, String>();
						// If a profile field is missing, getString throws JSONException, which is
						// logged and leaves response null.
						requestParams.put("id", jObj.getString("id"));
						requestParams.put("email", jObj.getString("email"));
						requestParams.put("first_name", jObj.getString("first_name"));
						requestParams.put("last_name", jObj.getString("last_name"));
						requestParams.put("gender", jObj.getString("gender"));
						
						String requestUrl = mAuthRequestProtocol + "://" + AUTH_HOST_NAME + "/fbmobauth.ashx";
						String resp = HTTPUtil.performPostRequest(requestUrl, requestParams);
						JSONObject respInfo = new JSONObject(resp);
						
						// On success, the server supplies the username and password to use, and
						// response becomes "OK" so onPostExecute refreshes.
						if (respInfo.getString("resp").equals("success")) {
							response = "OK";
							App.username = respInfo.getString("username");
							App.password = respInfo.getString("password");
							App.isAuthenticated = true;
							
							App.adminUserName = "";
							App.allowLoginAs = false;
							
							int index = response.indexOf(":");
							if (index != -1) {
								String adminRespStr = response.substring(index + 1, response.length());
								if ( (adminRespStr != null) && (adminRespStr.equals("1")) ) {
									App.adminUserName = App.username;
									App.allowLoginAs = true;
								}
							}
							
							((App)getApplication()).saveLoginInfo();	
						} else {
							response = respInfo.getString("error");
						}
					}
				} catch (final MalformedURLException e) {
		        	Log.w(TAG, "Error performing auth  with facebook request: " + e, e);
		        } catch (final IOException e) {
		        	Log.w(TAG, "Error performing auth  with facebook request: " + e, e);
				} catch (JSONException e) {
		        	Log.w(TAG, "Error performing auth  with facebook request: " + e, e);
				}
			}
			
			return response;
		}
		
		@Override
		protected void onPostExecute(final String response) {
			// The Facebook session is logged out after every attempt, successful or not, so the
			// next tap authorizes again.
			try {
				Context ctx = SCMyAppsActivity.this;
				setFacebookLoginButtonEnabled(true);
				getFacebook().logout(ctx);
				
				// Removing the spinner from its parent makes the next attempt's new spinner the
				// only one in the container.
				if (progressIndicator != null) {
					((LinearLayout)progressIndicator.getParent()).removeView(progressIndicator);
				}		
				progressIndicator.setVisibility(View.GONE);
				
				LinearLayout childLayout = (LinearLayout)findViewById(R.id.login_form_content);
				childLayout.setVisibility(View.VISIBLE);
				
				// Same reply handling as AuthAsyncTask; a null reply is reported as a network
				// error.
				if (response == null) {
					ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
					if ( (cm.getActiveNetworkInfo() != null) && (cm.getActiveNetworkInfo().isConnected())) {
						Toast.makeText(ctx, R.string.common_network_error, Toast.LENGTH_LONG).show();	
					} else {
						Toast.makeText(ctx, R.string.common_no_network, Toast.LENGTH_LONG).show();
					}
				} else if ( response.equals("username does not exist") || response.equals("username exists, but specified password is incorrect") ) {
					Toast.makeText(ctx, R.string.login_auth_error, Toast.LENGTH_LONG).show();
				} else if (!response.startsWith("OK")) {
					Toast.makeText(ctx, response, Toast.LENGTH_LONG).show();
				} else {
					refresh();
				}
			}catch (MalformedURLException e) {
			} catch (IOException e) {
			}
		}
	}
	
	
	/**
	 * Returns false only for user-recoverable errors. Success and errors that are not recoverable
	 * both return true.
	 */
	private boolean checkGooglePlayServicesAvailable(final boolean showDialog) {
	    final int connectionStatusCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
	    if (GooglePlayServicesUtil.isUserRecoverableError(connectionStatusCode)) {
	      if (showDialog) {
	        showGooglePlayServicesAvailabilityErrorDialog(connectionStatusCode);
	      }
	      return false;
	    }
	    return true;
	  }
	
	private void showGooglePlayServicesAvailabilityErrorDialog(final int connectionStatusCode) {
	    // Posted to the UI thread because AuthWithGoogleAsyncTask calls this from doInBackground.
	    runOnUiThread(new Runnable() {
	      public void run() {
	        // The dialog's result comes back through onActivityResult under
	        // REQUEST_GOOGLE_PLAY_SERVICES.
	        Dialog dialog = GooglePlayServicesUtil.getErrorDialog(
	            connectionStatusCode,
	            SCMyAppsActivity.this,
	            REQUEST_GOOGLE_PLAY_SERVICES);
	        dialog.show();
	      }
	    });
	  }	
  
	  /**
	   * Continues with the selected account if there is one, otherwise asks the user to pick one
	   * first.
	   */
	  private void haveGooglePlayServices()
	  {
		    // check if there is already an account selected
		    if (credential.getSelectedAccountName() == null) {
		      // ask user to choose account
		      chooseAccount();
		    } else {
		      // authenticate with the selected account
		    	executeAuthWithGoogleAsyncTask();
		    }
	  }	
  
	  private void chooseAccount() {
	    // The chosen account comes back through onActivityResult under REQUEST_ACCOUNT_PICKER.
	    startActivityForResult(credential.newChooseAccountIntent(), REQUEST_ACCOUNT_PICKER);
	  }
	  
	  private void executeAuthWithGoogleAsyncTask() {
		new AuthWithGoogleAsyncTask().execute(new String[]{});
	  }
	  
	  /**
	   * Fetches Google user info with the selected account, posts it to googlemobauth.ashx, and
	   * handles the same JSON reply shape as the Facebook task.
	   */
	  private class AuthWithGoogleAsyncTask extends AsyncTask<String, Void, String> {
			@Override
			protected void onPreExecute() {
				setLoginButtonsEnabled(false);
				
				LinearLayout containerLayout = (LinearLayout)findViewById(R.id.login_container);
		        // If login_container is absent, no new spinner is made and progressIndicator keeps
		        // its earlier value.
		        if (containerLayout != null) {
		        	progressIndicator = new ProgressBar(SCMyAppsActivity.this);

					LinearLayout childLayout = (LinearLayout)findViewById(R.id.login_form_content);
					if (childLayout != null) {
						childLayout.setVisibility(View.GONE);
					}
					containerLayout.addView(progressIndicator);
					progressIndicator.setVisibility(View.VISIBLE);			
		        }
			}
			
			@Override
			protected String doInBackground(final String... params) {
				String response = null;
				
	            try {
	                // Blocks on this background thread while the token and user info are fetched;
	                // it can throw the recoverable exceptions handled below.
	                Userinfo userInfo = infoService.userinfo().get().execute();
	                if (userInfo != null) {
	                    Map<String, String> requestParams = new HashMap<String, String>();
						requestParams.put("id", userInfo.getId());
						requestParams.put("email", userInfo.getEmail());
						requestParams.put("given_name", userInfo.getGivenName());
						requestParams.put("family_name", userInfo.getFamilyName());
						requestParams.put("gender", userInfo.getGender());
						
						String requestUrl = mAuthRequestProtocol + "://" + AUTH_HOST_NAME + "/googlemobauth.ashx";
						String resp = HTTPUtil.performPostRequest(requestUrl, requestParams);
						JSONObject respInfo = new JSONObject(resp);
						
						if (respInfo.getString("resp").equals("success")) {
							response = "OK";
							App.username = respInfo.getString("username");
							App.password = respInfo.getString("password");
							App.isAuthenticated = true;
							
							App.adminUserName = "";
							App.allowLoginAs = false;
							
							((App)getApplication()).saveLoginInfo();	

							// Clearing the account means the next Google login opens the account
							// picker again.
							credential.setSelectedAccountName(null);
						} else {
							response = respInfo.getString("error");
						}
	                }
	            } catch (GooglePlayServicesAvailabilityIOException playEx) {
	                // The "google_exception" value tells onPostExecute a dialog or intent already
	                // handles this case, so it shows no toast.
	                response = "google_exception";
	                showGooglePlayServicesAvailabilityErrorDialog(
	                        playEx.getConnectionStatusCode());
	            } catch (UserRecoverableAuthIOException e) {
	            	response = "google_exception";
	                // After the user grants access, onActivityResult with REQUEST_AUTHORIZATION
	                // runs this task again.
	                startActivityForResult(
	                        e.getIntent(),
	                        REQUEST_AUTHORIZATION);
	            } catch (MalformedURLException e) {
	            	Log.w(TAG, "Error performing auth  with facebook request: " + e, e);
	            } catch (IOException e) {
	            	Log.w(TAG, "Error performing auth  with facebook request: " + e, e);
	            } catch (JSONException e) {
	            	Log.w(TAG, "Error performing auth  with facebook request: " + e, e);
	            }

	            return response;
			}
			
			@Override
			protected void onPostExecute(final String response) {
				Context ctx = SCMyAppsActivity.this;
				setLoginButtonsEnabled(true);
				
				// Removes the spinner added in onPreExecute before the form is shown again.
				if (progressIndicator != null) {
					((LinearLayout)progressIndicator.getParent()).removeView(progressIndicator);
				}		
				progressIndicator.setVisibility(View.GONE);
				
				LinearLayout childLayout = (LinearLayout)findViewById(R.id.login_form_content);
				childLayout.setVisibility(View.VISIBLE);
				
				if (response == null) {
					ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
					if ( (cm.getActiveNetworkInfo() != null) && (cm.getActiveNetworkInfo().isConnected())) {
						Toast.makeText(ctx, R.string.common_network_error, Toast.LENGTH_LONG).show();	
					} else {
						Toast.makeText(ctx, R.string.common_no_network, Toast.LENGTH_LONG).show();
					}
				} else if ( response.equals("username does not exist") || response.equals("username exists, but specified password is incorrect") ) {
					Toast.makeText(ctx, R.string.login_auth_error, Toast.LENGTH_LONG).show();
				} else if (response.equals("google_exception")) {
					// already handled by the error dialog or the authorization request
				} else if (!response.startsWith("OK")) {
					Toast.makeText(ctx, response, Toast.LENGTH_LONG).show();
				} else {
					refresh();
				}			
			}
		}
	
	/**
	 * Shows a spinner, posts the stored credentials to myapps.aspx for HTML, keeps a cached copy,
	 * and loads the result into mWebView.
	 */
	private class LoadAppListAsyncTask extends AsyncTask<Void, Void, String> {
		
		/**
		 * Written in doInBackground and read in onPostExecute of the same task instance.
		 */
		private boolean mErrorLoadingFromServer = false;
		
		@Override
		protected void onPreExecute() {			
			ProgressBar pb = (ProgressBar)findViewById(R.id.progress_bar);
			pb.setVisibility(View.VISIBLE);
			
			mWebView.setVisibility(View.GONE);
		}
		
		@Override
		protected String doInBackground(final Void... params) {
			Map<String, String> requestParams = new HashMap<String, String>();
			requestParams.put("publisherid", App.publisherId);
			requestParams.put("username", App.username);
			requestParams.put("passoraccesscode", App.password);
			requestParams.put("userestriction", "true");
			
			String response = null;			
			try {
				String requestUrl = mAuthRequestProtocol + "://" + AUTH_HOST_NAME + "/myapps.aspx";
				response = HTTPUtil.performPostRequest(requestUrl, requestParams);
			} catch (final SecurityException e) {
				Log.e(TAG, "Error performing applications list request: " + e);	
			} catch (final IOException e) {
				Log.w(TAG, "Error loading app list: " + e);
			}	
			
			// On failure, the last cached list is used; if there is no cache, the IOException is
			// ignored, response stays null, and "No apps" is shown.
			if (response == null) {
				mErrorLoadingFromServer = true;
				
				try {
					response = FileUtils.readFileToString(getAppListCacheFile());
				} catch (IOException e) {
				}
			} else {
				mErrorLoadingFromServer = false;
				// Copied to a final local so the Runnable can use it; the cache is written on its
				// own thread while the task returns straight away.
				final String cache = response;
				(new Thread(
						new Runnable() {
							public void run() {
								try {
									FileUtils.writeStringToFile(getAppListCacheFile(), cache, "UTF-8");
								} catch (IOException e) {
								}
							}
						})
					).start();
			}
			
			return response;
		}

		@Override
		protected void onPostExecute(final String htmlString) {
			Context ctx = SCMyAppsActivity.this;
			
			// The toast is shown only when offline. A server failure while connected shows the
			// cached list silently, and a retry is flagged on resume in both cases.
			if (mErrorLoadingFromServer) {
				ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
				if ( (cm.getActiveNetworkInfo() == null) || (!cm.getActiveNetworkInfo().isConnected())) {
					Toast.makeText(ctx, R.string.common_no_network, Toast.LENGTH_LONG).show();	
				} 
				
				mNeedsRefresh = true;
			}
			
			if (htmlString != null) {
				// The base URL makes relative links and resources in the HTML resolve against the
				// auth host.
				mWebView.loadDataWithBaseURL(mAuthRequestProtocol + "://" + AUTH_HOST_NAME, htmlString, null, "UTF-8", null);
			} else {
				mWebView.loadDataWithBaseURL(mAuthRequestProtocol + "://" + AUTH_HOST_NAME, "<br /><br /><br /><br /><center style=\"color:white;font-size:large\">No apps</center>", null, "UTF-8", null);
			}
			
			// Hide the progress bar and show the WebView after a short delay
			
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {			
					ProgressBar pb = (ProgressBar)findViewById(R.id.progress_bar);
					if ( (pb != null) && (pb.getVisibility() == View.VISIBLE) ) {
						pb.setVisibility(View.GONE);
						mWebView.setVisibility(View.VISIBLE);
					} 
				}
			}, 300);
			
		}
	}
}

/*
 * Runs an account sign-up form: it fetches a verification image and its cypher from the identity
 * host, holds the form fields as observable properties, checks them locally, and posts a create
 * request. RefreshCaptcha stores the decoded image and the cypher in its continuation, and only
 * afterwards fires the captchaImage change from the success callback, so observers read a filled
 * field. Create relies on a loaded captcha, because its request carries the stored cypher together
 * with the typed code. On success it records the login provider, stores credentials and starts
 * automatic login; when the server rejects the captcha, a new image is fetched.
 */
package net.wellevo.matchup.viewmodels;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.wellevo.matchup.activities.ActivityBase;
import net.wellevo.matchup.common.R;
import net.wellevo.matchup.config.Config;
import net.wellevo.matchup.data.CaptchaCypherRequest;
import net.wellevo.matchup.data.CaptchaImageResponse;
import net.wellevo.matchup.data.CreateMatchupAccountRequest;
import net.wellevo.matchup.data.LoginWithMatchupNewTokenCredentials;
import net.wellevo.matchup.helpers.ImageHelper;
import net.wellevo.matchup.helpers.MatchupCrouton;
import net.wellevo.matchup.http.apache.AsyncCallback;
import net.wellevo.matchup.http.apache.AsyncContinuationWithRetVal;
import net.wellevo.matchup.http.apache.HttpResultTask;
import net.wellevo.matchup.http.data.ResponseException;
import net.wellevo.matchup.libs.crouton.Style;
import net.wellevo.matchup.viewmodels.handlers.LoginWithMatchupBasicActivityHandler;

public class CreateMatchupAccountViewModel extends ViewModelBase {
	private byte[] captchaImage;
	private String captchaCypher;
	private String userName;
	private String password;
	private String confirmPassword;
	
	private String captchaText;
	private boolean isBusy;
	private boolean checkedTerms;
	
	public static boolean validateEmail(String email){
		String EMAIL_PATTERN = "^[_A-Za-z0-9-]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*(\\.[A-Za-z]{2,})$";
			 
		Pattern pattern = Pattern.compile(EMAIL_PATTERN);
		Matcher matcher = pattern.matcher(email);
		return matcher.matches();
	}
		
	/**
	 * Loads the first verification image when the form opens.
	 */
	public void Initialize(){
		RefreshCaptcha();
	}
	
	/**
	 * Runs without driving the progress indicator, and its error callback only shows an alert
	 * asking the user to refresh.
	 */
	public void RefreshCaptcha(){	
		new HttpResultTask<CaptchaImageResponse>()
		.setBaseAddress(Config.getIdsrvHostAddress())
		.setResultJsonType(CaptchaImageResponse.class)
		.setUrl("api/Identity/GetCaptchaImage")
		.setAffectsProgress(false)
		.setCustomAuthorization("Matchup", "YOUR_CLIENT_SECRET")
		.continueWith(new AsyncContinuationWithRetVal<CaptchaImageResponse, CaptchaImageResponse>(){

			@Override
			public CaptchaImageResponse continueWith(Object context, CaptchaImageResponse imageResponse) {		
				// Fields are assigned directly instead of through the setters, so no change events
				// fire here; the single captchaImage event is raised later in onSuccess.
				captchaImage =  ImageHelper.FromBase64(imageResponse.CaptchaImage);
				captchaCypher = imageResponse.CaptchaCypher;
				return null;
				
			}			
		})
		.addCallback(new AsyncCallback<CaptchaImageResponse>(){

			@Override
			public void onError(Object context, Exception e) {
				MatchupCrouton.makeText(ContextProvider.getActivityContext(), "Cannot load verification image. Please refresh.", Style.ALERT).show();  				
			}

			@Override
			public void onSuccess(Object context, CaptchaImageResponse result) {
				// Publishes the stored field rather than the callback's result argument.
				firePropertyChange("captchaImage", OLD_VALUE, captchaImage);
			}
		})
		.execute();
	}

	public byte[] getCaptchaImage() {
		return captchaImage;
	}

	public void setCaptchaImage(byte[] captchaImage) {
		byte[] old = this.captchaImage;
		this.captchaImage = captchaImage;
		firePropertyChange("captchaImage", old, captchaImage);
	}

	public String getCaptchaCypher() {
		return captchaCypher;
	}

	public void setCaptchaCypher(String CaptchaCypher) {
		String old = this.captchaCypher;
		this.captchaCypher = CaptchaCypher;
		firePropertyChange("captchaCypher", old, CaptchaCypher);
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		String old = this.userName;
		this.userName = userName;
		firePropertyChange("userName", old, userName);
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		String old = this.password;
		this.password = password;
		firePropertyChange("password", old, password);
	}

	public String getConfirmPassword() {
		return confirmPassword;
	}

	public void setConfirmPassword(String confirmPassword) {
		String old = this.confirmPassword;
		this.confirmPassword = confirmPassword;
		firePropertyChange("confirmPassword", old, confirmPassword);
	}

	public String getCaptchaText() {
		return captchaText;
	}

	public void setCaptchaText(String captchaText) {
		String old = this.captchaText;
		this.captchaText = captchaText;
		firePropertyChange("captchaText", old, captchaText);
	}
	
	/**
	 * Checks run in a fixed order and stop at the first failure with its alert: email, password
	 * present, password of at least 6 characters, confirmation match, captcha text present, terms
	 * accepted. For example, a valid email with password "abc12" gets the length message even if
	 * the confirmation differs.
	 */
	public void Create(){
		final ActivityBase activityContext = ContextProvider.getActivityContext();

		if(getUserName() == null || !validateEmail(getUserName())){
			MatchupCrouton.makeText(activityContext, activityContext.getString(R.string.email_not_valid), Style.ALERT).show();   	
			return;
		} else if (getPassword() == null || getPassword().length() < 1){
			MatchupCrouton.makeText(activityContext, activityContext.getString(R.string.please_enter_password), Style.ALERT).show();   
			return;		
		} else if(getPassword().length() < 6){
			MatchupCrouton.makeText(activityContext, activityContext.getString(R.string.password_length_condition), Style.ALERT).show();  
			return;
		} else if(!getPassword().equals(getConfirmPassword())){
			MatchupCrouton.makeText(activityContext, activityContext.getString(R.string.passwords_do_not_match), Style.ALERT).show();   
			return;
		} else if (getCaptchaText() == null || getCaptchaText().length() < 1){  
			MatchupCrouton.makeText(activityContext, activityContext.getString(R.string.please_enter_verification_image 
					), Style.ALERT).show();  		
			return; 
		}
		else if (!getCheckedTerms()){
			MatchupCrouton.makeText(activityContext, activityContext.getString(R.string.please_approve_terms), Style.ALERT).show();  
			return;	 
		}
		
		CreateMatchupAccountRequest request = new CreateMatchupAccountRequest();
		request.Username = getUserName();
		request.Password = getPassword();
		request.Captcha = new CaptchaCypherRequest();
		request.Captcha.Code = getCaptchaText();
		request.Captcha.CaptchaCypher = getCaptchaCypher();
		
		// Stored credentials are replaced before the request only when none exist or their
		// username differs from the entered one, so re-entering the same email keeps the earlier
		// stored password until success overwrites it.
		LoginWithMatchupNewTokenCredentials creds = LoginWithMatchupBasicActivityHandler.getCredentialsFromSharedPreferences();
		if (creds == null || !getUserName().equals(creds.Username)){		
			LoginWithMatchupNewTokenCredentials credentials = new LoginWithMatchupNewTokenCredentials();
	        credentials.Username = getUserName();
	        credentials.Password = getPassword(); 
	        credentials.GrantType = "password";
	        credentials.Scope = "https://identity.app.example/";
	        LoginWithMatchupBasicActivityHandler.setCredentials(credentials);
		}
		
        // Busy is cleared only in onError; on success it stays set while the automatic login takes
        // over.
        setIsBusy(true);
					
        new HttpResultTask<Void>()
        .setBaseAddress(Config.getHostAddress())
        .setCustomAuthorization("Matchup", "YOUR_CLIENT_SECRET")
        .setContent(request)
        .setAffectsProgress(true)
        .setUrl("api/Identity/Create")
        .addCallback(new AsyncCallback<Void>(){

			@Override
			public void onComplete(Object context) {
				super.onComplete(context);
			}

			@Override
			public void onError(Object context, Exception e) {				
				setIsBusy(false);
				
				// A ResponseException is mapped by field and status: Captcha with
				// InvalidVerification shows the verification message and fetches a new image,
				// Username with FieldAlreadyExists shows the duplicate-email message, and any
				// other response shows the generic failure. A ResponseException without a response
				// shows nothing, and every other exception type shows the general error.
				if(e instanceof ResponseException){
					ResponseException exception = (ResponseException)e;
					if(exception.getResponse() != null){				
						if("Captcha".equals(exception.getResponse().Field) && "InvalidVerification".equals(exception.getResponse().Status))
						{				
							MatchupCrouton.makeText(activityContext, activityContext.getString(R.string.image_verification_incorrect), Style.ALERT).show();  
							RefreshCaptcha();		
						}
						else if ("Username".equals(exception.getResponse().Field) && "FieldAlreadyExists".equals(exception.getResponse().Status)){
							MatchupCrouton.makeText(activityContext, activityContext.getString(R.string.email_already_exists), Style.ALERT).show();
						}
						
						else {
							MatchupCrouton.makeText(activityContext, activityContext.getString(R.string.create_user_failed_try_again_later), Style.ALERT).show();
						}
					} 
				} 
				else{
					MatchupCrouton.makeText(activityContext, activityContext.getString(R.string.error_occurred), Style.ALERT).show();
				}
				
			}

			@Override
			public void onSuccess(Object context, Void result) {
				// Marks Matchup as the login provider and then always overwrites stored
				// credentials with the entered ones, so AutoLogin signs in with the new account.
				MainViewModel.getInstance().getLoginViewModel().setLoginProviderDetailsToSharedPreferences("Matchup", null, null, null);

				LoginWithMatchupNewTokenCredentials credentials = new LoginWithMatchupNewTokenCredentials();
                credentials.Username = CreateMatchupAccountViewModel.this.getUserName();
                credentials.Password = CreateMatchupAccountViewModel.this.getPassword(); 
                credentials.GrantType = "password";
                credentials.Scope = "https://identity.app.example/";
                LoginWithMatchupBasicActivityHandler.setCredentials(credentials);
				MainViewModel.getInstance().getLoginViewModel().AutoLogin();
				
			}
        	
        })
        .execute();			
		
	}

	public boolean getIsBusy() {
		return isBusy;
	}

	public void setIsBusy(boolean isBusy) {
		// The old value is boxed so it can be passed to firePropertyChange as an object.
		Boolean old = this.isBusy;
		this.isBusy = isBusy;
		firePropertyChange("isBusy", old, isBusy);
	}

	public boolean getCheckedTerms() {
		return checkedTerms;
	}

	public void setCheckedTerms(boolean checkedTerms) {
		Boolean old = this.checkedTerms;
		this.checkedTerms = checkedTerms;
		firePropertyChange("checkedTerms", old, checkedTerms);
	}
}

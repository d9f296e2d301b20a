/*
 * Collects a sign-up form, checks it on the device, and posts it as a form-encoded request to the
 * registration URL picked by the country spinner. The spinner position is shared state: it picks
 * the operator label, the default NAS name and the request URL from parallel resource arrays.
 * Checks run on the UI thread when the register button is pressed, and the request runs in
 * SignUpTask. SignUpTask reports each outcome by posting SignUpMessage objects to
 * SignUpMessageHandler. The handler shows toasts on the main thread, and on success it calls
 * GCMDaltatorManager.register, stores the returned credentials and closes the screen.
 */
package com.daltator.wififree.popups;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.daltator.wififree.R;
import com.daltator.wififree.gcm.GCMDaltatorManager;
import com.daltator.wififree.library.utils.ConnectorUtils;
import com.daltator.wififree.models.DaltatorError;
import com.daltator.wififree.models.DaltatorOperatorManager;
import com.daltator.wififree.models.SignUpResultData;
import com.daltator.wififree.parsers.SignUpParser;
import com.daltator.wififree.utils.AnalyticsManager;
import com.daltator.wififree.utils.DaltatorPreferencesManager;
import com.daltator.wififree.utils.DaltatorToast;
import com.daltator.wififree.utils.DaltatorUtils;
import com.daltator.wififree.utils.Ln;
import com.daltator.wififree.utils.WebViewActivity;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.ParserAdapter;

public class SignUpDialogActivity extends Activity implements View.OnClickListener {

	public static final String ACTION_LOGIN = "com.daltator.ACTION_LOGIN";
    public static final String INCLUDE_REGISTER_BUTTON = "includeRegisterButton";
    
    /**
     * Chosen sex, sent as M or F. refreshSex mirrors it into the two check boxes so they behave as
     * a radio pair.
     */
    public boolean isMale = true;
	
	private Context context;
	
	private EditText e_signUp_userName;
	private EditText e_signUp_email;
	private EditText e_signUp_name;
	private EditText e_signUp_surname;
	private EditText e_signUp_telephone_prefix;
	private EditText e_signUp_telephone;
	private TextView e_signUp_birthday;
	private Button e_signButton;
	private CheckBox b_man;
	private CheckBox b_woman;
	private EditText promoCode;
	private TextView operatorText;
	private Spinner countrySpinner;
	private CheckBox check_terms;
	private CheckBox check_notif;
	
	private SimpleDateFormat dateFormatter;
	private Calendar dateSelected;
	private ArrayList<String> operatorsList;

	/**
	 * The handler is built while the activity is constructed on the main thread, so it is bound to
	 * the main looper. Messages sent from SignUpTask's background thread are therefore handled on
	 * the UI thread.
	 */
	private Handler messageHandle = new SignUpMessageHandler();
	public static final int DATE_DIALOG_ID = 1;
	
	/**
	 * Country spinner position, used to index registerUrlsList when the request is sent. It stays
	 * 0 until the spinner reports a selection.
	 */
	private int selectedOperator = 0;
	
	private SharedPreferences preferences;
	
	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.signup_native_form);
        
        Ln.d("DALTATOR SignUp - OnCreate");  	
        
        context = this;
        
        preferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        
        // Parallel to the country spinner entries: position n gives the operator name shown after
        // the "@".
        operatorsList = new ArrayList<String>(Arrays.asList(context.getResources().getStringArray(R.array.operatorsList)));
        
        e_signUp_userName = (EditText) findViewById(R.id.signUp_userName);
        e_signUp_email = (EditText) findViewById(R.id.signUp_email);
        e_signUp_name = (EditText) findViewById(R.id.signUp_name);
        e_signUp_surname = (EditText) findViewById(R.id.signUp_surname);
        e_signUp_telephone_prefix = (EditText) findViewById(R.id.signUp_telephone_prefix);
        e_signUp_telephone = (EditText) findViewById(R.id.signUp_telephone);
        e_signUp_birthday = (TextView) findViewById(R.id.signUp_birthday);
        e_signButton = (Button) findViewById(R.id.registerButton);
        b_man = (CheckBox) findViewById(R.id.man_button);
        b_woman = (CheckBox) findViewById(R.id.woman_button);
        promoCode = (EditText) findViewById(R.id.promoCode);
        operatorText = (TextView) findViewById(R.id.operator);
       
        countrySpinner = (Spinner) findViewById(R.id.countrySpinner);
        countrySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent,
                    View view, int position, long id) {
                // Example: an entry "abc" shows "@ABC". On success the handler strips the "@" and
                // lowercases the rest before saving it as the operator.
                operatorText.setText("@"+operatorsList.get(position).toUpperCase());
                selectedOperator = position;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        
        // Preselects the spinner entry whose code matches the device country, compared
        // case-insensitively. With no match the first entry stays selected.
        String currentCountry = Locale.getDefault().getCountry();

        ArrayList<String> countryLocales = new ArrayList<String>(Arrays.asList(context.getResources().getStringArray(R.array.countryLocales)));
        
        int selectedIndex = 0; //At the beginning of the list:
        Ln.v(currentCountry);
        for(int i = 0; i < countryLocales.size(); i++){
        	if(currentCountry.equalsIgnoreCase(countryLocales.get(i))){
        		selectedIndex = i;
        		break;
        	} 
        }
        
        countrySpinner.setSelection(selectedIndex);
        
        
        check_terms = (CheckBox) findViewById(R.id.check_terms);
        check_notif = (CheckBox) findViewById(R.id.check_notif);
                
        dateSelected = Calendar.getInstance();
        // The default birthday is today with only the year moved back by 15, which passes the
        // at-least-14 check in checkBirthDate.
        dateSelected.roll(Calendar.YEAR, -15);
        // The same yyyy-MM-dd text shown in the label is later sent as fechaNac.
        dateFormatter = new SimpleDateFormat("yyyy-MM-dd");
        e_signUp_birthday.setText(dateFormatter.format(dateSelected.getTime()));
        
        //Default prefix:
        int operatorIndex = DaltatorOperatorManager.getOperatorIndex(context);
        String[] prefixes = context.getResources().getStringArray(R.array.phone_prefix);
        
        // The index returned by DaltatorOperatorManager must fall inside phone_prefix, or this
        // line throws.
        e_signUp_telephone_prefix.setText(prefixes[operatorIndex]);
        
        // Syncs both boxes with the default isMale = true, so "man" starts checked.
        refreshSex();
    }
    
    public void datePressed(View v){
    	// showDialog reuses a dialog it has already built, so removing it first forces
    	// onCreateDialog to run again with the current dateSelected.
    	removeDialog(DATE_DIALOG_ID);
    	showDialog(DATE_DIALOG_ID);
    }
    
    @Override
    protected Dialog onCreateDialog(int id) {
        // Opens on the stored date. Because onDateSet stores rejected dates too, reopening shows
        // the last date picked, valid or not.
        return new DatePickerDialog(this, mDateSetListener,
                dateSelected.get(Calendar.YEAR), dateSelected.get(Calendar.MONTH),
                dateSelected.get(Calendar.DAY_OF_MONTH));
    }
    
    private boolean checkBirthDate(){
    	// True when DaltatorUtils.getDiffYears reports at least 14 years between the chosen date
    	// and now.
    	return DaltatorUtils.getDiffYears(dateSelected.getTime(), Calendar.getInstance().getTime(), context) >= 14;
    }
    
	public void sexChangePressed(View v){
		// Both boxes call this; any view other than b_man counts as female.
		isMale = (v == b_man);
		refreshSex();
	}

	public void refreshSex(){	
		b_man.setChecked(isMale);
		b_woman.setChecked(!isMale);
	}
	
    private DatePickerDialog.OnDateSetListener mDateSetListener =
            new DatePickerDialog.OnDateSetListener() {

                @Override
                public void onDateSet(DatePicker view, int year, 
                                      int monthOfYear, int dayOfMonth) 
                {
                	// A rejected date is still kept in dateSelected, so checkData fails until a
                	// valid date is picked. In that case the label keeps its old text but turns
                	// the error colour.
                	dateSelected = Calendar.getInstance();
                	dateSelected.set(year, monthOfYear, dayOfMonth);
                	
                	if(checkBirthDate()){
                		e_signUp_birthday.setText(dateFormatter.format(dateSelected.getTime()));
                		e_signUp_birthday.setTextColor(getResources().getColor(R.color.baseFieldColor));
                	} else {
                		DaltatorToast.show(SignUpDialogActivity.this, getString(R.string.msg_error_invalid_age));
                		e_signUp_birthday.setTextColor(getResources().getColor(R.color.errorField));
                	}
                	
                }
            };
            
    @Override
	public void onClick(View v) {
	}
    
    @SuppressLint("NewApi")
	public void registerButtonClicked(View v){
		Ln.d("SignUp", "Performing Signup....");
		
		if(checkData()){
			//Performing SignUp:
			SignUpTask task = new SignUpTask();
			// From Honeycomb on, execute() runs tasks one after another. The thread pool lets this
			// request start without waiting for other AsyncTasks.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) 
				task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			else task.execute();
		} else {
			//Show an error sort of data:
			sendErrorMessage(R.string.msg_error_invalid_data);
			
			// Repeats the age check so the birthday label turns the error colour when age is the
			// failing field, on top of the generic invalid-data toast.
			if(checkBirthDate()){
        		e_signUp_birthday.setText(dateFormatter.format(dateSelected.getTime()));
        		e_signUp_birthday.setTextColor(getResources().getColor(R.color.baseFieldColor));
        	} else {
        		DaltatorToast.show(SignUpDialogActivity.this, getString(R.string.msg_error_invalid_age));
        		e_signUp_birthday.setTextColor(getResources().getColor(R.color.errorField));
        	}
		}
	}
    
    private boolean checkData(){
    	String telString = e_signUp_telephone.getText().toString();
    	
    	// The terms box must be checked. Name, email, surname, prefix and user name must be
    	// non-empty, the phone must pass checkTelephony, and the age must be at least 14. The
    	// promo code, notifications box and sex are not checked.
    	return
    			this.check_terms.isChecked() && 
    			this.e_signUp_name.getText().toString() != null && !this.e_signUp_name.getText().toString().equals("") 
    			&& this.e_signUp_email.getText().toString() != null && !this.e_signUp_email.getText().toString().equals("") 
    			&& this.e_signUp_surname.getText().toString() != null && !this.e_signUp_surname.getText().toString().equals("") 
    			&& checkTelephony(telString) && checkBirthDate() &&
    			this.e_signUp_telephone_prefix.getText().toString() != null && !this.e_signUp_telephone_prefix.getText().toString().equals("")
    			&& this.e_signUp_userName.getText().toString() != null && !this.e_signUp_userName.getText().toString().equals("");
    }
    
    /**
     * Example: "612345678" passes (9 digits). "12345" fails the length test, and "6123-45678"
     * fails the digits-only pattern.
     */
    private boolean checkTelephony(String tel){
    	boolean correct = true;
    	
    	correct = correct && tel != null && !tel.equals("");
    	correct = correct && tel.length() >= 9;
    	correct = correct && tel.matches("^[0-9]*$");
    			
    	return correct;
    }
	
	public void openTerms(View v){
		// The page opens when the URL task finishes, so the UI thread never waits for the network.
		DaltatorOperatorManager.GetLegalUrl getLegalUrl = new DaltatorOperatorManager.GetLegalUrl(context) {
			@Override
			protected void onPostExecute(String url) {
				try {
					Intent i = new Intent(SignUpDialogActivity.this, WebViewActivity.class);
					
					i.putExtra("url", url);
					i.putExtra("historyEnabled", false);
					
					startActivity(i);
				} catch (Exception e) {
					Ln.e(e, "Error getting the FAQ Url");
				}
			}
		};
		getLegalUrl.execute();
	}
	
	
	/*	AlertDialgos and Messages Control:	*/
	public void showAlertDialog(String title, String message){
		DaltatorToast.show(context, message);
	}
	
	public String getStringFromErrorCode(String code){
		String errorString = null;
		// Parallel arrays: the code at index i maps to the text at the same index.
		String[] errorCodes = context.getResources().getStringArray(R.array.sugnup_string_codes);
		String[] errorStrings = context.getResources().getStringArray(R.array.sugnup_strings);
		
		for(int i = 0; i < errorCodes.length; i++){
			if(errorCodes[i].equals(code)){
				errorString = errorStrings[i];
				break;
			}
		}
		// Null when the code is not listed; the handler then shows nothing.
		return errorString;
	}
	
	
	/**
	 * Asks the handler to show the given error string.
	 */
	private void sendErrorMessage(int stringID) {
		SignUpMessage sMessageObj = new SignUpMessage();
		sMessageObj.type = SignUpMessageHandler.MESSAGE_SHOW_ERROR_INT;
		sMessageObj.stringID = stringID;
		Message msg = new Message();
		msg.obj = sMessageObj;
		// Handling always happens on the main thread, whichever thread calls this, so
		// doInBackground can report errors through it.
		messageHandle.sendMessage(msg);
	}

	/**
	 * Sends the form and turns the server reply into handler messages. Its Integer result reaches
	 * only onPostExecute, where it is logged.
	 */
	public class SignUpTask extends AsyncTask<String, Void, Integer>{

		private static final int ERROR_FETCHING = -1;
	    /**
	     * Milliseconds, applied separately to connecting and to reading: 20 seconds each.
	     */
	    private static final int TIMEOUT = 20000;
		private static final int USER_IS_FREE = 1;
		private static final int USER_IS_NOT_FOUND = 0;
		private static final int USER_IS_PRO = 2;

		@Override
	    protected void onPreExecute() {	        
	        // Disabled so a second tap cannot start another request while this one runs.
	        e_signButton.setEnabled(false);
	    }

	    @Override
	    protected Integer doInBackground(String... params) {
	    	
	    	String device_lang = Locale.getDefault().getLanguage();
	        	                
	        Ln.d("SignUp: " + "Sending SignUp Data...");
	        Ln.d("SignUp: " + "Device Languaje: " + device_lang);
	        
			
	    	String[] defaultNasNames = context.getResources().getStringArray(R.array.nasNames);
	    	// The default NAS name comes from nasNames at the current spinner position, and
	    	// ConnectorUtils.getSignUpNasName derives the final value from it.
	    	String defaultNasName = defaultNasNames[countrySpinner.getSelectedItemPosition()];
	    	
		    final String nasName = ConnectorUtils.getSignUpNasName(SignUpDialogActivity.this, defaultNasName);
		    
		    String promo = promoCode.getText().toString();
	    	
	    	try{
	    		// Each typed value is URL-encoded as UTF-8. tiporegistro and socialToken are
	    		// fixed, codpromo is added only when a promo code was typed, and lang is the
	    		// device language code.
	    		String parameters = 
		    			"userName=" + URLEncoder.encode(e_signUp_userName.getText().toString(), "UTF-8") + "&" +
		    			"mail=" + URLEncoder.encode(e_signUp_email.getText().toString(), "UTF-8") + "&" +
		    			"nombre=" + URLEncoder.encode(e_signUp_name.getText().toString(), "UTF-8") + "&" +
		    			"apellidos=" + URLEncoder.encode(e_signUp_surname.getText().toString(), "UTF-8") + "&" +
		    			"prefijo=" + URLEncoder.encode(e_signUp_telephone_prefix.getText().toString(), "UTF-8") + "&" + 
		    			"tlf=" + URLEncoder.encode(e_signUp_telephone.getText().toString(), "UTF-8") + "&" +
		    			"fechaNac=" + URLEncoder.encode(e_signUp_birthday.getText().toString(), "UTF-8") + "&" +
		    			"sexo=" + (isMale? "M" : "F") + "&" +
		    			"mailing=" + check_notif.isChecked() + "&" +
		    			"nasName=" + nasName + "&" +
		    			"tiporegistro=" + "3" + "&" + 
		    			"socialToken=" + "0" + "&" + 
		    			((promo!= null && !promo.equals("")) ? "codpromo=" + URLEncoder.encode(promo, "UTF-8") + "&" : "") +
		    			"lang=" + device_lang;
	    		
	    		Ln.d("Signup Parameters:" + parameters);
	    	
	    		int responseCode = 0;  
	    		InputStream is = null;
	    		
	    		String[] signUpUrls = getResources().getStringArray(R.array.registerUrlsList);
	    		// Uses the same spinner position as the operator label, through selectedOperator.
	    		String stringUrl = signUpUrls[selectedOperator];
	    		
	    		Ln.d("SignUp: " + "Accessing to: " + stringUrl);
	    		
	    	    URL url = new URL(stringUrl);
	    	  
	    	    HttpURLConnection urlConnection= (HttpURLConnection) url.openConnection();
	    	    urlConnection.setConnectTimeout(TIMEOUT);
	    	    urlConnection.setReadTimeout(TIMEOUT);
	    	    urlConnection.setRequestMethod("POST");
	    	    urlConnection.setDoOutput(true);
	    	    urlConnection.setDoInput(true);
	    	    
	    	    DataOutputStream wr = new DataOutputStream (urlConnection.getOutputStream ());
	    	    // Writing the body sends the POST. getResponseCode then blocks until the server
	    	    // answers or the read timeout passes.
	    	    wr.writeBytes(parameters);
	    	    wr.flush ();
	    	    wr.close ();
	    	  
	    	    responseCode = urlConnection.getResponseCode();
	    	    // For a non-200 reply the error toast is queued here. The Exception thrown next is
	    	    // caught by the generic catch below, so the task returns 0, not ERROR_FETCHING.
	    	    if(responseCode != HttpURLConnection.HTTP_OK){
	    	    	Ln.d("SignUp: " + "Server Error: " + responseCode);
	    	    	
	    	    	sendErrorMessage(R.string.msg_error_server);
	    	    	urlConnection.disconnect();
	    	    	
	    	    	throw new Exception("SignUp: Server error. Response code: " + responseCode
	    	    			+ " Response message: " + urlConnection.getResponseMessage());
	    	    } else {
	    	    
		    	    is = urlConnection.getInputStream();	//Parsing response.
		    	    Ln.d("SignUp", "Parsing data... ");
					SignUpParser signupParser = new SignUpParser();
					SignUpResultData data;
					try {
						data = signupParser.parse(is);
					} finally {
						is.close();
						urlConnection.disconnect();
					}
					
					if(data.areThereErrors()){
						Ln.d("SignUp", "There are some errors: ");
						// Only the first error is reported: the loop breaks after queuing it, and
						// the handler turns its code into text through getStringFromErrorCode.
						for(DaltatorError error: data.getErrors()){
							Ln.d("SignUp", "  Error: " + error.code + " " + error.description);
							
							SignUpMessage sMessageObj = new SignUpMessage();
			    			sMessageObj.type = SignUpMessageHandler.MESSAGE_SHOW_ERROR_STR_CODE;
			    			sMessageObj.errorCode = error.code;
			    			sMessageObj.data = data;
			    			Message msg = new Message();
			    			msg.obj = sMessageObj;
			    			messageHandle.sendMessage(msg);
			    			break;
						}
						
						AnalyticsManager.recordEvent("Register Fail");
					} else if(data.name != null && !data.name.equals("")){
						SignUpMessage sMessageObj = new SignUpMessage();
		    			sMessageObj.type = SignUpMessageHandler.MESSAGE_SHOW_SIGNUP_OK;
		    			sMessageObj.text = data.name;
		    			sMessageObj.stringID = R.string.msg_login_ok;
		    			sMessageObj.data = data;
		    			Message msg = new Message();
		    			msg.obj = sMessageObj;
		    			messageHandle.sendMessage(msg);
		    			
		    			AnalyticsManager.recordEvent("Register Success");
					}
					
	    	    }
	    	      	    
    	    	Ln.v("SignUp", "Response Code: "+responseCode + " Returned: " + is);
    	    
	    	} catch(IOException | SAXException e){
	    		// Network timeout or unreadable answer: the user is told, the task reports the failure.
	    		Ln.e(e, "SignUpActivity: Error while trying to sign up.");
	    		sendErrorMessage(R.string.msg_error_server);
	    		return ERROR_FETCHING;
	    	} catch(Exception e){
	    		Ln.e(e, "SignUpActivity: Error while trying to sign up.");
	    	}
	    	return 0;
	    }

	    @Override
	    protected void onPostExecute(Integer result) {
	    	Ln.d("Signup", "Finished Signup: " + result);
	    	// Re-enables the button whichever value doInBackground returned.
	    	e_signButton.setEnabled(true);
	    }
	}
	
	/**
	 * SAX handler that reads the text of a freeuser element as a boolean. parse returns false when
	 * no such element appears.
	 */
	private class LoginParser extends DefaultHandler{
        
		private final StringBuffer characters = new StringBuffer();
		private boolean freeUser;
	
		public boolean parse(InputStream is) throws Exception {
		        
		    SAXParserFactory saxParserFactory = SAXParserFactory.newInstance();
		    SAXParser saxParser = saxParserFactory.newSAXParser();
		    ParserAdapter pa = new ParserAdapter(saxParser.getParser());
		    pa.setContentHandler(this);
		    pa.parse(new InputSource(is));
		    return freeUser;
		}
	
		@Override
		public void startElement(String uri, String localName,
		          String name, Attributes attributes) throws SAXException {
		    // Clearing at each opening tag means endElement sees only text collected since the
		    // most recent start tag.
		    characters.delete(0, characters.length());
		}
	
		@Override
		public void characters(char[] ch, int start, int length) throws SAXException {
		    characters.append(ch, start, length);
		}
	
	    @Override
	    public void endElement(String uri, String localName, String name) throws SAXException {
	        
	        if(localName.equalsIgnoreCase("freeuser")){
	        	try{
	        		// Boolean.parseBoolean gives true only for "true" in any letter case. Any
	        		// other text, including text with surrounding whitespace, gives false.
	        		freeUser = Boolean.parseBoolean(characters.toString());
	        	} catch(Exception e){
	        		Ln.e(e, "SignUpActivity: Error while trying to sign up.");
	        		freeUser = true;
	        	}		
	        }     
	    }
	}


    /**
     * Payload carried in Message.obj, and which fields matter depends on type. Error-by-resource
     * messages use stringID, server errors use errorCode, and success uses text, stringID and
     * data.
     */
    class SignUpMessage {
    	public int type;
    	public String text;
    	public int stringID;
    	public String errorCode;
    	SignUpResultData data;
    }
    
    class SignUpMessageHandler extends Handler {
    	public static final int MESSAGE_NULL = 0;
	    public static final int MESSAGE_SHOW_SIGNUP_OK = 1;
	    public static final int MESSAGE_SHOW_ERROR_INT = 2;
	    public static final int MESSAGE_SHOW_ERROR_STR = 3;
	    public static final int MESSAGE_SHOW_ERROR_STR_CODE = 4;

		@Override
		public void handleMessage(Message msg) {
			// Every message sent in this file carries a SignUpMessage in obj.
			SignUpMessage sMessage = (SignUpMessage) msg.obj;
        	Ln.d("SignUpMessageHandler", "Type: " + sMessage.type);
        	String textToShow = "";

        	switch(sMessage.type){
        	case MESSAGE_SHOW_SIGNUP_OK:
        		Ln.d("SignUpMessageHandler", "SIGN UP OK!!!!");
        		// msg_login_ok is used as a format string with the returned name as its argument.
        		showAlertDialog("", String.format(context.getResources().getString(sMessage.stringID), sMessage.text));      	
        		
        		//Registring GCM
        		preferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        		Ln.v("SignUpActivity", "Registring GCM");
        		
        		// Push registration is attempted only while a data connection is available.
        		// Otherwise it is skipped, and sign-up still completes.
        		if(DaltatorUtils.dataConnectionAvailable(SignUpDialogActivity.this)){
        			GCMDaltatorManager.register(SignUpDialogActivity.this);
        			
        		}
				
				DaltatorPreferencesManager.getStringValue("operator");

        		//Update variable last user:
        		DaltatorPreferencesManager.setStringValue("LAST_USER_LOGGED_IN", sMessage.data.userName);
				DaltatorPreferencesManager.setStringValue("LAST_PASS_LOGGED_IN", sMessage.data.password);
				DaltatorPreferencesManager.setStringValue("LAST_NETWORK_LOGGED_IN", sMessage.data.operator);
				// Drops the leading "@" from the operator label and lowercases the rest.
				DaltatorPreferencesManager.setStringValue("operator", operatorText.getText().toString().substring(1).toLowerCase());
        
				// Closes the form once the result is saved; the task's onPostExecute still runs
				// afterwards.
				finish();

				break;
        	case MESSAGE_SHOW_ERROR_STR:
        		Ln.d("SignUpMessageHandler", sMessage.text);
        		showAlertDialog("Error", sMessage.text);
        		break;
        	case MESSAGE_SHOW_ERROR_STR_CODE:
        		if(sMessage.errorCode != null && !sMessage.errorCode.equals("")){
        			// Codes missing from sugnup_string_codes give null, and then no toast is
        			// shown.
        			textToShow = getStringFromErrorCode(sMessage.errorCode);
        			if(textToShow != null){
        				Ln.d("SignUpMessageHandler", textToShow);
        				showAlertDialog("Error", textToShow);
        			}
        		}
        		break;
        	case MESSAGE_SHOW_ERROR_INT:
        		Ln.d("SignUpMessageHandler", context.getResources().getString(sMessage.stringID));
        		showAlertDialog("Error", context.getResources().getString(sMessage.stringID));
        		break;
        	default:
        		Ln.d("SignUpMessageHandler"," Unknown message code: " + sMessage.type);
        		break;
        	}
		}
    }

}

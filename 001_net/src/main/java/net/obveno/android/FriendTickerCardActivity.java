/*
 * Collects a first name, email, birthday, gender and picture-publishing choice, prefills gender
 * and birthday from the stored profile, and on a valid submit runs a chain of asynchronous API
 * calls that ends in a background user update. The register click validates the form into fields,
 * opens an information dialog and calls putVcard; each callback's success issues the next call
 * (authorize the consumer, grant field permissions, generate an auth code), storing vCardId,
 * consumerId and access_token for the steps after it. The last step starts an update_user thread
 * whose reply lands in FTresult and is shown in the dialog through update_userHandler, while any
 * failure along the chain replaces the dialog text with the registration error. Dismissing the
 * dialog after a reply containing "erfolgreich" records the user in Settings and opens the main
 * ticker tab.
 */
package net.obveno.android;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.obveno.android.controllers.ProfileController;
import net.obveno.android.dialogs.InformationDialog;
import net.obveno.android.places.PlacesClient;
import net.obveno.android.rpc.VZApiClient;
import net.obveno.android.tools.Activatable;
import net.obveno.android.tools.LoadingActivity;
import net.obveno.android.tools.Settings;
import net.obveno.android.view.styled.StyledCompoundButton;
import net.obveno.api.client.VZRpcCallback;
import net.obveno.api.client.exceptions.RpcException;
import net.obveno.api.client.exceptions.VZServerException;
import net.obveno.api.client.response.UserProfile;
import net.obveno.api.client.response.VZCommonResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FriendTickerCardActivity extends LoadingActivity implements Activatable {

	
private static final String TAG = FriendTickerCardActivity.class.getSimpleName();
private String userID = null;
private StyledCompoundButton RegisterButton;
private Button CancelButton;
private EditText name;	
private EditText mail;
private TextView birthday;
/**
 * The pattern text is 10 characters long, and isValidDate demands exactly that trimmed length, so
 * "5.3.1990" is rejected while "05.03.1990" goes on to the strict parse.
 */
private SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy");
private StyledCompoundButton male;	
private StyledCompoundButton female;
private ToggleButton ToggleProfilePicture;
/**
 * Gender code sent with the vCard: "2" for male, "1" for female; it stays "0" when no button was
 * pressed and the profile matched neither code.
 */
private String gender = "0";
/**
 * Date picker start values with a zero-based month, taken from the profile birthday or from today
 * once the profile has loaded.
 */
private int mYear,mMonth,mDay;
private DatePickerDialog dat;
private String vcardName = null;
private String firstName = null;
private String lastName = null;
/**
 * Day and month are kept as two-digit strings; the picker and the profile load write them, but
 * register validation rewrites all three from the birthday text, and that is what putVcard
 * receives.
 */
private String birthdayDay = null; 
private String birthdayMonth = null;
private String birthdayYear = null;
private String publishProfileImage = null; 
private String email = null; 
private String addressTown = null; 
private String vCardId;
private String consumerId;
private String FTresult;
private String access_token;
private PlacesClient myClient;
private InformationDialog myDialog;

/**
 * Birthday as year-month-day, built only when register validation passes, e.g. "05.03.1990"
 * becomes "1990-03-05"; it goes to the final user update, not to the vCard.
 */
private String birthday_UpdateUser;
/**
 * "male" or "female" from the buttons or the profile; null until one of them sets it, and sent
 * with the final user update.
 */
private String sex_UpdateUser;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.friendticker_card_activity);
        
        // Populate edittextfields
        name = (EditText) findViewById(R.id.name_edit);
        name.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        
        mail = (EditText) findViewById(R.id.mail_edit);
        
        birthday = (TextView)findViewById(R.id.birthday_edit);
        birthday.setOnClickListener(new View.OnClickListener() {
    		public void onClick(View view) {
    			// A picker on today's date is built here only if the profile load has not already
    			// created one; later taps reuse the same dialog.
    			if (dat == null) {
    				Calendar calendar = Calendar.getInstance();
    				dat = new DatePickerDialog(FriendTickerCardActivity.this, mDateSetListener, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
    			}
    			dat.show();
    		}
    	});

        male = (StyledCompoundButton)findViewById(R.id.btn_male);
        male.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Each gender button checks itself, unchecks the other and sets the numeric code
				// and the word form together, so the vCard and the user update agree.
				male.setChecked(true);
				female.setChecked(false);
				gender = "2";
				sex_UpdateUser = "male";
			}
		});
        
        female = (StyledCompoundButton)findViewById(R.id.btn_female);
        female.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				male.setChecked(false);
				female.setChecked(true);
				gender = "1";
				sex_UpdateUser = "female";
			}
		});
        
        ToggleProfilePicture = (ToggleButton)findViewById(R.id.toggleButton1);
    	
		// Register Button
		RegisterButton = (StyledCompoundButton)findViewById(R.id.btn_register);
		RegisterButton.setOnClickListener(new View.OnClickListener() {
			@SuppressWarnings("deprecation")
			public void onClick(View v) {
				
				// Every check below clears this flag on failure but keeps going, so all invalid
				// fields are marked red in one pass before the submit is refused.
				Boolean test = true;
				
				// Read on each click; all chained requests and the update thread use this field's
				// value.
				userID = new Settings(FriendTickerCardActivity.this).getOmnitureUserID();
				vcardName = "friendticker";
				
				// vCard Name			
				if(name.getText().toString().length()==0 || name.getText().toString().contains(" ") )
				{
					// An empty name or one containing a space is marked red; only an accepted name
					// is copied into firstName.
					name.setBackgroundResource(R.drawable.editbox_background_focus_red);
					test = false;
				}
				else
				{
					name.setBackgroundResource(android.R.drawable.editbox_background);
					firstName = name.getText().toString();
				}
				
				// Email
				if(mail.getText().toString().length()==0 || mail.getText().toString().contains(" ") )
				{
					mail.setBackgroundResource(R.drawable.editbox_background_focus_red);
					test = false;
				}
				else
				{
					// Pattern for email id validation
					String expression = "^[\\w\\.-]+@([\\w\\-]+\\.)+[A-Z]{2,4}$";
					CharSequence inputStr = mail.getText().toString();
     
					Pattern pattern = Pattern.compile(expression, Pattern.CASE_INSENSITIVE);
					Matcher matcher = pattern.matcher(inputStr);
				
					if(matcher.matches())
					{
						mail.setBackgroundResource(android.R.drawable.editbox_background);
						email = mail.getText().toString();
					}
					else
					{
						mail.setBackgroundResource(R.drawable.editbox_background_focus_red);
						test = false;	
					}				
				}		
			
				// Birthday
				if(birthday.getText().toString().length()==0 || birthday.getText().toString().contains(" "))
				{
					// Empty text or text containing a space fails before any parsing.
					birthday.setTextColor(Color.RED);
					test = false;
				}
				else
				{
					
					try {
					// After the strict parse the text is split on its first and last dots, so
					// "05.03.1990" gives "05", "03" and "1990", and isDate rechecks the numbers;
					// any exception while splitting or converting lands in the catch below and
					// also marks the field red.
					if (isValidDate(birthday.getText().toString()))
					{
						String birth = birthday.getText().toString();
						birthdayDay = birth.substring(0, birth.indexOf(".")); 
						if(birthdayDay.length()==1)
						{
							birthdayDay = "0" + birthdayDay;
						}						
						birthdayMonth = birth.substring(birth.indexOf(".")+1, birth.lastIndexOf("."));
						if(birthdayMonth.length()==1)
						{
							birthdayMonth = "0" + birthdayMonth;
						}						
						birthdayYear = birth.substring(birth.lastIndexOf(".")+1);
					
						int day = Integer.parseInt(birthdayDay);
						int month = Integer.parseInt(birthdayMonth);
						int year = Integer.parseInt(birthdayYear);
					
						if (isDate(month, day, year)==true)
						{
							birthday.setTextColor(Color.BLACK);
							birthday_UpdateUser = birthdayYear + "-" + birthdayMonth + "-" + birthdayDay; 
						}
						else
						{
							birthday.setTextColor(Color.RED);
							test = false;
						}
					}
					else
					{
						birthday.setTextColor(Color.RED);
						test = false;
					}
					} catch (Exception e) {
						birthday.setTextColor(Color.RED);
						test = false;
					}
				}
				
				// Profile Picture Publish
				if(ToggleProfilePicture.isChecked()) 
				{
					// Sent as "1" when the toggle is on and "0" otherwise; this step cannot fail
					// validation.
					publishProfileImage = "1";
				}
				else
				{
					publishProfileImage = "0";
				}
				
				if (test==true)
				{
					// The dialog titled "Hinweis" opens before the first request so every later
					// callback can replace its text.
					myDialog = new InformationDialog(FriendTickerCardActivity.this, "Hinweis");
					myDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
						public void onDismiss(DialogInterface dialog) {					
							// FTresult stays null until an update thread has finished, so
							// dismissing earlier only closes the dialog without navigating.
							if(FTresult!=null)
							{
								if (FTresult.contains("erfolgreich"))
								{
									// The user is marked in Settings before the main screen opens
									// on its ticker tab.
									new Settings(FriendTickerCardActivity.this).setCheckFtUser(true);
					        	
									Intent intent = new Intent("net.obveno.android.action.main");
									intent.putExtra("setTab", "ticker");
						            startActivity(intent);
								}
							}
				        }
				    });
					// Shown first, then putVcard starts the chain; its reply arrives in
					// add_Vcard_callback.
					myDialog.show();
					
					// Register vCard
					VZApiClient.getInstance(FriendTickerCardActivity.this).putVcard(add_Vcard_callback, userID, vcardName, firstName, lastName, birthdayDay, birthdayMonth, birthdayYear, gender, publishProfileImage, email, addressTown);
				}
			}
		});
		RegisterButton.setChecked(true);
		
		// Cancel Button
		CancelButton = (Button)findViewById(R.id.btn_cancel);
		CancelButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Leaves for the main ticker tab without validating or sending anything.
				Intent intent = new Intent("net.obveno.android.action.main");
	    		intent.putExtra("setTab", "ticker");
	            startActivity(intent);
			}
		});	
		
 	// Get User Details
    final String userID = new Settings(this).getOmnitureUserID();
	// The profile request uses a local userID read here, separate from the field the register
	// click sets; both outcomes call decLoading.
	ProfileController.getInstance().getProfile(this, userID, false, new ProfileController.ProfileControllerCallback() {
    			
    		public void onProfileAvailable(UserProfile profile) {
    			decLoading();
    			
    			JSONObject general = profile.getGeneralData();
    	    	JSONObject accountData = profile.getAccountData();
    			
    	    	try {
    	    		    	    	
    	    		// getString throws JSONException for a missing key, which skips the rest,
    	    		// including creating the picker, so the click handler later builds one on
    	    		// today's date.
    	    		String sex = accountData.getString("sex");
    	    		String Birthday = general.getString("bdayDate");
    					
    				// Both checks run; a value containing neither digit leaves gender and
    				// sex_UpdateUser as they were.
    				if(sex.contains("2"))
				    {
    					male.setChecked(true);
    					female.setChecked(false);
    					gender = "2";
    					sex_UpdateUser = "male";
				    }
				    if(sex.contains("1"))
				    {
				    	male.setChecked(false);
				    	female.setChecked(true);
				    	gender = "1";
				    	sex_UpdateUser = "female";
				    }					    	
				 	// Datum
				    if(Birthday!=null && !Birthday.equals("null"))
				    {
				    	birthday.setText(Birthday);
				    	birthdayDay = Birthday.substring(0, Birthday.indexOf(".")); 
				    	birthdayMonth = Birthday.substring(Birthday.indexOf(".")+1, Birthday.lastIndexOf("."));
				    	birthdayYear = Birthday.substring(Birthday.lastIndexOf(".")+1);
				   	    mDay = Integer.parseInt(birthdayDay);
				   	    mMonth = (Integer.parseInt(birthdayMonth))-1;
				   	    mYear = Integer.parseInt(birthdayYear);				    	
				    } else {
				    	Calendar calendar = Calendar.getInstance();
				    	mYear = calendar.get(Calendar.YEAR);
				    	mMonth = calendar.get(Calendar.MONTH);
				    	mDay = calendar.get(Calendar.DAY_OF_MONTH);
				    }		   	   
				   	 // The date picker is set up with the profile date once the profile loads; until
				   	 // then tapping the birthday field opens a picker on today's date.
				   	 dat = new DatePickerDialog(FriendTickerCardActivity.this, mDateSetListener, mYear, mMonth, mDay);				    	
    	    	} catch (JSONException e) {
    	    		// JSON errors are only printed; fields keep their earlier values.
    	    		e.printStackTrace();
    	    	}			
    		}

    		public void onProfileUnavailable() {
    			decLoading();
    		}
    	});
    }
	
	/**
	 * Returns true only for non-null text whose trimmed length is 10 and which dateFormat parses
	 * with leniency off, so "31.02.1990" is rejected.
	 */
	public boolean isValidDate(String inDate) {

        boolean valid = false;

        if (inDate != null && inDate.trim().length() == dateFormat.toPattern().length()) {
        dateFormat.setLenient(false);
        try {
        	// strict parse of the input date
        	dateFormat.parse(inDate.trim());	
        	valid = true;
        } catch (ParseException pe) {
        	valid = false;
        }
        }
        return valid;
    }
	
	/**
	 * Takes a one-based month and lowers it for Calendar; with leniency off, getTime throws
	 * IllegalArgumentException for an out-of-range field, which yields false, so isDate(2, 30,
	 * 2001) is false and isDate(2, 28, 2001) is true.
	 */
	public static boolean isDate(int m,int d, int y) {                   
	    boolean valid = false;
	    m--;
	    Calendar calendar = Calendar.getInstance();
	    calendar.setLenient(false);      
	    try {
	        calendar.set(y, m, d);
	        calendar.getTime();
	        valid = true;
	    } catch (IllegalArgumentException nde) {                               
	    	
	    }    
	    return valid;
	}
	
	// Set date from DatePicker
    private DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener() {
	
	// The picker's month is zero-based, so one is added, and day and month are padded to two
	// digits: 7 April 1990 (monthOfYear 3) becomes "07.04.1990", the 10-character form register
	// validation accepts.
	public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {			
		
		birthdayDay = ""+dayOfMonth;
		if(birthdayDay.length()==1)
		{
			birthdayDay = "0" + birthdayDay;
		}
		birthdayMonth = ""+(monthOfYear + 1);
		if(birthdayMonth.length()==1)
		{
			birthdayMonth = "0" + birthdayMonth;
		}	
	    birthday.setText(new StringBuilder().append(birthdayDay)
					.append(".").append(birthdayMonth).append(".")
					.append(year).toString());
	}
};
	
//add Vcard
VZRpcCallback<VZCommonResponse> add_Vcard_callback = new VZRpcCallback<VZCommonResponse>() {
		// A server or RPC error at any step replaces the dialog text with the registration error,
		// and no further request is made.
		public void onVZServerException(VZServerException e) {
			myDialog.set_message(getResources().getString(R.string.register_error));
		}

		// The values arrive as a one-element JSON array; removing the leading [" and trailing "]
		// from its text leaves the bare ID, e.g. ["abc"] becomes abc. The consumer ID comes from a
		// string resource.
		public void onSuccess(VZCommonResponse result) {
						
			JSONArray jArray = result.getValues();
			String res2 = null;
			
			res2 = jArray.toString().replace("[\"", "");
			res2 = res2.replace("\"]", "");
			vCardId = res2;
			consumerId = getResources().getString(R.string.add_vcard_clientID);
			
			//authorize consumer
  			VZApiClient.getInstance(FriendTickerCardActivity.this).authorize_consumer(authorize_consumer_callback, userID, vCardId, consumerId);	        	    
	        	    
	    }
	  
	    public void onRpcException(RpcException e) {
	    	myDialog.set_message(getResources().getString(R.string.register_error));
	    }
	  };

//authorize consumer
VZRpcCallback<VZCommonResponse> authorize_consumer_callback = new VZRpcCallback<VZCommonResponse>() {
		public void onVZServerException(VZServerException e) {
			myDialog.set_message(getResources().getString(R.string.register_error));
		}

		// The consumer is granted the listed profile fields for the new vCard, using the IDs
		// stored by the earlier steps.
		public void onSuccess(VZCommonResponse result) {
				
			//grant field permissions
			String requiredFields = "id,name,emails,gender,birthday,displayName,photos,addresses"; 
  			VZApiClient.getInstance(FriendTickerCardActivity.this).grant_field_permissions(grant_field_permissions_callback, userID, vCardId, consumerId, requiredFields);	        	    
	        	    
	    }
	  
	    public void onRpcException(RpcException e) {
	    	myDialog.set_message(getResources().getString(R.string.register_error));
	    }
	  };   
	  
//grant field permissions
VZRpcCallback<VZCommonResponse> grant_field_permissions_callback = new VZRpcCallback<VZCommonResponse>() 
	{
		public void onVZServerException(VZServerException e) {
			myDialog.set_message(getResources().getString(R.string.register_error));
		}

		// The auth code request uses a separate client ID resource and a fixed redirect URI.
		public void onSuccess(VZCommonResponse result) {				
  						
			//generate auth code	
			String redirectUri = "http://api.friendticker.com/api/vz/users";
			String clientId = getResources().getString(R.string.field_permission_clientID);
			VZApiClient.getInstance(FriendTickerCardActivity.this).generate_authcode(generate_authcode_callback, clientId, userID, redirectUri);	        		        	    
	        	    
	    }
	  
	    public void onRpcException(RpcException e) {
	    	myDialog.set_message(getResources().getString(R.string.register_error));
	    }
	  };
	  
//generate auth code
VZRpcCallback<VZCommonResponse> generate_authcode_callback = new VZRpcCallback<VZCommonResponse>() {
		public void onVZServerException(VZServerException e) {
			myDialog.set_message(getResources().getString(R.string.register_error));
		}

		// The auth code is unwrapped the same way as the vCard ID and kept as access_token for the
		// worker thread.
		public void onSuccess(VZCommonResponse result) {
			
			// strip the JSON array brackets from the auth code
			JSONArray jArray = result.getValues();
			access_token = jArray.toString();
			access_token = access_token.replace("[\"", "");
			access_token = access_token.replace("\"]", "");
			
			//init Client
			myClient = new PlacesClient(getBaseContext(), new Settings(getBaseContext()).getOmnitureUserID());
			new update_user(update_userHandler).start();
			
	    }
	  
	    public void onRpcException(RpcException e) {
	    	myDialog.set_message(getResources().getString(R.string.register_error));
	    }
	  };
	  
	  
	  int update_user_counter=0;
	  /**
	   * Built during activity construction on the main thread, so handleMessage runs there and may
	   * touch the dialog; what 1 marks a worker failure, and any other message means FTresult
	   * holds the server's reply.
	   */
	  final Handler update_userHandler = new Handler() 
	  {
		public void handleMessage(Message msg) 
		{
			if (msg.what == 1)
			{
				myDialog.set_message(getResources().getString(R.string.register_error));
				return;
			}
    		try 
    		{
    			// The reply is shown as it came; if FTresult is null the exception is swallowed
    			// and the dialog keeps its text.
    			if(FTresult.contains("erfolgreich"))
    			{
    				myDialog.set_message(FTresult);
    			}
    			else
    			{
    				myDialog.set_message(FTresult);
    			}
    		} 
    		catch (Exception e) 
        	{
        	} 
		}
	  };
	  
	  // update user
	  public class update_user extends Thread 
		{
		 	Handler mHandler;
			update_user(Handler h) {
				mHandler = h;
			}
			@Override
			public void run() {		
				try {
					
					// Waits three seconds, then calls update_user on this worker thread; FTresult
					// is written here and read later on the UI thread by the handler and the
					// dismiss listener.
					sleep(3000);
					FTresult = myClient.update_user(access_token, firstName, birthday_UpdateUser, sex_UpdateUser, email);
					
					Message msg = mHandler.obtainMessage();
					mHandler.sendMessage(msg);

				} catch (Exception e) {
					// Any exception, including one from the client call, posts what 1 so the
					// handler shows the registration error.
					mHandler.sendEmptyMessage(1);
				}
			}
	  }

	/**
	 * The Activatable hooks and setLoading do nothing in this screen.
	 */
	public void onActivate(final boolean isGoingBack) {
		return;
	}

	public void onDeactivate() {
		return;	
	}

	public void setLoading(final boolean isLoading) {
		return;
	}
 }

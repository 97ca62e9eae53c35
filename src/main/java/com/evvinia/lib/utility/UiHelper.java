/*
 * Builds and shows Android dialogs and toasts, and launches view and share intents. Most dialog
 * builders take a TaskMessage and wire listener objects that write the outcome into its position
 * and label fields and call dispatch, so the caller learns the result asynchronously. Each builder
 * shows its dialog before returning it. Button texts come through ResourceStrings, and intent
 * failures are reported with a toast and a false result rather than thrown.
 */
package com.evvinia.lib.utility;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.text.InputType;
import android.text.util.Linkify;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.belberia.traveltickets.R;

import app.util.TextBuilder;

import java.lang.ref.WeakReference;

public class UiHelper {
	
	public static void showMessage(Context context, String text){
		showToast(context, text, false);
	}

	public static void showMessage(Context context, int stringId){
		showToast(context, ResourceStrings.getString(context,stringId), false);
	}

	private static void showToast(Context context, String text, boolean persist) {
		try {
			// An Activity gets the toast posted to its UI thread; any other context shows it on
			// the calling thread.
			if((context instanceof Activity)) {
				AppLog.debug("MessageUI", text);
				((Activity)context).runOnUiThread(new Runnable() {public void run() {Toast.makeText(context, text, Toast.LENGTH_SHORT).show();}});
			}else {
				AppLog.debug("Message", text);
				// Toast needs a Looper on the thread that shows it, so one is prepared if this
				// thread has none.
				if(Looper.myLooper()==null) Looper.prepare();
				Toast.makeText(context, text, Toast.LENGTH_SHORT).show();		
			}
			
		}catch(Exception e){
			// Failures are only logged, so a message that cannot be shown is dropped.
			AppLog.trace("message", TextBuilder.begin("error: ").append(e.getMessage()).toString());
		}
	}

	public static AlertDialog createAlertDialog(Context ctx, String title, String message, int iconResId,  String okLabelText, String neutralLabelText, String cancelText, DialogInterface.OnClickListener okListener, OnClickListener neutralListener, OnClickListener cancelListener) {
		return createAlertDialog(ctx, title, message, iconResId, okLabelText, neutralLabelText, cancelText, okListener, neutralListener, cancelListener,false);
	}


	public static AlertDialog createAlertDialog(Context ctx, String title, String message, int iconResId,  String okLabelText, String neutralLabelText, String cancelText, DialogInterface.OnClickListener okListener, OnClickListener neutralListener, OnClickListener cancelListener, boolean linkify) {
		AlertDialog alertDialog;

		AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
		builder.setTitle(title);
		builder.setMessage(message);
		if(iconResId!=0)  builder.setIcon(iconResId);
		// A null label leaves that button out; the neutral button also needs a non-null listener.
		if(okLabelText!=null) builder.setPositiveButton(okLabelText, okListener);
		if(cancelText!=null) builder.setNegativeButton(cancelText, cancelListener);
		if(neutralLabelText!=null && neutralListener!=null) builder.setNeutralButton(neutralLabelText, neutralListener);
		alertDialog = builder.create();
		// Shown before the lookup below because the message view exists only once the dialog has
		// built its content.
		alertDialog.show();

		//look for message view.. use flag to set linkify
		try {
			TextView v = (TextView)alertDialog.findViewById(android.R.id.message);
			if(v!=null) {
				if(linkify)  v.setAutoLinkMask(Linkify.ALL);
				// Setting the text again makes the auto-link mask take effect on text that was
				// already in place.
				v.setText(v.getText());
			}
		}catch(Exception e){
		}


		return alertDialog;
	}


    public static AlertDialog showChoiceDialog(Context ctx, String title, CharSequence[] choices, final TaskMessage callback) {
		
		AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
		builder.setTitle(title);
		builder.setItems(choices, new DialogInterface.OnClickListener() {
		    // Tapping an item both selects and closes, so the position is set and dispatched at
		    // once.
		    public void onClick(DialogInterface dialog, int position) {
		    	callback.position=position;
			    callback.dispatch();
		    }
		});
		
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
		    // A back press or an outside tap reports position -1 through the same callback.
		    public void onCancel(DialogInterface dialog) {
		    	callback.position=-1;
		    	callback.dispatch();
		    }
		});
		
		AlertDialog alertDialog = builder.create();
		alertDialog.show();
		return alertDialog;
	}

	public static AlertDialog showSingleChoiceDialog(Context ctx, String title, CharSequence[] choices, int selected, final TaskMessage callback) {
		
		AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
		builder.setTitle(title);
		ArrayAdapter adapter=null;
		// With choices, a custom single-choice row layout is used; otherwise the null array goes
		// to the builder below.
		if(choices!=null) adapter = new ArrayAdapter(ctx,R.layout.select_dialog_singlechoice,choices);
		if(adapter!=null){
			// Checking an item only records it; OK dispatches and Cancel sets -1 without
			// dispatching. The position is not set from selected here, so pressing OK untouched
			// dispatches whatever position the callback already held.
			builder.setSingleChoiceItems(adapter, selected, new SingleChoiceListener(callback));
		}else{
			builder.setSingleChoiceItems(choices, selected, new ChoiceItemListener(callback));
		}
		builder.setNegativeButton(ResourceStrings.getString(ctx, R.string.cancel), new NegativeClickListener(callback));
	    builder.setPositiveButton(ResourceStrings.getString(ctx, R.string.ok),new PositiveClickListener(callback));
		
	    AlertDialog alertDialog = builder.create();
	    // The list keeps a permanent, non-fading scrollbar and does not take part in nested
	    // scrolling.
	    alertDialog.getListView().setNestedScrollingEnabled(false);
	    alertDialog.getListView().setVerticalScrollBarEnabled(true);
	    alertDialog.getListView().setScrollbarFadingEnabled(false);
		alertDialog.show();
		return alertDialog;

	}
		
	public static AlertDialog showInputDialog(Context ctx, int KeyBoardType, boolean KeyboardWrap, String title, String prompt, final TaskMessage callback) {
		AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
		builder.setTitle(title);
		builder.setMessage(prompt);

		final EditText input = new EditText(ctx);
		// The field starts with the callback's text, and the typed value comes back in its label.
		input.setText(callback.text);
		input.setInputType(InputType.TYPE_CLASS_TEXT);

		// type 2 is treated as 4; without wrapping, 4 falls back to 3
		if(KeyBoardType==2) KeyBoardType=4;
		if(!KeyboardWrap && KeyBoardType==4) KeyBoardType=3;

		// Example: type 2 with wrap off becomes 4 and then 3, giving a filter-style text field
		// with no suggestions; type 1 gives a numeric field; any other value keeps plain text.
		if(KeyBoardType==1) input.setInputType(InputType.TYPE_CLASS_NUMBER);
		if(KeyBoardType==2) input.setRawInputType(InputType.TYPE_CLASS_TEXT);
		if(KeyBoardType==3) input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_FILTER | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		if(KeyBoardType==4) {
			input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_FILTER | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
			input.setRawInputType(InputType.TYPE_CLASS_TEXT);
		}

		input.setHorizontallyScrolling(true);
		input.setSingleLine();
		builder.setView(input);

		builder.setPositiveButton(ResourceStrings.getString(ctx, R.string.ok), new TextInputConfirmListener(callback, input));
		
		builder.setNegativeButton(ResourceStrings.getString(ctx, R.string.cancel), new EditTextClickListener(input));		
		AlertDialog alertDialog = builder.create();
		
	
		//try to set focus
		try {
			// Registered before show so the listener runs when the dialog appears, focusing the
			// field and raising the keyboard.
			alertDialog.setOnShowListener(new FocusOnShowListener(input));
		}catch(Exception e){}

		
		alertDialog.show();
		
		return alertDialog;
		
	}
	
	
	public static AlertDialog showViewDialog(Context ctx, String title, String prompt, final TaskMessage callback, View view) {
		// Defaults: no neutral button, OK and Cancel shown, OK leaves the position unchanged, and
		// back press can dismiss the dialog.
		return showViewDialog(ctx, title, prompt, callback, view, null, null,true,true,false,true);
	}

	public static AlertDialog showViewDialog(Context ctx, String title, String prompt, final TaskMessage callback, View view, String neutralLabel, DialogInterface.OnClickListener extraClickListener, boolean ok, boolean cancel, boolean okSetsValue, boolean cancelable) {
		AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
		builder.setTitle(title);
		builder.setMessage(prompt);

		// The handler can reach the embedded view through the callback without the callback
		// keeping the view alive.
		callback.viewRef = new WeakReference<View>(view);
		builder.setView(view);
		if(ok) builder.setPositiveButton(ResourceStrings.getString(ctx, R.string.ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// Only when okSetsValue is true does OK mark position 1; otherwise the callback's
				// position stays as it was.
				if(okSetsValue) callback.position=1;
				callback.dispatch();
			}
		});
		//option neutral button
		if(neutralLabel!=null && extraClickListener!=null) builder.setNeutralButton(neutralLabel, extraClickListener);

		// Cancel has an empty handler: the button just closes the dialog and nothing is
		// dispatched.
		if(cancel) builder.setNegativeButton(ResourceStrings.getString(ctx, R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {

			}
		});

		// With cancelable false, back presses and outside taps do not close the dialog.
		builder.setCancelable(cancelable);

		AlertDialog alertDialog = builder.create();
		alertDialog.show();
		return alertDialog;

	}


	
	
	public static AlertDialog showConfirmDialog(Activity a, String title, String prompt, final TaskMessage callback)
	{		
		
		String okLabel = ResourceStrings.getString(a,R.string.ok);
		AlertDialog.Builder builder = new AlertDialog.Builder(a);
		builder.setTitle(title);
		builder.setMessage(prompt);
		// OK reports label "1" and position 1, Cancel label "0" and position 0; a back-press
		// dismissal dispatches nothing because no cancel listener is set.
		builder.setPositiveButton(okLabel, new ConfirmClickListener(callback));
	    builder.setNegativeButton(ResourceStrings.getString(a,R.string.cancel),new CancelClickListener(callback));
	    AlertDialog alertDialog = builder.create();
	    alertDialog.show();
		return alertDialog;
	}

	public static void hideKeyboard(Context context, View view){
	    if(view == null) return;
	    try {
	        InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
	        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	    }catch(Exception e){}
	}

	
	public static boolean openUrl (Activity a, String url, String errorPrefix) {
		boolean result = true;
		try {
			Uri uri = Uri.parse(url);
			// Any failure, such as no app handling the URI, becomes a toast with the prefix and a
			// false result.
			a.startActivity(new Intent(Intent.ACTION_VIEW, uri	 ));	
		}catch(Exception e){
			showToast(a, TextBuilder.beginWith(errorPrefix,"").append(e.getMessage()).toString(), false);
			result = false;
		}
		return result;
	}

	
	public static boolean shareText (Activity a, String to, String subject, String body, String title, String errorPrefix) {
		boolean result = true;
    	try {
    		Boolean text = true; 
    		Intent email = new Intent(Intent.ACTION_SEND); 
    		// The flag is always true here, so the intent is sent as plain text.
    		if(text) email.setType("text/plain"); 
    		else email.setType("message/rfc822"); 
    			// The recipient is added only when non-empty; a null recipient throws and ends in
    			// the error toast.
    			if(to.length()>0) email.putExtra(Intent.EXTRA_EMAIL, new String[]{to});
    			email.putExtra(Intent.EXTRA_SUBJECT, subject); 
    			email.putExtra(Intent.EXTRA_TEXT, body); 
    			a.startActivity(Intent.createChooser(email, title));
    	}catch(Exception e){
			showToast(a, TextBuilder.beginWith(errorPrefix,"").append(e.getMessage()).toString(), false);
			result = false;    		
    	}
    	return result;
	}

	
}
